/*
 * The drawing context that draws on the screen: drawRegion sets its clip on the Graphics and
 * draws the image there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Clip extends Palette {
	/**
	 * The Graphics of the screen that images are drawn on.
	 */
	public Graphics graphics;
}

/*
 * A drawing context: the translation and clip rectangle that drawing is placed and cut by, the
 * screen rectangle it covers, and up to three dirty rectangles waiting to be redrawn.
 */
package unnamed;

public class Palette {
	/**
	 * Added to every x that is drawn.
	 */
	public short originX;
	/**
	 * Added to every y that is drawn.
	 */
	public short originY;
	/**
	 * Left edge of the clip rectangle, in screen pixels.
	 */
	public short clipX;
	/**
	 * Top edge of the clip rectangle, in screen pixels.
	 */
	public short clipY;
	/**
	 * Width of the clip rectangle.
	 */
	public short clipWidth;
	/**
	 * Height of the clip rectangle.
	 */
	public short clipHeight;
	/**
	 * Set by tileRegion while it draws a whole tile on a row that fills its area.
	 */
	public boolean aligned;
	/**
	 * When set, drawRegion draws without cutting to the clip rectangle.
	 */
	public boolean unclipped;
	/**
	 * The screen rectangle this context covers: x, y, width and height. initLevel gives it to the
	 * root config.
	 */
	public short[] bounds = new short[4];
	/**
	 * Area of each dirty rectangle; after a merge, the area of the merged rectangle.
	 */
	public int[] areas = new int[3];
	/**
	 * Number of dirty rectangles in use, at most three.
	 */
	public int rectCount;
	/**
	 * Left edges of the dirty rectangles.
	 */
	public short[] rectX = new short[3];
	/**
	 * Top edges of the dirty rectangles.
	 */
	public short[] rectY = new short[3];
	/**
	 * Widths of the dirty rectangles.
	 */
	public short[] rectW = new short[3];
	/**
	 * Heights of the dirty rectangles.
	 */
	public short[] rectH = new short[3];
	/**
	 * The area a merge may add beyond the two rectangles merged; 0 merges only rectangles whose
	 * union covers nothing more.
	 */
	public int slack;
}

/*
 * The canvas the game is shown on. The game loop draws on its off-screen Graphics and flushes
 * the changed areas; its key presses and releases go to the application's event queue.
 */
package ca.jamdat.flight;

import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Clip;
import unnamed.Node;

public class J2MECanvas extends GameCanvas {
	/**
	 * The application its keys and size changes go to.
	 */
	public J2MEApp app;

	/**
	 * A full-screen canvas for app; key events are delivered (not suppressed).
	 */
	public J2MECanvas(J2MEApp app) {
		super(false);
		this.app = app;
		setFullScreenMode(true);
	}

	/**
	 * A key pressed is queued for the loop as an event of type 0.
	 */
	protected void keyPressed(int keyCode) {
		J2MEApp.postEvent(keyCode, 0, app);
	}

	/**
	 * A key released is queued for the loop as an event of type 1.
	 */
	protected void keyReleased(int keyCode) {
		J2MEApp.postEvent(keyCode, 1, app);
	}

	/**
	 * The display area changed (the size may be known only from here on): the loop takes the new
	 * size on its next tick.
	 */
	protected void sizeChanged(int width, int height) {
		app.resized = true;
	}

	/**
	 * Points the painter at this canvas: its Graphics (a new one after each size change, since the
	 * off-screen buffer is made anew), and its bounds and clip rectangle the canvas's size.
	 */
	public static void attach(Clip painter, J2MECanvas canvas) {
		short width = (short) canvas.getWidth();
		short height = (short) canvas.getHeight();
		painter.graphics = canvas.getGraphics();
		painter.bounds[0] = 0;
		painter.bounds[1] = 0;
		painter.bounds[2] = width;
		painter.bounds[3] = height;
		Node.setRect((short) 0, (short) 0, width, height, painter);
	}
}

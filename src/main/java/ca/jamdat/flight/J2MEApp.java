/*
 * The MIDlet of the game. startApp builds the session (painter, root config, game root, sound
 * manager, settings), opens the first screen and starts the loop; the loop runs the queued events,
 * loads the queued packages, advances the clock and draws what changed. Node.notifyApp reads its
 * flags to decide which events reach the event queue, and Node.shutdown marks it as exiting, opens
 * its link and destroys it.
 */
package ca.jamdat.flight;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Anchor;
import unnamed.Array;
import unnamed.Bounds;
import unnamed.Buffer;
import unnamed.Clip;
import unnamed.Codec;
import unnamed.Config;
import unnamed.Cursor;
import unnamed.GameScreen;
import unnamed.Node;
import unnamed.Palette;
import unnamed.Reader;
import unnamed.Tile;
import unnamed.Timer;

public class J2MEApp extends MIDlet implements Runnable {
	/**
	 * Milliseconds from the start of one tick of the loop to the start of the next.
	 */
	static final int TICK = 40;
	/**
	 * Number of sound tracks: the code plays tracks 0 to 13.
	 */
	static final int TRACKS = 14;
	/**
	 * The link that shutdown opens through platformRequest when openOnExit is set.
	 */
	public String exitUrl;
	/**
	 * Set when shutdown is to open the link exitUrl before the app is destroyed.
	 */
	public boolean openOnExit;
	/**
	 * Set by shutdown: the app is exiting.
	 */
	public boolean exiting;
	/**
	 * Set by an event of type 4; from then on notifyApp drops every event.
	 */
	public boolean closed;
	/**
	 * While set (the app is paused), notifyApp drops the events of types 0 and 1.
	 */
	public boolean paused;
	/**
	 * Set by an event of type 2; from then on notifyApp drops every event but type 4.
	 */
	public boolean closing;
	/**
	 * The lock that guards pendingEvents and the event queue.
	 */
	public Object lock = new Object();
	/**
	 * The key held when the app was paused (pausing released it in the game); while it is not 0
	 * as resumed is cleared, the first key event after resuming, if it is a release, is dropped.
	 */
	public int pausedKey;
	/**
	 * The number of events waiting in the queue: key presses drop from 5 on, releases too at 6;
	 * an event of type 2 sets it to 0.
	 */
	public int pendingEvents;
	/**
	 * Set on resuming; cleared by the next event of type 0 or 1, which then checks pausedKey.
	 */
	public boolean resumed;
	/**
	 * The canvas the game is shown on; null until the first startApp.
	 */
	public J2MECanvas canvas;
	/**
	 * The root config of the session.
	 */
	public Config config;
	/**
	 * The clock of the loop.
	 */
	public Timer clock;
	/**
	 * Set by the canvas when its size changed; the loop takes the new size.
	 */
	public boolean resized;

	/**
	 * The first call builds the session and opens the first screen: the painter on the canvas's
	 * Graphics (set up before Node.initLevel, which gives its bounds to the root config), the
	 * root config and game root, the sound manager, the saved settings, the clock, the intro page
	 * (screen opcode 0), and the loop. A later call resumes the paused app.
	 */
	protected void startApp() {
		if (canvas != null) {
			resume();
			return;
		}
		canvas = new J2MECanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		GameScreen.app = this;
		Clip painter = new Clip();
		J2MECanvas.attach(painter, canvas);
		GameScreen.painter = painter;
		config = new Config();
		Node.initLevel(config);
		GameScreen.rootConfig = config;
		config.game = new Node(3);
		Cursor sound = new Cursor(TRACKS);
		sound.settings = config;
		config.sound = sound;
		GameScreen.session.cursor = sound;
		Node.loadSlot(0, config);
		clock = new Timer();
		clock.lastTime = System.currentTimeMillis();
		Node.decodeOp(0, config);
		new Thread(this).start();
	}

	/**
	 * Pauses the game (Node.setPaused releases the held key and pauses the sound): the loop stops
	 * advancing and key events are dropped until the app is resumed.
	 */
	protected synchronized void pauseApp() {
		pausedKey = config.heldKey;
		paused = true;
		Node.setPaused(true, config);
	}

	/**
	 * Resumes the paused game: the clock goes on from now, key events are taken again (the
	 * release of a key held across the pause is dropped) and the whole screen is drawn again.
	 */
	synchronized void resume() {
		Node.setPaused(false, config);
		clock.lastTime = System.currentTimeMillis();
		resumed = true;
		paused = false;
		Node.markDirty(config);
	}

	/**
	 * Exits through Node.shutdown (saves, opens the link when openOnExit is set, notifies the host), unless
	 * the app is already exiting.
	 */
	protected synchronized void destroyApp(boolean unconditional) {
		if (!exiting)
			Node.shutdown(this);
	}

	/**
	 * The loop: a tick every TICK milliseconds until the app exits, each drawn part then shown on
	 * the canvas.
	 */
	public void run() {
		int[] area = new int[4];
		while (!exiting) {
			long start = System.currentTimeMillis();
			boolean drawn;
			synchronized (this) {
				drawn = !exiting && tick(area);
			}
			if (drawn && !exiting)
				canvas.flushGraphics(area[0], area[1], area[2] - area[0], area[3] - area[1]);
			long wait = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One tick: takes a new canvas size, runs the queued events, loads the queued packages and,
	 * unless paused, advances the clock (the timeline: screens, tiles, animations and the
	 * computer's search), which asks for a redraw (GameScreen.repaint); then draws the dirty
	 * rectangles. Returns whether it drew; area then holds the left, top, right and bottom of what
	 * it drew.
	 */
	boolean tick(int[] area) {
		if (resized) {
			resized = false;
			resize(config, canvas);
		}
		runEvents();
		loadPending(GameScreen.session.tasks);
		if (!config.paused)
			Node.advanceClock(System.currentTimeMillis(), clock);
		if (exiting || !GameScreen.repaint)
			return false;
		GameScreen.repaint = false;
		return paint((Clip) GameScreen.painter, config, area);
	}

	/**
	 * Runs the events of the queue in order: a key press (type 0) presses the game key of the
	 * device key code (GameScreen.gameKeyFor; other keys are ignored), a key release (type 1)
	 * releases it (Node.playEffect). Key events reach the focus root, the config, which hands
	 * them to the current screen.
	 */
	void runEvents() {
		Vector queue = GameScreen.queue;
		while (!exiting) {
			int[] event;
			synchronized (lock) {
				if (queue.size() == 0)
					return;
				event = (int[]) queue.elementAt(0);
				queue.removeElementAt(0);
				pendingEvents = queue.size();
			}
			if (event[1] == 0) {
				byte key = GameScreen.gameKeyFor(event[0]);
				if (key != 0)
					Node.setKeyState(key, false, config);
			} else if (event[1] == 1) {
				Node.playEffect(event[0], clock);
			}
		}
	}

	/**
	 * Queues an event of the canvas for the loop through Node.notifyApp, which drops it while the
	 * app is paused or the queue is full, and counts the waiting events in pendingEvents.
	 */
	static void postEvent(int event, int type, J2MEApp app) {
		Node.notifyApp(event, type, app);
		synchronized (app.lock) {
			app.pendingEvents = GameScreen.queue.size();
		}
	}

	/**
	 * Loads the queued package readers in order (Node.resolveTask): a loaded one (state 6) leaves
	 * the queue; one whose dependencies are not loaded yet (state 2) goes back to state 1 and
	 * stays, to seek and read again on the next tick. Readers queued meanwhile wait for the next
	 * tick.
	 */
	static void loadPending(Vector tasks) {
		int count = tasks.size();
		int index = 0;
		for (int i = 0; i < count; i++) {
			Reader task = (Reader) tasks.elementAt(index);
			Node.resolveTask(task);
			if (task.state == 6) {
				tasks.removeElementAt(index);
			} else {
				if (task.state == 2)
					task.state = 1;
				index++;
			}
		}
	}

	/**
	 * Takes the canvas's new size: the painter's Graphics and bounds, and the rectangle of the
	 * root config and of each screen in it, which repaints the whole screen.
	 */
	static void resize(Config config, J2MECanvas canvas) {
		Palette painter = GameScreen.painter;
		J2MECanvas.attach((Clip) painter, canvas);
		short[] size = painter.bounds;
		GameScreen.setRect(size[0], size[1], size[2], size[3], config);
		for (Bounds screen = config.head; screen != null; screen = screen.next)
			GameScreen.setRect(size[0], size[1], size[2], size[3], screen);
	}

	/**
	 * Draws each dirty rectangle of the painter: the rectangle is cleared, then the scene is
	 * drawn cut to it. Returns whether there was one; area then holds the left, top, right and
	 * bottom of their union.
	 */
	static boolean paint(Clip painter, Config config, int[] area) {
		int count = painter.rectCount;
		if (count == 0)
			return false;
		Graphics graphics = painter.graphics;
		short[] size = painter.bounds;
		area[0] = size[2];
		area[1] = size[3];
		area[2] = 0;
		area[3] = 0;
		for (int i = 0; i < count; i++) {
			short x = painter.rectX[i];
			short y = painter.rectY[i];
			short width = painter.rectW[i];
			short height = painter.rectH[i];
			area[0] = Math.min(area[0], x);
			area[1] = Math.min(area[1], y);
			area[2] = Math.max(area[2], x + width);
			area[3] = Math.max(area[3], y + height);
			Node.setRect(x, y, width, height, painter);
			graphics.setClip(x, y, width, height);
			graphics.setColor(0);
			graphics.fillRect(x, y, width, height);
			painter.originX = 0;
			painter.originY = 0;
			drawWidget(config, painter);
		}
		painter.rectCount = 0;
		Node.setRect(size[0], size[1], size[2], size[3], painter);
		return area[2] > area[0] && area[3] > area[1];
	}

	/**
	 * Draws a visible widget at its place in its parent's content (the painter's origin), then,
	 * for a container, its content: a tile its letter (Node.drawBoardTile), a label its image or
	 * frame and its text, the board view the letters on the board.
	 */
	static void drawWidget(Bounds widget, Palette painter) {
		if (!widget.visible)
			return;
		if (widget instanceof Tile)
			drawTile((Tile) widget, painter);
		else if (widget instanceof Array)
			drawLabel((Array) widget, painter);
		else if (widget instanceof GameScreen && ((GameScreen) widget).resources == null)
			drawBoard((GameScreen) widget, painter);
		if (widget instanceof Anchor)
			drawContent((Anchor) widget, painter);
	}

	/**
	 * Draws the content of a container cut to its rectangle and moved by its scroll: a holder's
	 * (kind 0) child that is not in its drawing list, then the drawing list from head to tail; a
	 * selector (kind 1) shows only the selected one of its items.
	 */
	static void drawContent(Anchor container, Palette painter) {
		short originX = painter.originX;
		short originY = painter.originY;
		short clipX = painter.clipX;
		short clipY = painter.clipY;
		short clipWidth = painter.clipWidth;
		short clipHeight = painter.clipHeight;
		int left = Math.max(clipX, originX + container.x);
		int top = Math.max(clipY, originY + container.y);
		int right = Math.min(clipX + clipWidth, originX + container.x + container.width);
		int bottom = Math.min(clipY + clipHeight, originY + container.y + container.height);
		if (right <= left || bottom <= top)
			return;
		Node.setRect((short) left, (short) top, (short) (right - left), (short) (bottom - top), painter);
		painter.originX = (short) (originX + container.x - container.scrollX);
		painter.originY = (short) (originY + container.y - container.scrollY);
		Bounds child = container.child;
		if (container.kind == 0 && child != null && child.parent != container)
			drawWidget(child, painter);
		for (Bounds item = container.head; item != null; item = item.next) {
			if (container.kind != 1 || isShown(item, container))
				drawWidget(item, painter);
		}
		painter.originX = originX;
		painter.originY = originY;
		Node.setRect(clipX, clipY, clipWidth, clipHeight, painter);
	}

	/**
	 * Whether a selector shows the widget: its selected item, or a widget that is not one of its
	 * items.
	 */
	static boolean isShown(Bounds widget, Anchor selector) {
		for (int i = 0; i < selector.childCount; i++) {
			if (selector.children[i] == widget)
				return i == selector.selected;
		}
		return true;
	}

	/**
	 * Draws a label: its image (GameScreen.setImage), or else the frame flags of its frame sheet,
	 * then its text line by line (the lines of Node.wrapText, or the whole text on one line).
	 */
	static void drawLabel(Array label, Palette painter) {
		short x = label.x;
		short y = label.y;
		if (label.buffer != null)
			drawImage(label.buffer, x, y, painter);
		else if (label.source != null)
			drawFrame(label.flags, label.source, x, y, painter);
		Codec font = label.font;
		if (label.text == null || font == null)
			return;
		byte[] text = label.text.bytes;
		if (label.lineStarts == null) {
			int length = Node.textLength(text);
			if (length > 0)
				Node.drawText(painter, label.text, x, y, 0, length, font);
			return;
		}
		int lineHeight = Node.lineHeight(font) + font.lineSpacing;
		for (int i = 0; i < label.lineCount; i++) {
			int start = label.lineStarts[i];
			int length = label.lineStarts[i + 1] - start;
			if (length > 0)
				Node.drawText(painter, label.text, x, (short) (y + i * lineHeight), start, length, font);
		}
	}

	/**
	 * Draws a whole image at (x, y).
	 */
	static void drawImage(Buffer image, short x, short y, Palette painter) {
		if (image.image != null)
			Node.drawRegion(image, x, y, (short) 0, (short) 0, image.width, image.height, painter);
	}

	/**
	 * Draws frame of a frame sheet at (x, y) (Node.drawTileAt); a sheet without frames is an image
	 * and is drawn whole. A frame the sheet does not have draws nothing.
	 */
	static void drawFrame(int frame, Buffer sheet, short x, short y, Palette painter) {
		if (sheet.frames == null)
			drawImage(sheet, x, y, painter);
		else if (frame >= 0 && frame * 8 + 8 <= sheet.frames.length && sheet.source != null
				&& sheet.source.image != null)
			Node.drawTileAt(frame, painter, x, y, sheet);
	}

	/**
	 * Draws a tile's letter (Node.drawBoardTile; an empty tile draws nothing), at the full size
	 * on the rack and on the large board, the alternate one on the small board. Tiles are drawn
	 * only while the play screen, whose images they use, is current.
	 */
	static void drawTile(Tile tile, Palette painter) {
		if (hasTileImages())
			Node.drawBoardTile(painter, tile.letter, tile.x, tile.y, tile.width >= 24);
	}

	/**
	 * Draws the letters on the board (Node.drawBoardTile) in the cells of the board view
	 * (GameScreen.findTile), at the full size on the large board.
	 */
	static void drawBoard(GameScreen view, Palette painter) {
		Node board = view.game.board;
		if (!hasTileImages() || board.cells == null)
			return;
		for (int row = 0; row < 15; row++) {
			for (int column = 0; column < 15; column++) {
				byte letter = Node.letterAt(column, row, board);
				short[] cell = GameScreen.findTile(column, row, view);
				Node.drawBoardTile(painter, letter, (short) (view.x + cell[0]), (short) (view.y + cell[1]), view.zoomed);
			}
		}
	}

	/**
	 * Whether the current screen has the tile images that Node.drawBoardTile draws with (the
	 * play screen, once built).
	 */
	static boolean hasTileImages() {
		GameScreen screen = (GameScreen) GameScreen.session.config.screen;
		return screen.mainImage != null && screen.altImage != null && screen.layerA != null
				&& screen.layerB != null;
	}
}

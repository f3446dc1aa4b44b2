package unnamed;

/**
 * The root of the scene and everything the session keeps for it: the game root, the stack of
 * opened screens, the saved settings and records, the cheat flags, the cache of package readers,
 * the timeline and the key state. Screens are linked into it as children; it is the focus root
 * that key events are fired at, and it hands them to the current screen.
 */
public class Config extends Anchor {
	/** Name of the resource archive that every package is read from, zero-terminated. */
	private static final byte[] ARCHIVE = { 'p', 'k', 'g', 0 };

	/** The game root (a Node of mode 3): players, board, tile bag and dictionaries. */
	public Node game;

	/** Where key events are fired (Node.setKeyState, Node.advanceClock); Node.initLevel sets it to the config. */
	public Bounds focusRoot;

	/** The screen on top: Node.pushState sets it, key events are handed to it. */
	public Bounds screen;

	/** Setting 0 (sound): plays tracks 0, 2 and 9. */
	public boolean soundEnabled;

	/** Setting 1 (music): plays the other tracks. */
	public boolean musicEnabled;

	/** Setting 2: vibrates on the effects that ask for it. */
	public boolean vibrationEnabled;

	/** Setting 3: the tutorial has been seen, so the play command skips it. */
	public boolean tutorialDone;

	/** Setting 4, toggled by options command 33. */
	public boolean option4;

	/** Setting 5: the goal chosen on the setup screen, copied into the game's bitStep. */
	public int difficulty;

	/** Setting 6, saved with the others. */
	public boolean flag6;

	/** Setting 7: the level chosen on the setup screen, copied into the game's level. */
	public int lastLevel;

	/** Best scores, three rows of three (row * 3 + game type). */
	public int[] bestScores = new int[9];

	/** The three best words, zero-terminated letter codes. */
	public Bytes[] bestWords = { new Bytes(new byte[16]), new Bytes(new byte[16]), new Bytes(new byte[16]) };

	/** The code flags toggled by four-digit codes on a menu screen; the game reads them. */
	public boolean[] cheats = new boolean[5];

	/** When set, Node.saveSlot writes nothing. */
	public boolean saved;

	/** When set, a move rejected at stage 5 shows its message instead of passing the turn on. */
	public boolean continuous;

	/** The sound manager: its tracks, channel and settings. */
	public Cursor sound;

	/** Package readers by package id, filled by Node.loadReader. */
	public Reader[] readers = new Reader[30];

	/** The archive every package reader reads from. */
	public Reader nodes = new Reader();

	/** Index of the top entry of history; -1 when no screen has been opened. */
	public int depth = -1;

	/** The screen opcodes opened so far, bottom first (Node.decodeOp, opcode 23 goes back). */
	public int[] history = new int[32];

	/** The widgets advanced on every clock tick (Node.advanceClock). */
	public Group timeline;

	/** Maps a key code to the code sent in key events; 0 keeps the code. */
	public byte[] keyMap;

	/** The key held down, 0 when none. */
	public byte heldKey;

	/** Time since the held key last repeated; Integer.MAX_VALUE right after the press. */
	public int keyTimer;

	/** When set, a second key pressed while one is held releases the held one only. */
	public boolean queued;

	/** Whether the application is paused (Node.setPaused). */
	public boolean paused;

	/** How the top screen was pushed: 1 keeps the previous one, 2 drops it on Node.popState. */
	public byte transition;

	/** At level 1, Node.shutdown and Node.setPaused save nothing. */
	public int level;

	/** Frame step of the scene, reset by Node.initLevel. */
	public int step;

	/** Tick count of the scene, reset by Node.initLevel. */
	public int tick;

	/** Whether the scene runs, set by Node.initLevel. */
	public boolean running;

	/** Set whenever a package reader makes progress (Node.resolveTask). */
	public boolean changed;

	/**
	 * A config whose record arrays, reader cache and archive are ready; Node.initLevel then makes
	 * it the session's root.
	 */
	public Config() {
		nodes.name = new Bytes(ARCHIVE);
	}

	/**
	 * Key events fired at the config go to the screen on top; other events take the usual way.
	 */
	public boolean dispatch(Bounds sender, int event, int param) {
		if (event >= -122 && event <= -120 && screen != null)
			return screen.dispatch(sender, event, param);
		return super.dispatch(sender, event, param);
	}
}

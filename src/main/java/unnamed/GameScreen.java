package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import com.samsung.util.AudioClip;

import ca.jamdat.flight.J2MEApp;

/**
 * One screen page: a menu, an options or setup page, a help page, or the play screen. A screen
 * is built from the scene package of its frame id (see build), is pushed on the config's
 * screen stack by Node.decodeOp, and routes the key events of the config to Node.handleKey, to
 * its list and to the commands of its scene. The class also holds the session's shared static
 * state and the static screen helpers.
 */
public class GameScreen extends Anchor {
	/** The running session: root config, loading queue and sound manager. */
	public static Session session = new Session();

	/** The application's root config; shutdown saves it and released keys are fired at it. */
	public static Config rootConfig;

	/** Device state shared by the sound code, created by Node.cache on first use. */
	public static Cache cache;

	/** The application. */
	public static J2MEApp app;

	/** The audio clips built for sounds; a null entry is a free slot, the index is Sound.slot. */
	public static Vector sounds = new Vector();

	/** The graphics context the scene is drawn with; its bounds are the display's rectangle. */
	public static Palette painter;

	/** Application events waiting for the application loop, each an int[] { event, type }. */
	public static Vector queue = new Vector();

	/** Set on every clock tick: the display is to be drawn again. */
	public static boolean repaint;

	/** The one random number generator of the game, made by sharedRandom on first use. */
	public static Random random;

	/** The config this screen belongs to. */
	public Config config;

	/** The game root. */
	public Node game;

	/** The board view of the play screen, sized 181 or 367 by Node.applyMode. */
	public GameScreen view;

	/** On the board view: the board is shown at the large cell size. */
	public boolean zoomed;

	/** The screen's scene package. */
	public Reader resources;

	/**
	 * The kind of screen, which picks its command handler in Node.applyOp: 0, 3 and 7 generic,
	 * 1 game setup, 4 and 8 menu router, 6 play, 9 intro page, 12 options.
	 */
	public int sceneId;

	/** The kind of screen as Node.handleKey reads it (the same value as sceneId). */
	public byte screenId;

	/** Id of the scene package the screen is built from. */
	public int frameId;

	/** The screen this one was pushed over (Node.pushState, Node.popState). */
	public Bounds previous;

	/** The turn timer animation of the play screen. */
	public Group animation;

	/** Set on leaving for the game menu, cleared when the board zoom is undone; nothing reads it. */
	public boolean needsRepaint;

	/** The message dialog box. */
	public Anchor dialog;

	/** The bold and the plain font of the options page's labels. */
	public Codec boldFont, plainFont;

	/** The title bar: first child of the frame. */
	public Anchor header;

	/** The frame drawn around the cells of a scored word. */
	public Anchor scorePanel;

	/** The option toggles; child i holds toggle i as a two-frame layer (frame 0 = on). */
	public Bounds optionToggles;

	/** The score number of each player. */
	public Array[] labels;

	/** The score bar of the play screen. */
	public Bounds scoreBar;

	/** The hint shown while the centre square is free. */
	public Bounds statusBox;

	/** Set once the player left the play screen; later commands are swallowed. */
	public boolean leaving;

	/** The setup row of the goal; its child 1 is the selector. */
	public Anchor optionMenu;

	/** The setup row of the level; its child 1 is the selector. */
	public Anchor levelMenu;

	/** The in-game choice menu. */
	public Anchor choiceMenu;

	/** The prompt shown over the board. */
	public Bounds promptView;

	/** A wait in milliseconds before the next turn starts. */
	public int delay;

	/** How long the confirm key was held in board placement: nothing counts it up, so it stays 0. */
	public int pressDuration;

	/** How often the confirm key repeated in board placement: only ever reset, nothing reads it. */
	public int pressRepeat;

	/** The board cursor. */
	public Bounds cursor;

	/** The board layers; layer 0 holds the tiles placed on the board. */
	public Anchor layers;

	/** The widget a placed tile is put in front of in its layer. */
	public Anchor dropTarget;

	/** The popup showing the score of a word. */
	public Anchor popupPanel;

	/** The shadow of the message dialog. */
	public Anchor dialogShadow;

	/** The bottom bar. */
	public Anchor footer;

	/** The panel showing whose turn it is in a two-player game. */
	public Anchor turnPanel;

	/** The scroll-up button of the play screen. */
	public Anchor upButton;

	/** The scroll-down button of the play screen. */
	public Anchor downButton;

	/**
	 * The texts of the play screen (package 16): soft-key labels at 30 to 48, mode labels at 55
	 * and 56, message titles and bodies at 60 + 2 * id and 61 + 2 * id, names at 130 to 134.
	 */
	public Reader strings;

	/** The highlight behind each player's score; shown for the player whose turn it is. */
	public Anchor[] scorePanels;

	/** Digits typed now go to the four-digit code collector. */
	public boolean codeEntry;

	/** Key input is held back (menu and intro pages). */
	public boolean inputLocked;

	/** Digits of the code typed so far. */
	public int codeLength;

	/** Value of the code typed so far. */
	public int codeValue;

	/** The entry of the screen's list selected when the list opens: a help page, a menu entry. */
	public int menuIndex;

	/** The opcode the screen was opened with (Node.decodeOp); codes are typed on screen 16. */
	public int menuState;

	/** The events -120 of the repeat key since it was armed. */
	public int repeatCount;

	/** The key that repeats while held, 0 when none. */
	public byte repeatKey;

	/** The points of the score popup. */
	public Array scoreLabel;

	/** The label background behind the points. */
	public Array popupBackLabel;

	/** The label frame over the points. */
	public Array popupFrontLabel;

	/** The title of the message dialog. */
	public Array titleLabel;

	/** The body of the message dialog. */
	public Array bodyLabel;

	/** The image of the score popup's marker. */
	public Buffer scoreImage;

	/** Title and body text of each message id. */
	public Bytes[][] messages;

	/** The line between title and body in the message dialog. */
	public Bounds separator;

	/** The area the message dialog is centred in. */
	public Bounds screenArea;

	/** The frame drawn along a word. */
	public Anchor wordFrame;

	/** The bar inside the word frame; its child 0 is a tile. */
	public Anchor wordBar;

	/** The pointer bubble of the exchange letter choice; its child 1 is its label. */
	public Anchor pointer;

	/** The list whose selected entry the marker points at. */
	public Anchor markedList;

	/** Overlays hidden when a word is framed. */
	public Bounds boundsT, boundsR;

	/** The widget the ticker is put after. */
	public Bounds hudLabel;

	/** The widget measured for the word frame and the pointer. */
	public Bounds focusNode;

	/** The marker shown next to the selected list entry. */
	public Array listMarker;

	/** The running text shown while a rack tile is chosen. */
	public Array ticker;

	/** The prompt text of board placement. */
	public Array promptLabel;

	/** The rack position of the tile in the word frame. */
	public int cellIndex;

	/** What the screen does once pendingReturn is handled: 0 go back, 1 exit, 2 command 25. */
	public int pendingAction;

	/** Set when the screen has to act on pendingAction on its next tick. */
	public boolean pendingReturn;

	/** The board cursor image. */
	public Array cursorImage;

	/** Cursor images for the small and the large board. */
	public Buffer smallCursor, largeCursor;

	/** The board viewport that scrolls over the large board. */
	public Anchor scrollBounds;

	/** The widget the cursor image is put after. */
	public Bounds targetBounds;

	/** The soft-key labels of the play screen, by the frame ids of Node.chooseFrame. */
	public Bytes[] softKeyLabels;

	/** The window of the screen: a menu's list, a page, the play area. */
	public Bounds content;

	/** The frame of the screen: title bar, left and right soft-key panes. */
	public Anchor frame;

	/** The soft-key panes of the frame. */
	public Anchor leftPane, rightPane;

	/** The tray the rack tiles are shown on. */
	public Anchor tray;

	/** The labels of the soft keys. */
	public Array leftItem, rightItem;

	/** The label whose flags are set when the last tile of a rack is shown. */
	public Array control;

	/** Board square images, full and alternate. */
	public Buffer mainImage, altImage;

	/** Board tile letter and value images. */
	public Buffer layerA, layerB;

	/** The marker placed next to a tile. */
	public Bounds focus;

	/** The board overlay that scrolls with the large board. */
	public Anchor marker;

	/**
	 * The command of each soft key and list entry: [0] left soft key, [1] right soft key,
	 * [2 + i] entry i of the list; -1 sends nothing.
	 */
	private int[] commands;

	/** Whether the screen's widgets have been taken from its loaded scene package. */
	private boolean built;

	/**
	 * A screen of the given kind (mode) for screen opcode opcode, built from scene package
	 * frameId once it is loaded.
	 */
	public GameScreen(Config config, int opcode, int frameId, int mode) {
		this(config, opcode, frameId, 0, mode);
	}

	/**
	 * A screen of the given kind (mode) for screen opcode opcode that opens its list at entry
	 * index (help pages), built from scene package frameId once it is loaded. The packages are
	 * requested here and loaded by the session's queue; the screen takes part in the timeline to
	 * finish building and to act on pendingReturn.
	 */
	public GameScreen(Config config, int opcode, int frameId, int index, int mode) {
		Node.initScreen(config, mode, frameId, this);
		screenId = (byte) mode;
		menuState = opcode;
		menuIndex = index;
		game = config.game;
		resources = Node.loadReader(frameId, true, config);
		if (mode == 6)
			strings = Node.loadReader(16, true, config);
		Node.addIfAbsent(this, config.timeline);
	}

	/**
	 * The board view of a play screen: it shows the game board in the screen's board viewport at
	 * the small cell size.
	 */
	private GameScreen(GameScreen screen) {
		config = screen.config;
		game = screen.game;
		width = 181;
		height = 181;
		linkNode(screen.scrollBounds, this);
	}

	/**
	 * Event -118 (the screen was pushed) builds the screen if its packages are in. Key events
	 * (-121 press, -120 press and repeat, -122 release) go to Node.handleKey and then to the
	 * screen's list and commands; until the screen is built they are swallowed. The board view
	 * and all other events take the usual way.
	 */
	public boolean dispatch(Bounds sender, int event, int param) {
		if (resources != null) {
			byte key = (byte) param;
			switch (event) {
			case -118:
				if (!built && isLoaded())
					build();
				return true;
			case -121:
				if (built)
					Node.handleKey(key, false, this);
				return true;
			case -120:
				if (built)
					keyAction(key);
				return true;
			case -122:
				if (built) {
					// On the board or the rack the '1' key opens the in-game menu (its entries: shuffle,
					// sort, exchange, pass); in the menu Node.handleKey takes it to close the menu.
					if (sceneId == 6 && key == 2 && (game.subState == 2 || game.subState == 3)) {
						Node.setMenuOpen(true, this);
						updateMenu(this);
					} else {
						Node.handleKey(key, true, this);
					}
					keyRelease(key);
				}
				return true;
			}
		}
		return super.dispatch(sender, event, param);
	}

	/**
	 * Every clock tick: a screen that was dropped leaves the timeline; a screen on top builds
	 * itself once its packages are loaded; a built screen acts on pendingReturn.
	 */
	public void update(int time, int delta) {
		super.update(time, delta);
		if (parent == null && (built || config.screen != this)) {
			config.timeline.items.removeElement(this);
			config.timeline.items.removeElement(animation);
			return;
		}
		if (!built) {
			if (config.screen == this && isLoaded())
				build();
			return;
		}
		if (pendingReturn && config.screen == this) {
			pendingReturn = false;
			switch (pendingAction) {
			case 0:
				if (config.depth > 0)
					Node.decodeOp(23, config);
				break;
			case 1:
				Node.shutdown(app);
				break;
			case 2:
				Node.applyOp(25, this);
				break;
			}
		}
		if (sceneId == 6 && config.screen == this)
			playTurn(delta);
	}

	/**
	 * The turn cycle of the play screen: one step per tick once the delay of the last step has
	 * passed, while no message, menu or move of a person is open (subState 0). By game state:
	 * 1 the deal starts with the first player's rack (changeState 7); 2 and 3 draw a tile a tick
	 * into the rack of player state - 2 (changeState 2, shown by showLastTile) until it is full or
	 * the bag is empty, then go on to the next rack of the deal, to the first turn (changeState
	 * 3), or, once the game runs, to the end of the move (changeState 4) and the next player or
	 * the end of the game (changeState 5); 8 opens the next turn (beginPlay, then changeState 6,
	 * whose event 19 starts the computer's search), but two people on one phone first hand it
	 * over: the last player's rack leaves the tray and message 28 names the next one; 4 is the
	 * turn: a person starts on the board, the rack shown (beginPlay), and a played word shows
	 * its points (the score popup and the score counter) before the rack is tidied and refilled
	 * (changeState 7), as after an exchange or a pass; 9 shows why the game ended
	 * (selectAction); 10 counts the racks into the shown scores, then 11 and 12 show the rack of
	 * player state - 11, who is then done (phase 2, which changeState 13 passes over), until
	 * message 17's answer has walked through the players (changeState 13); 13 shows the result
	 * (message 20 for one player, 19 for a tie, 18 for the winner).
	 */
	private void playTurn(int delta) {
		if (delay > 0) {
			delay -= delta;
			return;
		}
		Node root = game;
		if (root.subState != 0 || leaving)
			return;
		switch (root.state) {
		case 1:
			Node.changeState(7, root.selected, root);
			break;
		case 2:
		case 3: {
			int seat = root.state - 2;
			int next = Node.nextPlayer(seat, root);
			if (countTiles(root.players[seat]) < 7 && poolSize(root.pool) > 0) {
				Node.changeState(2, seat, root);
				Node.showLastTile(this);
			} else if (root.dirty) {
				Node.changeState(4, -666, root);
				Node.changeState(5, -666, root);
				// The turn is over: the game is saved again on the next pause, exit or return to the main
				// menu (Node.saveAll).
				root.unsaved = true;
			} else if (next != root.selected) {
				Node.changeState(7, next, root);
			} else {
				Node.changeState(3, -666, root);
			}
			break;
		}
		case 8:
			if (root.playerMode == 1 && root.players[Node.nextPlayer(root.selected, root)].slots[0].parent != null) {
				Node.detachRack(this);
				Node.showMessage(28, this);
			} else {
				Node.beginPlay(this);
				Node.changeState(6, -666, root);
			}
			break;
		case 4: {
			Node current = root.players[root.selected];
			if (current.action == 7 && !popupPanel.visible) {
				Node board = root.board;
				Node.showScorePopup(board.wordStarts[0][0], board.wordStarts[0][1], board.wordEnds[0][0],
						board.wordEnds[0][1], current.score - root.childScores[root.selected], this);
				Node.addToCounter(root.selected, current.score - root.childScores[root.selected], this);
				delay = 1000;
			} else if (current.action == 7 || current.action == 4 || current.action == 8) {
				setVisible(false, popupPanel);
				Node.changeState(7, root.selected, root);
			} else if (!Node.isComputer(current)) {
				Node.sendEvent(20, current);
				Node.beginPlay(this);
			}
			break;
		}
		case 9:
			Node.selectAction(this);
			break;
		case 10:
			for (int i = 0; i < (root.playerMode == 2 ? 1 : 2); i++)
				Node.addToCounter(i, root.players[i].score - root.childScores[i], this);
			Node.changeState(13, root.selected, root);
			break;
		case 11:
		case 12: {
			int seat = root.state - 11;
			if (root.players[seat].slots[0].parent == null) {
				Node.detachRack(this);
				selectPlayer(seat, this);
				Node.refreshRack(root.players[seat]);
			}
			root.players[seat].phase = 2;
			Node.showMessage(17, this);
			break;
		}
		case 13:
			if (root.playerMode == 2)
				Node.showMessage(20, this);
			else if (root.players[0].score == root.players[1].score)
				Node.showMessage(19, this);
			else
				Node.showMessage(18, this);
			break;
		}
	}

	/** Whether the scene package, and the texts of the play screen, are loaded. */
	private boolean isLoaded() {
		return resources.state == 6 && (strings == null || strings.state == 6);
	}

	/**
	 * Takes the screen's widgets from its scene package and starts the screen. Every scene
	 * package has: 0 the scene root, linked into the screen; 1 the frame (children: title bar,
	 * left and right soft-key panes); 2 the window (a list on menu pages); 6 a Token with the
	 * commands (see commands). Entries 3 to 5 are read by Node.initView and Node.loadPlayerData.
	 * The setup page has its rows at 7 and 8; the play screen has its widgets at 9 to 58 and its
	 * texts in package 16. Then the kind's initialisation runs, the previous screen is dropped
	 * (Node.popState) and the play screen starts or resumes the game (Node.startRound).
	 */
	private void build() {
		built = true;
		Reader r = resources;
		Bounds root = (Bounds) entry(0, r);
		frame = (Anchor) entry(1, r);
		content = (Bounds) entry(2, r);
		commands = ((Token) entry(6, r)).values;
		optionMenu = (Anchor) entry(7, r);
		levelMenu = (Anchor) entry(8, r);
		dialog = (Anchor) entry(9, r);
		dialogShadow = (Anchor) entry(10, r);
		titleLabel = (Array) entry(11, r);
		bodyLabel = (Array) entry(12, r);
		separator = (Bounds) entry(13, r);
		screenArea = (Bounds) entry(14, r);
		popupPanel = (Anchor) entry(15, r);
		popupBackLabel = (Array) entry(16, r);
		popupFrontLabel = (Array) entry(17, r);
		scoreLabel = (Array) entry(18, r);
		scoreImage = (Buffer) entry(19, r);
		layers = (Anchor) entry(20, r);
		dropTarget = (Anchor) entry(21, r);
		cursor = (Bounds) entry(22, r);
		scorePanels = new Anchor[] { (Anchor) entry(23, r), (Anchor) entry(24, r) };
		footer = (Anchor) entry(25, r);
		turnPanel = (Anchor) entry(26, r);
		upButton = (Anchor) entry(27, r);
		downButton = (Anchor) entry(28, r);
		labels = new Array[] { (Array) entry(29, r), (Array) entry(30, r) };
		statusBox = (Bounds) entry(31, r);
		promptView = (Bounds) entry(32, r);
		choiceMenu = (Anchor) entry(33, r);
		animation = (Group) entry(34, r);
		wordFrame = (Anchor) entry(35, r);
		wordBar = (Anchor) entry(36, r);
		boundsT = (Bounds) entry(37, r);
		boundsR = (Bounds) entry(38, r);
		pointer = (Anchor) entry(39, r);
		markedList = (Anchor) entry(40, r);
		focusNode = (Bounds) entry(41, r);
		listMarker = (Array) entry(42, r);
		ticker = (Array) entry(43, r);
		promptLabel = (Array) entry(44, r);
		hudLabel = (Bounds) entry(45, r);
		cursorImage = (Array) entry(46, r);
		smallCursor = (Buffer) entry(47, r);
		largeCursor = (Buffer) entry(48, r);
		scrollBounds = (Anchor) entry(49, r);
		targetBounds = (Bounds) entry(50, r);
		tray = (Anchor) entry(51, r);
		control = (Array) entry(52, r);
		mainImage = (Buffer) entry(53, r);
		altImage = (Buffer) entry(54, r);
		layerA = (Buffer) entry(55, r);
		layerB = (Buffer) entry(56, r);
		focus = (Bounds) entry(57, r);
		marker = (Anchor) entry(58, r);
		linkNode(this, root);
		switch (sceneId) {
		case 6:
			messages = new Bytes[34][2];
			for (int id = 0; id < 34; id++) {
				messages[id][0] = (Bytes) entry(60 + 2 * id, strings);
				messages[id][1] = (Bytes) entry(61 + 2 * id, strings);
			}
			softKeyLabels = new Bytes[19];
			for (int i = 0; i < 19; i++)
				softKeyLabels[i] = (Bytes) entry(30 + i, strings);
			view = new GameScreen(this);
			Node.addIfAbsent(animation, config.timeline);
			Node.loadPlayerData(this);
			// The play screen's sounds, from package 6 (loaded with the screen's package):
			// tracks 2 to 13, after the two that Node.initLayout takes from package 5.
			Node.writeRange(Node.loadReader(6, false, config), 2, 14, 0, config.sound);
			// The score popup's marker (Node.showScorePopup): a tile, which no scene entry is.
			linkNode(scorePanel, new Tile(2));
			break;
		case 3:
			Node.initLayout(this);
			// The records page: a line per player mode (against the computer, two people, one
			// player) with its best game, its best word and the word's points, and its best move.
			byte[] space = { ' ', 0 };
			for (int mode = 0; mode < 3; mode++) {
				Bytes line = new Bytes(bestScoreAt(0, mode, config)).appendRaw(space).append(config.bestWords[mode])
						.appendRaw(space).append(new Bytes(bestScoreAt(1, mode, config))).appendRaw(space)
						.append(new Bytes(bestScoreAt(2, mode, config)));
				setText(line, (Array) entry(0, (Anchor) ((Anchor) content).children[mode]));
			}
			break;
		case 12:
			Node.initView(this);
			for (int i = 0; i < 5; i++)
				Node.setVisibleLayer(i, optionOn(i), this);
			break;
		case 1:
			Node.initLayout(this);
			// The saved game of the chosen player mode, which the last entry (continue, command
			// 24) plays on. Without one (none, or refused as damaged) that entry sends nothing
			// and the game stays empty (state 15), so that exit saves nothing.
			Node.loadSlot(1 + game.playerMode, config);
			if (game.players[0] == null) {
				game.state = 15;
				int[] kept = new int[commands.length - 1];
				System.arraycopy(commands, 0, kept, 0, kept.length);
				commands = kept;
			}
			break;
		default:
			Node.initLayout(this);
			break;
		}
		if (sceneId == 7 || sceneId == 8)
			moveSelection(menuIndex, false, (Anchor) content);
		codeEntry = menuState == 16;
		Node.popState(this);
		if (sceneId == 6)
			Node.startRound(this);
		Node.markDirty(this);
	}

	/** The current value of option i of the options page (the order of commands 29 to 33). */
	private boolean optionOn(int i) {
		switch (i) {
		case 0:
			return config.soundEnabled;
		case 1:
			return config.musicEnabled;
		case 2:
			return config.vibrationEnabled;
		case 3:
			return config.tutorialDone;
		default:
			return config.option4;
		}
	}

	/**
	 * A key pressed or repeating. On the play screen each repeat of the key Node.handleKey armed
	 * (every event -120 after the one that comes with the press) acts on it again: release, then
	 * press. On list pages up and
	 * down move through the list, and left and right step the selector of the selected setup row
	 * (optionMenu, levelMenu) and send the row's command.
	 */
	private void keyAction(byte key) {
		if (sceneId == 6) {
			if (repeatKey == key && repeatCount++ > 0) {
				Node.handleKey(key, true, this);
				Node.handleKey(key, false, this);
			}
			return;
		}
		if (sceneId == 9)
			return;
		Anchor list = (Anchor) content;
		switch (key) {
		case 15:
			Node.moveSelection(-1, true, list);
			break;
		case 16:
			Node.moveSelection(1, true, list);
			break;
		case 13:
		case 14:
			Bounds row = list.children[list.selected];
			if (row == optionMenu || row == levelMenu) {
				Node.moveSelection(key == 13 ? -1 : 1, true, (Anchor) entry(1, (Anchor) row));
				send(itemCommand());
			}
			break;
		}
	}

	/**
	 * A key released. An intro page goes on with its left soft-key command once Node.handleKey
	 * has locked it. Elsewhere the left soft key sends its command (on list pages the selected
	 * entry's when it has none), the right soft key its own, and fire on a list page the
	 * selected entry's command.
	 */
	private void keyRelease(byte key) {
		if (sceneId == 9) {
			if (inputLocked)
				send(commands[0]);
			return;
		}
		int command = -1;
		if (key == 19) {
			command = commands[0];
			if (command < 0 && sceneId != 6)
				command = itemCommand();
		} else if (key == 20) {
			command = commands[1];
		} else if (key == 11 && sceneId != 6) {
			command = itemCommand();
		}
		send(command);
	}

	/** The command of the selected entry of the screen's list, -1 when it has none. */
	private int itemCommand() {
		int i = 2 + ((Anchor) content).selected;
		if (i < commands.length)
			return commands[i];
		return -1;
	}

	/** Runs a command on this screen (Node.applyOp); -1 does nothing. */
	private void send(int command) {
		if (command >= 0)
			Node.applyOp(command, this);
	}

	/**
	 * The generic command handler: the menu commands 2 to 25 go to the menu router
	 * (Node.handleCommand). Returns whether the command was handled.
	 */
	public static boolean handleDefaultCommand(int command, GameScreen screen) {
		if (command >= 2 && command <= 25)
			return Node.handleCommand(command, screen);
		return false;
	}

	/**
	 * The command handler of intro and menu pages (kinds 5 and 9): command 0 opens the screen
	 * with the next opcode, every other command goes to the menu router (Node.handleCommand).
	 */
	public static boolean handleMenuCommand(int command, GameScreen screen) {
		if (command == 0) {
			Node.decodeOp(screen.menuState + 1, screen.config);
			return true;
		}
		return Node.handleCommand(command, screen);
	}

	/** Opens help page index (screen opcodes 9 to 14). */
	public static void openScreen(int index, GameScreen screen) {
		Node.decodeOp(9 + index, screen.config);
	}

	/** Hides the message dialog and goes back to the current player's turn. */
	public static void closeDialog(GameScreen screen) {
		setVisible(false, screen.dialog);
		resumeTurn(screen);
	}

	/**
	 * Puts the play screen back in the state of the current player's turn: choosing a rack tile
	 * (player kind 1, action 20), placing on the board (kind 2, action 21), or waiting (state 0).
	 */
	private static void resumeTurn(GameScreen screen) {
		Node root = screen.game;
		Node player = root.players[root.selected];
		if (player.action == 1) {
			Node.handleAction(20, -666, screen);
		} else if (player.action == 2) {
			Node.handleAction(21, -666, screen);
		} else {
			root.subState = 0;
			Node.chooseFrame(screen);
			Node.markDirty(screen);
		}
	}

	/** Shows or hides the in-game choice menu. */
	public static void showPopup(boolean visible, GameScreen screen) {
		setVisible(visible, screen.choiceMenu);
	}

	/**
	 * Leaves the play screen for the game menu (screen 16): the player's move in progress goes
	 * back to the rack first, so the game is whole when it is saved or resumed, and a computer's
	 * search stops (the play screen starts it afresh when it comes back, Node.beginPlay).
	 */
	public static void openGameMenu(Node player, Config config) {
		config.timeline.items.removeElement(player);
		Node.takeBackMove(player);
		Node.decodeOp(16, config);
	}

	/**
	 * After the board zoom changed: moves the tiles of the move in progress to their cells at the
	 * new size (Node.updateTracks) and redraws the play screen.
	 */
	public static void refreshAll(GameScreen screen) {
		Node.updateTracks(screen);
		Node.markDirty(screen);
	}

	/** Highlights the score of the player whose turn it is; 2 highlights none. */
	public static void showTurn(int player, GameScreen screen) {
		for (int i = 0; i < 2; i++)
			setVisible(i == player, screen.scorePanels[i]);
	}

	/** Starts the turn timer animation from its first frame. */
	public static void startTimer(GameScreen screen) {
		Group timer = screen.animation;
		timer.frame = 0;
		timer.finished = false;
		timer.running = true;
	}

	/**
	 * Shows the in-game menu while the game is in menu state 4 and hides it otherwise, and sets
	 * the soft keys for the state.
	 */
	public static void updateMenu(GameScreen screen) {
		showPopup(screen.game.subState == 4, screen);
		Node.chooseFrame(screen);
	}

	/** Closes the in-game menu; with resume set the current player's turn goes on. */
	public static void closeMenu(boolean resume, GameScreen screen) {
		Node.setMenuOpen(false, screen);
		updateMenu(screen);
		if (resume)
			resumeTurn(screen);
	}

	/** Moves the selection of the in-game menu one entry up or down. */
	public static void scrollMenu(boolean up, GameScreen screen) {
		Node.moveSelection(up ? -1 : 1, true, screen.choiceMenu);
	}

	/** Queues an application event for the application loop, under the application's lock. */
	public static void pushEvent(int event, int type, J2MEApp app) {
		synchronized (app.lock) {
			queue.addElement(new int[] { event, type });
		}
	}

	/**
	 * Sets the held key of the session's config without firing events; 0 forgets the held key, so
	 * it neither repeats nor is released on the next screen.
	 */
	public static void setHeldKey(int key) {
		session.config.heldKey = (byte) key;
	}

	/**
	 * The key code the game reads for a device key code: digits 0 to 9 give 1 to 10, fire 11,
	 * star 12, left 13, right 14, up 15, down 16, the left soft key 19 and the right soft key 20;
	 * 0 for any other key.
	 */
	public static byte gameKeyFor(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9')
			return (byte) (keyCode - '0' + 1);
		switch (keyCode) {
		case -5:
			return 11;
		case '*':
			return 12;
		case -3:
			return 13;
		case -4:
			return 14;
		case -1:
			return 15;
		case -2:
			return 16;
		case -6:
			return 19;
		case -7:
			return 20;
		default:
			return 0;
		}
	}

	// ---- statics ----

	/**
	 * Appends src[0..n) to a record stream at its position, growing data (to twice its capacity,
	 * or more if needed) when the bytes do not fit, and advances position and, past it, size.
	 * src may be stream.data itself, used as a scratch of up to four bytes.
	 */
	public static void writeBytes(byte[] src, int n, BitStream stream) {
		int end = stream.position + n;
		if (end > stream.capacity) {
			int capacity = stream.capacity * 2;
			if (capacity < end)
				capacity = end;
			byte[] grown = new byte[capacity];
			System.arraycopy(stream.data, 0, grown, 0, stream.size);
			stream.data = grown;
			stream.capacity = capacity;
		}
		System.arraycopy(src, 0, stream.data, stream.position, n);
		stream.position = end;
		if (end > stream.size)
			stream.size = end;
	}

	/**
	 * Puts a palette into a PNG and decodes it into the image. The palette block is 3 bytes per
	 * colour followed by the 4-byte CRC of the PLTE chunk; when it has colours it becomes the PLTE
	 * chunk (length, type, colours, CRC) at byte 33, right after the signature and IHDR, where the
	 * PNG keeps room for it. The image, width and height are then taken from the decoded PNG.
	 */
	public static void writeBytes(byte[] png, byte[] palette, Buffer image) {
		int colours = palette.length - 4;
		if (colours > 0) {
			png[33] = (byte) (colours >> 24);
			png[34] = (byte) (colours >> 16);
			png[35] = (byte) (colours >> 8);
			png[36] = (byte) colours;
			png[37] = (byte) 'P';
			png[38] = (byte) 'L';
			png[39] = (byte) 'T';
			png[40] = (byte) 'E';
			System.arraycopy(palette, 0, png, 41, palette.length);
		}
		image.image = Image.createImage(png, 0, png.length);
		image.width = (short) image.image.getWidth();
		image.height = (short) image.image.getHeight();
	}

	/** Reads a big-endian 16-bit value from the reader's stream. */
	public static short readShort(Reader reader) {
		int high = Node.readByte(reader.stream) & 0xff;
		return (short) (high << 8 | Node.readByte(reader.stream) & 0xff);
	}

	/** Reads a big-endian 32-bit value (a count, an offset or a plain int) from the reader's stream. */
	public static int readCount(Reader reader) {
		return Node.readInt(reader.stream);
	}

	/** Reads one byte from the reader's stream; any value but 0 is true. */
	public static boolean readFlag(Reader reader) {
		return Node.readByte(reader.stream) != 0;
	}

	/** Returns top-level value index of a loaded package; a value stored as null gives null. */
	public static Object entry(int index, Reader reader) {
		return reader.values[index];
	}

	/**
	 * Tells whether a package the reader refers back into is not loaded yet (state other than 6):
	 * its values would be missing, so the reader waits in state 2.
	 */
	public static boolean hasPendingRead(Reader reader) {
		for (int i = 0; i < reader.depCount; i++) {
			Reader dep = reader.deps[i];
			if (dep != null && dep.state != 6)
				return true;
		}
		return false;
	}

	/**
	 * Positions an archive stream at a byte offset of the archive: opens the chunk holding it and
	 * skips the bytes before it in that chunk.
	 */
	public static void readStreamPart(int offset, BitStream stream) {
		closeChunk(stream);
		stream.chunk = offset / BitStream.CHUNK_SIZE;
		openStream(stream.chunk, stream);
		int skip = offset - stream.chunk * BitStream.CHUNK_SIZE;
		byte[] scratch = new byte[256];
		try {
			while (stream.filled < skip) {
				int want = skip - stream.filled;
				if (want > scratch.length)
					want = scratch.length;
				int read = stream.input.read(scratch, 0, want);
				if (read < 0)
					throw new IOException();
				stream.filled += read;
			}
		} catch (IOException e) {
			// a short archive is left where it ended; the reads that follow find nothing
		}
	}

	/**
	 * Opens chunk number chunk of the stream's archive, the jar resource "/name.chunk", as its
	 * input, with limit the chunk size and nothing consumed yet.
	 */
	public static void openStream(int chunk, BitStream stream) {
		StringBuffer path = new StringBuffer("/");
		path.append(Node.toText(stream.name));
		path.append('.');
		path.append(chunk);
		stream.input = stream.getClass().getResourceAsStream(path.toString());
		stream.limit = BitStream.CHUNK_SIZE;
		stream.filled = 0;
	}

	/** Closes the open chunk of an archive stream. */
	public static void closeChunk(BitStream stream) {
		try {
			stream.input.close();
		} catch (IOException e) {
			// nothing more is read from it either way
		}
		stream.input = null;
	}

	/** Replaces the text of dst with src[off..off+len), in a new zero-terminated array. */
	public static void copyBytes(byte[] src, int off, int len, Bytes dst) {
		byte[] text = new byte[len + 1];
		System.arraycopy(src, off, text, 0, len);
		dst.bytes = text;
	}

	/** Copies the first two values (a point) of src into dst. */
	public static void copy(short[] src, short[] dst) {
		dst[0] = src[0];
		dst[1] = src[1];
	}

	/** Returns n zeroed pairs of shorts. */
	public static short[][] newPairs(int n) {
		return new short[n][2];
	}

	/** Returns the three values as a short vector. */
	public static short[] makeVector(int x, int y, int z) {
		short[] vector = new short[3];
		vector[0] = (short) x;
		vector[1] = (short) y;
		vector[2] = (short) z;
		return vector;
	}

	/** Returns the shared random number generator, creating it on first use. */
	public static Random sharedRandom() {
		if (random == null)
			random = new Random();
		return random;
	}

	// ---- game logic: board, racks, tile pool, dictionary, turns ----

	/**
	 * Transposes the board in place: cell [i][j] and cell [j][i] swap, the tiles of the move being
	 * built swap their two board indexes, and direction flips between 0 and 1. Calling it twice
	 * restores the board. The mask layers stay where they are: each is kept in the coordinates of
	 * its own direction.
	 */
	public static void transpose(Node board) {
		short[][] cells = board.cells;
		for (int i = 0; i < 15; i++) {
			for (int j = i + 1; j < 15; j++) {
				short cell = cells[i][j];
				cells[i][j] = cells[j][i];
				cells[j][i] = cell;
			}
		}
		for (int i = 0; i < 7; i++) {
			Tile tile = board.slots[i];
			int first = tile.boardX;
			tile.boardX = tile.boardY;
			tile.boardY = first;
		}
		board.direction = 1 - board.direction;
	}

	/**
	 * Counts the slots that hold a tile, over all seven slots (gaps included), on a rack or on the
	 * move being built.
	 */
	public static int countTiles(Node rack) {
		int count = 0;
		for (int i = 0; i < 7; i++) {
			if (rack.slots[i].letter != 32)
				count++;
		}
		return count;
	}

	/**
	 * Returns a whole number from low to high, both included, drawn from the shared generator.
	 */
	public static short randomRange(short low, short high) {
		return (short) (low + sharedRandom().nextInt(high - low + 1));
	}

	/**
	 * Returns the points of a letter. The pool keeps two 4-bit values per byte of letters, the
	 * even letter in the high half; the bytes are stored less 128, as every byte of that package
	 * section is. A blank (bit 0x40) scores 0.
	 */
	public static int letterValue(byte letter, Node pool) {
		if ((letter & 0x40) != 0)
			return 0;
		int packed = pool.letters[letter >> 1] + 128;
		if ((letter & 1) == 0)
			packed >>= 4;
		return packed & 15;
	}

	/**
	 * Returns the number of tiles left in the pool: the sum of its 27 letter counts.
	 */
	public static int poolSize(Node pool) {
		int size = 0;
		for (int i = 0; i < 27; i++)
			size += pool.counts[i];
		return size;
	}

	/**
	 * Returns the rack slot holding letter. With none and allowBlank set, it returns a slot holding
	 * a blank (bit 0x40) instead; otherwise -1.
	 */
	public static int findSlot(byte letter, boolean allowBlank, Node rack) {
		for (int i = 0; i < 7; i++) {
			if (rack.slots[i].letter == letter)
				return i;
		}
		if (allowBlank) {
			for (int i = 0; i < 7; i++) {
				if ((rack.slots[i].letter & 0x40) != 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the bit offset in dictionary.trie of trie node number node. The trie follows the
	 * 20-bit length at the start of the record and takes 2 * length bits; nodes start on an even
	 * bit of it, and a node number counts those 2-bit steps. The root's number comes after the
	 * trie (Node.loadDictionary puts it in offset), and edge pointers hold node numbers.
	 */
	public static int trieBitIndex(int node, Node dictionary) {
		return 20 + (node << 1);
	}

	/**
	 * Returns the new value of board cell (row, col) holding letter: its square type (bits 7 to 9)
	 * is kept and the letter goes in bits 0 to 6.
	 */
	public static short cellWithLetter(byte letter, int row, int col, Node board) {
		return (short) (board.cells[row][col] & ~0x7f | letter & 0x7f);
	}

	/**
	 * Returns the number of words the last scored move formed: the word slots in words
	 * up to the first empty one.
	 */
	public static int countWords(Node board) {
		int count = 0;
		while (count < 8 && board.words[count][0] != 32)
			count++;
		return count;
	}

	/**
	 * Returns word number index of the last scored move as zero-terminated text, letter code c
	 * shown as 'A' + c (a blank shows the letter it stands for).
	 */
	public static byte[] wordText(int index, Node board) {
		byte[] word = board.words[index];
		int length = Node.indexOfSpace(word);
		byte[] text = new byte[length + 1];
		for (int i = 0; i < length; i++)
			text[i] = (byte) ('A' + (word[i] & 0x3f));
		text[length] = 0;
		return text;
	}

	/**
	 * Returns the record at row and column of the high-score table (row 0 game score, 1 best word,
	 * 2 best move; the column is the player mode).
	 */
	public static int bestScoreAt(int row, int col, Config config) {
		return config.bestScores[row * 3 + col];
	}

	/**
	 * Tells whether the first length letters can lie on cells start to start + length - 1 of line
	 * on the searcher's board: each cell must already hold that letter, or be empty with the
	 * letter allowed there by the cross-check mask.
	 */
	public static boolean matchBytes(byte[] letters, int length, int start, int line, Node searcher) {
		Node board = searcher.root.board;
		for (int i = 0; i < length; i++) {
			byte letter = letters[i];
			byte cell = Node.letterAt(start + i, line, board);
			if (cell == 32) {
				if (!Node.isAllowed(letter, start + i, line, board))
					return false;
			} else if ((cell & 0x3f) != (letter & 0x3f)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether the player's rack holds no tile at all.
	 */
	public static boolean isEmpty(Node player) {
		return countTiles(player) == 0;
	}

	/**
	 * Returns the first empty rack slot (0 to 6), or -1 when the rack is full.
	 */
	public static int freeSlotIndex(Node rack) {
		for (int i = 0; i < 7; i++) {
			if (rack.slots[i].letter == 32)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the tile of the move being built that lies under the board cursor, or null.
	 */
	public static Tile findCursorCell(Node board) {
		for (int i = 0; i < 7; i++) {
			Tile tile = board.slots[i];
			if (tile.letter != 32 && tile.boardX == board.bounds[0] && tile.boardY == board.bounds[1])
				return tile;
		}
		return null;
	}

	/**
	 * After a tile was placed at the cursor, moves the cursor along the direction of the move
	 * (Node.chooseDirection; along the first index when it is 0) to the next cell that is free of
	 * letters and move tiles. The cursor stays when the tiles are not in one line or no such cell
	 * is left before the edge.
	 */
	public static void moveCursor(Node board) {
		int direction = Node.chooseDirection(board);
		if (direction == -1)
			return;
		int dx = direction == 0 ? 1 : 0;
		int dy = 1 - dx;
		int x = board.bounds[0];
		int y = board.bounds[1];
		while (Node.isOnBoard(x + dx, y + dy)) {
			if (Node.canPlaceAt(x, y, dx, dy, board)) {
				Node.setCursor(x + dx, y + dy, board);
				return;
			}
			x += dx;
			y += dy;
		}
	}

	/**
	 * Moves the board cursor one cell by (dx, dy); it does not leave the 15 by 15 board.
	 */
	public static void moveCursor(int dx, int dy, Node board) {
		int x = board.bounds[0] + dx;
		int y = board.bounds[1] + dy;
		if (Node.isOnBoard(x, y))
			Node.setCursor(x, y, board);
	}

	/**
	 * Fills out with the board letters that come before (x, y) on its line (along the second
	 * index, back to an empty cell or the edge), in reading order; the rest of out is 32.
	 */
	public static void readPrefix(short x, short y, byte[] out, Node board) {
		for (int i = 0; i < 16; i++)
			out[i] = 32;
		int start = y;
		while (start > 0 && Node.letterAt(x, start - 1, board) != 32)
			start--;
		int length = 0;
		for (int i = start; i < y; i++)
			out[length++] = Node.letterAt(x, i, board);
	}

	/**
	 * Writes into out the letters of first up to its first 32, then those of second up to its
	 * first 32, then a 32.
	 */
	public static void join(byte[] first, byte[] second, byte[] out) {
		int length = 0;
		for (int i = 0; first[i] != 32; i++)
			out[length++] = first[i];
		for (int i = 0; second[i] != 32; i++)
			out[length++] = second[i];
		out[length] = 32;
	}

	/**
	 * Looks for a cell where the player could lay a tile, and returns it as a point, or null. On an
	 * empty board it is the centre, once the rack has two tiles to form a word. Otherwise it is
	 * an empty cell beside a letter where some rack letter (any letter for a blank) passes the
	 * cross-check masks of both directions.
	 */
	public static Object findPlacement(Node player) {
		Node board = player.root.board;
		if (Node.letterAt(7, 7, board) == 32) {
			if (countTiles(player) >= 2)
				return Node.pair((short) 7, (short) 7);
			return null;
		}
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				if (Node.letterAt(x, y, board) != 32)
					continue;
				boolean linked = x > 0 && Node.letterAt(x - 1, y, board) != 32
						|| x < 14 && Node.letterAt(x + 1, y, board) != 32
						|| y > 0 && Node.letterAt(x, y - 1, board) != 32
						|| y < 14 && Node.letterAt(x, y + 1, board) != 32;
				if (!linked)
					continue;
				// Layer 0 is kept in board coordinates and layer 1 in transposed ones.
				int allowed = board.masks[0][x][y] & board.masks[1][y][x];
				for (int i = 0; i < 7; i++) {
					byte letter = player.slots[i].letter;
					if (letter == 32)
						continue;
					int wanted = (letter & 0x40) != 0 ? 0x3ffffff : 1 << letter;
					if ((allowed & wanted) != 0)
						return Node.pair((short) x, (short) y);
				}
			}
		}
		return null;
	}

	/**
	 * Tells whether every player has played as many turns as the others: the finished turns
	 * (game.direction) are a multiple of the player count.
	 */
	public static boolean isRoundComplete(Node game) {
		int players = 2 == game.playerMode ? 1 : 2;
		return game.direction % players == 0;
	}

	/**
	 * Tells whether the player is out of the game: its last action ended its play (phase 2, set by
	 * action 24).
	 */
	public static boolean isFinished(Node player) {
		return player.phase == 2;
	}

	/**
	 * Returns the seat of the first player that a person plays on this phone (0 if none).
	 */
	public static int localPlayerIndex(Node root) {
		int players = 2 == root.playerMode ? 1 : 2;
		for (int i = 0; i < players; i++) {
			if (!Node.isComputer(root.players[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Makes slot the selected slot of the player's rack: only that tile is highlighted, and -1
	 * highlights none.
	 */
	public static void selectSlot(int slot, Node player) {
		for (int i = 0; i < 7; i++)
			setActive(i == slot, player.slots[i]);
	}

	/**
	 * Ends the computer's turn once its search has decided (Node.update): the searcher leaves the
	 * timeline so that its search stops, and the decision goes to the game and to the play
	 * screen page. Kind 4 is an exchange and kind 8 a pass, both already applied; otherwise the
	 * word it laid on the board is submitted (action 22).
	 */
	public static void finishTurn(Node searcher, Bounds page) {
		GameScreen screen = (GameScreen) page;
		session.config.timeline.items.removeElement(searcher);
		if (searcher.action == 4) {
			Node.handleAction(23, -666, screen);
		} else if (searcher.action == 8) {
			Node.handleAction(24, -666, screen);
		} else {
			Node.sendEvent(22, searcher);
			Node.handleAction(22, -666, screen);
		}
	}

	/**
	 * Takes the tiles of the move being built back into the current player's rack (blanks become
	 * blank again) and updates the status box.
	 */
	public static void revertMove(GameScreen screen) {
		Node root = screen.game;
		Node.takeBackMove(root.players[root.selected]);
		Node.updateFlag(screen);
	}

	/**
	 * The undo key on the board: takes the whole move back into the rack and starts placing
	 * again.
	 */
	public static void undo(GameScreen screen) {
		revertMove(screen);
		Node.restartPlacement(screen);
	}

	/**
	 * The submit key on the board: asks whether to play the move (message 10; confirming sends
	 * action 22, cancelling goes back to the board).
	 */
	public static void endTurn(GameScreen screen) {
		Node.showMessage(10, screen);
	}

	/**
	 * Shows seat's rack: its seven tiles go on the tray, each at the place of its slot.
	 */
	public static void selectPlayer(int seat, GameScreen screen) {
		Node.showRackOnTray(seat, screen);
		Node.arrangeTiles(screen.game.players[seat]);
	}

	// ---- widgets: scene graph, layout, board geometry, tile slides ----

	/**
	 * Shows or hides the widget; on a change its area is marked for repainting.
	 */
	public static void setVisible(boolean visible, Bounds widget) {
		if (widget.visible != visible) {
			widget.visible = visible;
			Node.markDirty(widget);
		}
	}

	/**
	 * Sets the highlight state (selected tile or item, scroll arrow that can scroll); on a change
	 * the widget is repainted.
	 */
	public static void setActive(boolean active, Bounds widget) {
		if (widget.active != active) {
			widget.active = active;
			Node.markDirty(widget);
		}
	}

	/**
	 * Takes the mark (an exchange's, or a tile picked up to be moved) off a rack tile.
	 */
	public static void clearSelection(Tile tile) {
		tile.marked = false;
		Node.markDirty(tile);
	}

	/**
	 * Resizes the widget: the old and the new area are repainted and the widget re-lays out
	 * (Bounds.layout). A label is not re-wrapped (Node.wrapText itself calls this).
	 */
	public static void setSize(short width, short height, Bounds widget) {
		Node.markDirty(widget);
		widget.width = width;
		widget.height = height;
		widget.layout();
		Node.markDirty(widget);
	}

	/**
	 * Gives the label a copy of text, wraps it again (Node.wrapText, which also resizes a
	 * wrapping label) and repaints it.
	 */
	public static void setText(Bytes text, Array label) {
		Node.markDirty(label);
		Bytes copy = new Bytes();
		Node.copyInto(text, copy);
		label.text = copy;
		Node.wrapText(label);
		Node.markDirty(label);
	}

	/**
	 * Pixel width of the whole text in the font.
	 */
	public static int textWidth(Bytes text, Codec font) {
		return Node.measureText(text, 0, -1, false, font);
	}

	/**
	 * Moves child into parent, at the end of its drawing list (on top of its siblings); a null
	 * parent only takes it out of its current parent. Both areas are repainted.
	 */
	public static void linkNode(Anchor parent, Bounds child) {
		if (parent != null) {
			moveToEnd(child, parent);
		} else if (child.parent != null) {
			Node.unlinkNode(child, child.parent);
			child.parent = null;
		}
	}

	/**
	 * Puts node at the tail of list's drawing list, taking it out of its current parent (or out
	 * of its place in list) first, and repaints it. Passing a container as its own list does
	 * nothing.
	 */
	public static void moveToEnd(Bounds node, Anchor list) {
		if (node == list)
			return;
		if (node.parent != null)
			Node.unlinkNode(node, node.parent);
		node.parent = list;
		node.next = null;
		if (list.tail == null)
			list.head = node;
		else
			list.tail.next = node;
		list.tail = node;
		Node.markDirty(node);
	}

	/**
	 * Puts node into the drawing list of previous's parent, right after previous (so it is drawn
	 * just above it), and repaints it. Nothing happens when previous has no parent or is node
	 * itself.
	 */
	public static void insertAfter(Bounds previous, Bounds node) {
		Anchor list = previous.parent;
		if (list == null || node == previous)
			return;
		if (node.parent != null)
			Node.unlinkNode(node, node.parent);
		node.parent = list;
		node.next = previous.next;
		previous.next = node;
		if (list.tail == previous)
			list.tail = node;
		Node.markDirty(node);
	}

	/**
	 * The index-th widget of the container's drawing list (0 = head).
	 */
	public static Object entry(int index, Anchor list) {
		Bounds node = list.head;
		for (int i = 0; i < index; i++)
			node = node.next;
		return node;
	}

	/**
	 * Screen y of the widget: its y plus each ancestor's y, less each ancestor's scrollY (the y
	 * partner of Node.chainOffset).
	 */
	public static short absoluteY(Bounds node) {
		Anchor parent = node.parent;
		if (parent != null)
			return (short) (node.y + absoluteY(parent) - parent.scrollY);
		return node.y;
	}

	/**
	 * Top-left pixel of board cell (column, row) of the screen's board view: on the screen when
	 * onScreen is set (the view's own screen position, zoom scroll included, is added), else
	 * relative to the view.
	 */
	public static short[] pointAt(int column, int row, boolean onScreen, GameScreen screen) {
		GameScreen view = screen.view;
		short[] point = findTile(column, row, view);
		if (onScreen) {
			point[0] = (short) (point[0] + Node.chainOffset(view));
			point[1] = (short) (point[1] + absoluteY(view));
		}
		return point;
	}

	/**
	 * Top-left pixel of board cell (column, row) relative to the board view: the grid origin
	 * (cursorCell - 1) plus the cell index times the cell size.
	 */
	public static short[] findTile(int column, int row, GameScreen view) {
		short[] origin = cursorCell(view);
		short[] size = cellSize(view);
		return Node.pair((short) (origin[0] - 1 + column * size[0]), (short) (origin[1] - 1 + row * size[1]));
	}

	/**
	 * Size of one step of the widget: a board view gives its cell size (cellSize), any other
	 * widget its own width and height.
	 */
	public static short[] boundsOf(Bounds widget) {
		if (widget instanceof GameScreen)
			return cellSize((GameScreen) widget);
		return Node.pair(widget.width, widget.height);
	}

	/**
	 * Width and height of the cursor widget, which the pointer bubble is sized and centred by.
	 */
	public static short[] sizeOf(Bounds cursor) {
		return Node.pair(cursor.width, cursor.height);
	}

	/**
	 * The board grid's origin plus 1 (callers subtract 1): the 15 by 15 grid is centred in the
	 * view, so the origin is (view width - 15 cells) / 2 on each axis; 0 for the 181-pixel view,
	 * 3 for the 367-pixel zoomed one (Node.applyMode).
	 */
	public static short[] cursorCell(GameScreen view) {
		short[] size = cellSize(view);
		short left = (short) ((view.width - 15 * size[0]) / 2 + 1);
		short top = (short) ((view.height - 15 * size[1]) / 2 + 1);
		return Node.pair(left, top);
	}

	/**
	 * Width and height of a board cell: 24 when the view is zoomed, 12 otherwise.
	 */
	public static short[] cellSize(GameScreen view) {
		short size = (short) (view.zoomed ? 24 : 12);
		return Node.pair(size, size);
	}

	/**
	 * Screen position of the middle of the view.
	 */
	public static short[] centerOf(GameScreen view) {
		return Node.pair((short) (Node.chainOffset(view) + view.width / 2), (short) (absoluteY(view) + view.height / 2));
	}

	/**
	 * Sets the widget's whole rectangle, repainting the old and the new area, and re-lays it out.
	 */
	public static void setRect(short x, short y, short width, short height, Bounds widget) {
		Node.markDirty(widget);
		widget.x = x;
		widget.y = y;
		widget.width = width;
		widget.height = height;
		widget.layout();
		Node.markDirty(widget);
	}

	/**
	 * Scrolls the container's content by (dx, dy) and repaints the container.
	 */
	public static void scrollBy(short dx, short dy, Anchor container) {
		container.scrollX = (short) (container.scrollX + dx);
		container.scrollY = (short) (container.scrollY + dy);
		Node.markDirty(container);
	}

	/**
	 * Scrolls the container's content to (x, y); a change repaints the container.
	 */
	public static void scrollTo(short x, short y, Anchor container) {
		if (container.scrollX != x || container.scrollY != y) {
			container.scrollX = x;
			container.scrollY = y;
			Node.markDirty(container);
		}
	}

	/**
	 * Selects item index of the list: the old item loses its highlight and the new one gets it,
	 * the arrows follow (Node.updateSpan) and the list is repainted. With notify (a step the user
	 * made, from Node.moveSelection) the focus moves along when it was on the old item.
	 */
	public static void moveSelection(int index, boolean notify, Anchor list) {
		int old = list.selected;
		list.selected = index;
		list.lastSelected = index;
		Bounds item = list.children[index];
		if (old != index && old >= 0 && old < list.childCount) {
			Bounds previous = list.children[old];
			setActive(false, previous);
			if (notify) {
				Config config = GameScreen.session.config;
				if (config.focusRoot == previous) {
					Node.relink(previous, item, 0);
					config.focusRoot = item;
				}
			}
		}
		setActive(true, item);
		Node.updateSpan(list);
		Node.markDirty(list);
	}

	/**
	 * Shows label as the text of the left soft key (right when rightKey is set).
	 */
	public static void setSoftKeyLabel(boolean rightKey, Bytes label, GameScreen screen) {
		Array item = rightKey ? screen.rightItem : screen.leftItem;
		if (item != null)
			setText(label, item);
	}

	/**
	 * Shows and enables the left soft key (right when rightKey is set), or hides and disables it
	 * when the screen has no command for it (frame 13).
	 */
	public static void setSoftKeyEnabled(boolean rightKey, boolean enabled, GameScreen screen) {
		Anchor pane = rightKey ? screen.rightPane : screen.leftPane;
		pane.enabled = enabled;
		setVisible(enabled, pane);
	}

	/**
	 * Moves widget to the front of owner's drawing list (drawn first, below its siblings),
	 * taking it out of its current parent; a null owner only takes it out. Both areas are
	 * repainted.
	 */
	public static void moveToFront(Anchor owner, Bounds widget) {
		if (widget.parent != null)
			Node.unlinkNode(widget, widget.parent);
		widget.parent = owner;
		if (owner != null) {
			widget.next = owner.head;
			owner.head = widget;
			if (owner.tail == null)
				owner.tail = widget;
			Node.markDirty(widget);
		}
	}

	/**
	 * When content hangs under root, it re-lays out (Bounds.layout) and its whole area is
	 * repainted.
	 */
	public static void layoutRoot(Bounds content, Config root) {
		Bounds top = content;
		while (top.parent != null)
			top = top.parent;
		if (top == root) {
			content.layout();
			Node.markDirty(content);
		}
	}

	/**
	 * Takes a rack tile off the timeline, so it no longer slides while its rack is not shown (the
	 * counterpart of Node.addIfAbsent, which Node.showRackOnTray uses to put it back).
	 */
	public static void removeFromTimeline(Tile tile, Group timeline) {
		timeline.items.removeElement(tile);
	}

	/**
	 * The tile now fills array slot slot of its node: a rack tile (kind 0) slides to that rack
	 * place, x = slot tile widths at its current y (Node.applyTrack; it moves while it is on the
	 * timeline). A move tile on the board keeps its place, which comes from its cell.
	 */
	public static void placeCell(int slot, Tile tile) {
		if (tile.kind == 0)
			Node.applyTrack(Node.pair((short) (slot * tile.width), tile.y), tile);
	}

	/**
	 * Makes (x, y) the tile's target without moving it now; a later tick or resetCell
	 * brings it there.
	 */
	public static void placeCell(short x, short y, Tile tile) {
		tile.target[0] = x;
		tile.target[1] = y;
	}

	/**
	 * Whether the tile is shown: it and every container above it are visible.
	 */
	public static boolean isVisible(Tile tile) {
		for (Bounds node = tile; node != null; node = node.parent) {
			if (!node.visible)
				return false;
		}
		return true;
	}

	/**
	 * True when the two bytes are equal (a list item with flags 0 is a plain text item).
	 */
	public static boolean matchBytes(byte value, byte expected) {
		return value == expected;
	}

	/**
	 * Shows the given frame of the element's image and repaints it.
	 */
	public static void showFrame(int frame, Array element) {
		element.flags = (byte) frame;
		Node.markDirty(element);
	}

	/**
	 * Gives the widget an image: an element keeps it as its buffer; the widget takes the image's
	 * size (when there is one) and is repainted.
	 */
	public static void setImage(Buffer image, Bounds widget) {
		if (widget instanceof Array)
			((Array) widget).buffer = image;
		if (image != null)
			setSize(image.width, image.height, widget);
		else
			Node.markDirty(widget);
	}

	/**
	 * Glyph index of character ch in the char map, or 255 when the map has none:
	 * lookup[1] is the first key, lookup[2] the key count, lookup[3 + k] the glyph of key k (-1 = none).
	 */
	public static int glyphIndex(byte ch, Codec charMap) {
		short[] lookup = charMap.lookup;
		int key = (ch & 0xff) - lookup[1];
		if (key < 0 || key >= lookup[2] || lookup[3 + key] < 0)
			return 255;
		return lookup[3 + key];
	}

	/**
	 * Reads a leaf widget (types 11, 13, 17, 19): x, y, width, height and tag (Bounds.readFrom),
	 * visible (byte), flags (byte), font, text and image sheet (three values, tag 1 = none),
	 * wrapWidth (short) and wrapEnabled (byte). A label with text is wrapped at once.
	 */
	public static void readArray(Reader source, Array label) {
		label.readFrom(source);
		label.visible = Node.readTag(source) != 0;
		label.flags = Node.readTag(source);
		label.font = (Codec) Node.readValue((short) -1, true, false, source);
		label.text = (Bytes) Node.readValue((short) -1, true, false, source);
		label.source = (Buffer) Node.readValue((short) -1, true, false, source);
		label.wrapWidth = Node.readShortFrom(source);
		label.wrapEnabled = Node.readTag(source) != 0;
		if (label.text != null)
			Node.wrapText(label);
	}

	/**
	 * Reads the body of a transform cell (type 22): the six 32-bit matrix entries.
	 */
	public static void readCell(Reader source, Cell cell) {
		for (int i = 0; i < 6; i++)
			cell.fixed[i] = Node.readInt(source.stream);
	}

	/**
	 * Reads a container of kind 1 or 2: x, y, width, height and tag (readFrom), visible (byte),
	 * layout (byte), vertical (byte), the item count (int) and that many widget values, each put
	 * in children and at the end of the drawing list, then the viewport, down arrow and up arrow
	 * (values, tag 1 = none; usually back-references).
	 */
	public static void readActor(Reader source, Anchor anchor) {
		anchor.readFrom(source);
		anchor.visible = Node.readTag(source) != 0;
		anchor.layout = Node.readTag(source);
		anchor.vertical = Node.readTag(source) != 0;
		int count = Node.readInt(source.stream);
		anchor.children = new Bounds[count];
		anchor.childCount = count;
		for (int i = 0; i < count; i++) {
			Bounds item = (Bounds) Node.readValue((short) -1, true, false, source);
			anchor.children[i] = item;
			moveToEnd(item, anchor);
		}
		anchor.viewport = (Anchor) Node.readValue((short) -1, true, false, source);
		anchor.downArrow = (Bounds) Node.readValue((short) -1, true, false, source);
		anchor.upArrow = (Bounds) Node.readValue((short) -1, true, false, source);
	}

	/**
	 * Starts a slide to to that lasts duration milliseconds with the given accelerations: the
	 * starting speeds are chosen so the tile arrives exactly then.
	 */
	public static void animateTo(short[] to, int accX, int accY, int duration, Tile tile) {
		placeCell(to[0], to[1], tile);
		tile.remaining = duration;
		tile.accX = accX;
		tile.accY = accY;
		long time = duration;
		tile.velX = (int) (((to[0] * 1000L - tile.posX) * 1000L - accX / 2 * time * time) / time);
		tile.velY = (int) (((to[1] * 1000L - tile.posY) * 1000L - accY / 2 * time * time) / time);
	}

	/**
	 * Starts tracking target with the speeds Node.applyTrack set: the tile accelerates until it
	 * passes the target, or snaps to it after a second.
	 */
	public static void trackTo(short[] target, Tile tile) {
		placeCell(target[0], target[1], tile);
		tile.remaining = 1000;
	}

	/**
	 * Puts a shown board tile back on its cell of the current screen's board (after a zoom
	 * change): position and target become the cell's screen position.
	 */
	public static void settleTile(Tile tile) {
		GameScreen screen = (GameScreen) GameScreen.session.config.screen;
		short[] point = pointAt(tile.boardX, tile.boardY, true, screen);
		Node.setPosition(point, tile);
		placeCell(point[0], point[1], tile);
	}

	/**
	 * Sizes a board tile to one cell of the view at its current zoom.
	 */
	public static void updateCell(GameScreen view, Tile tile) {
		short[] size = cellSize(view);
		setSize(size[0], size[1], tile);
	}

	/**
	 * Stops the slide: the tile is moved to its target, with no speed, acceleration or time left.
	 */
	public static void resetCell(Tile tile) {
		tile.velX = 0;
		tile.velY = 0;
		tile.accX = 0;
		tile.accY = 0;
		tile.remaining = 0;
		Node.setPosition(Node.pair(tile.target[0], tile.target[1]), tile);
	}

	/**
	 * Whether the animation group is playing: started and not yet at its end.
	 */
	public static boolean isRunning(Group animation) {
		return animation.running && !animation.finished;
	}

	// ---- device statics ----

	/**
	 * Plays a track on the player's channel, as the player's sound and music settings allow.
	 */
	public static void playSound(int track, Cursor sound) {
		Node.playClip(track, false, sound);
	}

	/**
	 * Stops the clip the channel holds. The clip stays in sounds, so the channel can play it again.
	 */
	public static void stopSound(Cursor channel) {
		if (channel.sound != null) {
			int slot = channel.sound.slot;
			if (isSlotUsed(slot)) {
				AudioClip clip = (AudioClip) sounds.elementAt(slot);
				if (clip != null)
					clip.stop();
			}
		}
	}

	/**
	 * Stops the channel's clip, frees its entry in sounds for another clip and leaves the channel
	 * without a sound.
	 */
	public static void releaseItem(Cursor channel) {
		stopSound(channel);
		if (channel.sound != null) {
			int slot = channel.sound.slot;
			if (isSlotUsed(slot))
				sounds.setElementAt(null, slot);
			channel.sound = null;
		}
	}

	/**
	 * Vibrates the phone for ms milliseconds when the player's settings have vibration on.
	 */
	public static void vibrate(int ms, Cursor sound) {
		if (sound.settings.vibrationEnabled)
			Display.getDisplay(app).vibrate(ms);
	}

	/**
	 * Stops any vibration.
	 */
	public static void stopVibration() {
		Display.getDisplay(app).vibrate(0);
	}

	/**
	 * Returns whether slot is an index of sounds; a sound whose clip could not be made has slot -1.
	 */
	public static boolean isSlotUsed(int slot) {
		return slot >= 0 && slot < sounds.size();
	}

	/**
	 * Returns how the more-games command works, from the app's properties: 3 (open the
	 * MoreGames-WAP-URI link in the browser, or the in-game screen if that fails) when the link is
	 * set and Browser-Launch-Enabled is "1", otherwise 1 (the in-game screen).
	 */
	public static int readMoreGamesMode(J2MEApp app) {
		String uri = app.getAppProperty("MoreGames-WAP-URI");
		String launch = app.getAppProperty("Browser-Launch-Enabled");
		if (uri != null && "1".equals(launch))
			return 3;
		return 1;
	}

}

package unnamed;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Games played from the main menu the way the application runs them (J2MEApp's start, then its
 * loop: queued packages loaded, the clock advanced, keys pressed and released), one per part of the game; then
 * the rules they rest on.
 */
public class TurnsTest {
	private Config config;
	private Device device;
	private MicroEmulator emulator;
	private Timer clock = new Timer();

	@Before
	public void setUp() {
		device = DeviceFactory.getDevice();
		// Image.createImage asks the emulator's device; this one decodes PNG data with AWT.
		final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { DeviceDisplay.class }, (p, m, a) -> m.getName().equals("createImage") && a.length == 3
						? new J2SEImmutableImage(Toolkit.getDefaultToolkit().createImage((byte[]) a[0], (Integer) a[1], (Integer) a[2]))
						: null);
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
		// The record stores (settings and saved games), in memory.
		emulator = MIDletBridge.getMicroEmulator();
		final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? records : null));
		GameScreen.painter = new Palette();
		GameScreen.painter.bounds = new short[] { 0, 0, 240, 320 };
		GameScreen.session.tasks.removeAllElements();
		GameScreen.random = new Random(3);
		config = new Config();
		Node.initLevel(config);
		GameScreen.rootConfig = config;
		config.game = new Node(3);
		config.sound = new Cursor(14);
		config.sound.settings = config;
		GameScreen.session.cursor = config.sound;
	}

	@After
	public void tearDown() {
		if (device != null)
			DeviceFactory.setDevice(device);
		MIDletBridge.setMicroEmulator(emulator);
		GameScreen.random = null;
	}

	/** Job 3: a game begins in each player mode with the setup page's goal and level; the racks are dealt. */
	@Test
	public void newGameInEachPlayerMode() {
		for (int mode = 0; mode < 3; mode++) {
			start(mode, 4 - mode, mode);
			Node game = config.game;
			assertEquals(mode, game.playerMode);
			assertEquals(4 - mode, game.bitStep);
			assertEquals(mode, game.level);
			int players = mode == 2 ? 1 : 2;
			if (players == 2) {
				assertEquals(1, game.count); // message 1 names the first player, drawn at random
				key(19);
			}
			until(() -> game.state == 4 && game.subState == 3); // a person places tiles on the board
			assertTrue(game.dirty);
			int tiles = GameScreen.poolSize(game.pool);
			for (int i = 0; i < players; i++) {
				assertEquals(7, GameScreen.countTiles(game.players[i]));
				assertEquals(mode == 0 && i == 1, Node.isComputer(game.players[i]));
				tiles += 7;
			}
			for (int x = 0; x < 15; x++)
				for (int y = 0; y < 15; y++)
					tiles += Node.letterAt(x, y, game.board) != 32 ? 1 : 0;
			assertEquals(100, tiles);
			assertSame(screen().tray, game.players[game.selected].slots[0].parent);
		}
	}

	/**
	 * Job 4: a person's turn by the keys: cursor, a rack tile picked and placed, a blank's letter,
	 * an off-line move refused and taken back, sort, a word across the centre scored and the rack
	 * refilled, an exchange, an unknown word that loses the turn; the records page.
	 */
	@Test
	public void personPlaysATurnByTheKeys() {
		start(2, 0, 0);
		Node game = config.game, board = game.board, player = game.players[0];
		until(() -> game.subState == 3);
		rack(player, "a?tqqqq");
		place('a', 7, 7); // the cursor to (7, 7), left soft key: the rack; right to the tile, left soft key
		place('Z', 8, 8); // the blank: it shows 'a', left steps back to 'z' (runOpcodeAlt), left soft key
		assertEquals(2, Node.tileCount(board));
		key(11, 19); // fire: play it?, yes
		assertEquals(3, player.outcome); // not in one line: refused with message 4 + 3
		assertEquals(7, game.count);
		key(19);
		cursor(8, 8);
		key(19); // the tile under the cursor goes back, a blank again
		key(12); // '*' takes the whole move back
		assertEquals(0, Node.tileCount(board));
		key(10); // '9' sorts the rack: letters in order, blanks last
		assertEquals("aqqqqt?", rack(player));
		place('a', 7, 7);
		place('t', 7, 8);
		key(11, 19);
		assertEquals(7, player.action);
		assertEquals(4, player.score); // (1 + 1) x 2 on the centre's double word
		assertEquals(4, config.bestScores[1 * 3 + 2]); // best word of a one-player game
		assertEquals("AT", Node.toText(config.bestWords[2]));
		until(() -> game.subState == 3);
		assertEquals(4, game.childScores[0]);
		assertEquals(7, GameScreen.countTiles(player));
		assertEquals(100 - 9, GameScreen.poolSize(game.pool));
		key(2, 16, 16, 19); // '1' opens the menu; its third entry: exchange (message 23)
		assertEquals(23, game.count);
		key(19, 15, 19); // yes; up marks the selected tile; left soft key: exchange it? (message 25)
		key(19);
		assertEquals(4, player.action);
		until(() -> game.subState == 3);
		assertEquals(91, GameScreen.poolSize(game.pool)); // one drawn, one returned
		assertEquals(2, game.direction);
		rack(player, "qqqqqqq");
		place('q', 8, 8);
		place('q', 8, 9);
		key(11, 19);
		assertEquals(5, player.outcome); // an unknown word: the turn is lost, the tiles go back
		until(() -> game.subState == 3);
		assertEquals(3, game.direction);
		assertEquals(4, player.score);
		assertEquals("qqqqqqq", rack(player));
		Node.decodeOp(17, config); // the records page: best game, best word and its points, best move
		until(() -> screen().frame != null);
		assertEquals("0 AT 4 4", Node.toText(((Array) GameScreen.entry(0, (Anchor) ((Anchor) screen().content).children[2])).text));
	}

	/**
	 * Job 5: on its turn the computer plays a word of its dictionary within the level's score cap
	 * and piece limit; with no word it exchanges, or passes once the bag holds fewer than seven.
	 */
	@Test
	public void computerPlaysExchangesOrPasses() {
		start(0, 0, 0);
		Node game = config.game, board = game.board, computer = game.players[1];
		key(19);
		computerTurn(game, "retains");
		assertEquals(7, computer.action);
		assertEquals(0, computer.outcome); // its words are in its dictionary
		int points = 0;
		for (int i = 0; i < 8; i++)
			points += board.coords[i];
		assertTrue(points > 0 && points <= computer.bitStep && computer.bitStep >= 12 && computer.bitStep <= 25);
		assertTrue(board.count <= computer.bestChild && computer.bestChild <= 5);
		until(() -> game.selected == 0 && game.subState == 3);
		assertEquals(7, GameScreen.countTiles(computer));
		int bag = GameScreen.poolSize(game.pool);
		computerTurn(game, "qqqqqqq");
		assertEquals(4, computer.action); // exchanged
		until(() -> game.selected == 0 && game.subState == 3);
		assertEquals(bag, GameScreen.poolSize(game.pool));
		for (int i = 0; i < 27; i++)
			game.pool.counts[i] = (byte) (i == 4 ? 3 : 0);
		computerTurn(game, "qqqqqqq");
		assertEquals(8, computer.action); // passed
		until(() -> game.selected == 0 && game.subState == 3);
	}

	/** Job 6: two people on one phone: the rack leaves the tray and message 28 hands the phone over. */
	@Test
	public void twoPeopleHandThePhoneOver() {
		start(1, 0, 0);
		Node game = config.game;
		key(19);
		until(() -> game.subState == 3);
		int first = game.selected;
		pass();
		until(() -> game.subState == 1);
		assertEquals(28, game.count);
		assertEquals(1 - first, game.selected);
		assertNull(game.players[0].slots[0].parent);
		assertNull(game.players[1].slots[0].parent);
		key(19);
		until(() -> game.subState == 3);
		assertSame(screen().tray, game.players[1 - first].slots[0].parent);
	}

	/**
	 * Job 7: a game against the computer at each level runs to its end (eight turns each) while
	 * the person passes: the computer plays its dictionary's words within the level's cap, then
	 * the reason, the winner and the choice of a new game; the new game taken, the main menu, and
	 * the play screen built again for another game.
	 */
	@Test
	public void gameAgainstTheComputerRunsToItsEndAtEachLevel() {
		int[] caps = { 25, 50, 127 };
		for (int level = 0; level < 3; level++) {
			start(0, 3, level);
			Node game = config.game, computer = game.players[1];
			int cap = caps[level];
			key(19);
			until(() -> {
				if (game.subState == 3)
					pass();
				if (computer.action == 7) {
					assertEquals(0, computer.outcome);
					assertTrue(computer.score - game.childScores[1] <= cap);
				}
				return game.subState == 1 && game.state == 9;
			});
			assertEquals(15, game.count); // the turn goal was reached
			assertEquals(16, game.direction);
			key(19);
			assertEquals(18, game.count); // the winner: the computer
			assertEquals(0, game.players[0].score);
			assertTrue(computer.score > 0);
			assertEquals(computer.score, game.childScores[1]);
			key(19);
			assertEquals(14, game.state); // left soft key: a new game, right: the game menu
		}
		Node game = config.game;
		key(19); // the new game, dealt on the same screen; message 1 names who starts
		assertEquals(1, game.count);
		key(19);
		until(() -> game.state == 4);
		assertEquals(100 - 14, GameScreen.poolSize(game.pool));
		key(20); // the game menu; its last entry: the main menu
		choose(3, -1, 0);
		start(2, 0, 0); // the play screen builds again and deals the game
		until(() -> game.state == 4 && game.subState == 3);
		assertEquals(7, GameScreen.countTiles(game.players[0]));
	}

	/** A move is refused when it is off one line, has a gap, is not linked, or misses the centre. */
	@Test
	public void movesOffLineWithGapsOrUnlinkedAreRefused() {
		Node board = readyBoard();
		assertEquals(1, move(board, "at", 1, 1, 1, 2)); // the first word misses the centre
		assertEquals(4, move(board, "a", 7, 7)); // a single tile alone on the board is no word
		lay(board, "tea", 6, 7);
		assertEquals(2, move(board, "at", 1, 1, 1, 2)); // linked to nothing on the board
		assertEquals(3, move(board, "at", 5, 8, 6, 9)); // not in one line
		assertEquals(3, move(board, "at", 6, 8, 6, 10)); // a gap at (6, 9)
		assertEquals(0, move(board, "a", 6, 6)); // "at" down through the t
		assertEquals(6, move(board, "qqqqqqq", 8, 8, 8, 9, 8, 10, 8, 11, 8, 12, 8, 13, 8, 14)); // a person's long unknown word goes
	}

	/**
	 * Scoring: letter bonuses and word bonuses only under new tiles, letters on the board at face
	 * value, cross words, 50 for all seven tiles, blanks 0.
	 */
	@Test
	public void movesScoreBonusesCrossWordsSevenTilesAndBlanks() {
		Node board = readyBoard();
		assertEquals(0, move(board, "example", 7, 7, 8, 7, 9, 7, 10, 7, 11, 7, 12, 7, 13, 7));
		assertEquals((1 + 8 + 1 + 3 + 3 * 2 + 1 + 1) * 2 + 50, points(board)); // centre DW, (11, 7) DL
		lay(board, "example", 7, 7);
		assertEquals(0, move(board, "te", 9, 5, 9, 6));
		assertEquals(3 * 1 + 1 + 1, points(board)); // "tea": t on the triple letter (9, 5)
		assertEquals(0, move(board, "as", 14, 6, 14, 7));
		assertEquals((1 + 1) * 3 + (1 + 8 + 1 + 3 + 3 + 1 + 1 + 1) * 3, points(board)); // "as" and "examples", s on TW
		assertEquals(0, move(board, "aS", 14, 6, 14, 7));
		assertEquals((1 + 0) * 3 + (1 + 8 + 1 + 3 + 3 + 1 + 1 + 0) * 3, points(board)); // the s a blank
	}

	/**
	 * The end of the game: each condition of isGameFinished (goals, six scoreless turns, a rack
	 * played out, a single player's resignation, code flag 4) ends it through changeState 5 and 11,
	 * which count the racks against their owners under the rack-penalty goal, give them to a
	 * player who went out, keep the previous scores and raise a person's best game score.
	 */
	@Test
	public void eachEndConditionEndsTheGame() {
		assertFalse(ends(dealt(0, 0)));
		Node game = dealt(0, 1);
		game.players[1].score = 75;
		game.direction = 1;
		assertFalse(ends(game)); // the score goal waits for the round's end
		game.direction = 2;
		assertTrue(ends(game));
		game = dealt(1, 2);
		game.players[1].score = 150;
		assertTrue(ends(game));
		game = dealt(0, 3);
		game.direction = 15;
		assertFalse(ends(game));
		game.direction = 16;
		assertTrue(ends(game));
		game = dealt(2, 4);
		game.direction = 12; // one player: twelve turns
		assertTrue(ends(game));
		game = dealt(1, 0);
		game.bestChild = 6;
		assertTrue(ends(game));
		game = dealt(2, 0);
		game.players[0].phase = 2; // one player passes: the game ends
		assertTrue(ends(game));
		game = dealt(0, 0);
		config.cheats[4] = true;
		int[] racks = { rackValue(game.players[0]), rackValue(game.players[1]) };
		assertTrue(ends(game));
		assertFalse(config.cheats[4]);
		assertEquals(-racks[0], game.players[0].score);
		assertEquals(-racks[1], game.players[1].score);
		game = dealt(0, 0);
		game.players[0].score = 30;
		game.players[1].score = 40;
		racks[1] = rackValue(game.players[1]);
		for (int i = 0; i < 7; i++)
			game.players[0].slots[i].letter = 32; // player 0 went out
		assertTrue(ends(game));
		assertEquals(30 + racks[1], game.players[0].score);
		assertEquals(40 - racks[1], game.players[1].score);
		assertArrayEquals(new int[] { 30, 40 }, game.childScores);
		assertEquals(30 + racks[1], config.bestScores[0]); // the person's best game against the computer
	}

	// ---- helpers ----

	/** Works the load queue as the application loop does until it is empty. */
	private static void drain() {
		Vector tasks = GameScreen.session.tasks;
		for (int tick = 0; !tasks.isEmpty(); tick++) {
			assertTrue("load queue stuck", tick < 1000);
			Reader task = (Reader) tasks.elementAt(0);
			Node.resolveTask(task);
			tasks.removeElementAt(0);
			if (task.state != 6) {
				task.state = 1;
				tasks.addElement(task);
			}
		}
	}

	/** One tick of the application's loop, a second long. */
	private void tick() {
		drain();
		Node.advanceClock(clock.lastTime + 1000, clock);
		drain();
	}

	/** Game keys (GameScreen.gameKeyFor) pressed and released, each followed by a tick (more while a new screen builds). */
	private void key(int... keys) {
		for (int k : keys) {
			Node.setKeyState((byte) k, false, config);
			Node.setKeyState((byte) k, true, config);
			tick();
			until(() -> screen().frame != null && !screen().pendingReturn);
		}
	}

	private void until(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("the game stalled in state " + config.game.state + "/" + config.game.subState + " on screen " + screen().menuState, i < 500);
			tick();
		}
	}

	private GameScreen screen() {
		return (GameScreen) config.screen;
	}

	/**
	 * From the main menu: Play, the player mode, the goal and level rows of the setup page, Start.
	 * The pages keep their selections from an earlier visit (their packages are loaded once).
	 */
	private void start(int mode, int goal, int level) {
		Node.decodeOp(4, config);
		tick();
		choose(0, -1, 0);
		choose(mode, -1, 0);
		choose(0, 1, goal);
		choose(1, 1, level);
		choose(2, -1, 0);
		until(() -> screen().sceneId == 6 && screen().frame != null);
	}

	/** Up or down to entry of the page's list, then fire, or right until its selector (child 1) shows choice. */
	private void choose(int entry, int selector, int choice) {
		Anchor list = (Anchor) screen().content;
		while (list.selected != entry)
			key(list.selected < entry ? 16 : 15);
		if (selector < 0)
			key(11);
		else
			while (((Anchor) GameScreen.entry(selector, (Anchor) list.children[entry])).selected != choice)
				key(14);
	}

	/** The board cursor moved to (x, y) by the arrow keys. */
	private void cursor(int x, int y) {
		short[] at = config.game.board.bounds;
		assertEquals("the board cursor moves in subState 3 only", 3, config.game.subState);
		while (at[0] != x)
			key(at[0] < x ? 14 : 13);
		while (at[1] != y)
			key(at[1] < y ? 16 : 15);
	}

	/**
	 * The rack tile of letter ('a' to 'z', or 'A' to 'Z' for a blank standing for that letter)
	 * placed at (x, y): the cursor there, the rack, right to the tile, placed; a blank's letter is
	 * stepped to with left from 'a' and confirmed.
	 */
	private void place(char letter, int x, int y) {
		Node player = config.game.players[config.game.selected];
		boolean blank = letter < 'a';
		cursor(x, y);
		key(19);
		for (int i = 0; (player.slots[Node.firstActiveSlot(player)].letter & 0x40) != (blank ? 0x40 : 0)
				|| !blank && player.slots[Node.firstActiveSlot(player)].letter != letter - 'a'; i++) {
			assertTrue("no " + letter + " on the rack " + rack(player) + " in state " + config.game.subState, i < 7);
			key(14);
		}
		key(19);
		if (blank) {
			for (int code = 0; code != letter - 'A'; code = (code + 25) % 26)
				key(13);
			key(19);
		}
	}

	/** The person passes: '1' opens the menu, its fourth entry, then the question answered yes. */
	private void pass() {
		key(2, 16, 16, 16, 19, 19);
	}

	/** Waits for the computer's turn (the person passes meanwhile), gives it the rack and lets it play. */
	private void computerTurn(Node game, String letters) {
		until(() -> {
			if (game.subState == 3)
				pass();
			return game.state == 8 && game.selected == 1 && game.subState == 0;
		});
		rack(game.players[1], letters);
		Node computer = game.players[1];
		until(() -> computer.action == 7 || computer.action == 4 || computer.action == 8);
	}

	/** Sets a rack: 'a' to 'z', '?' a blank. */
	private static void rack(Node player, String letters) {
		for (int i = 0; i < 7; i++) {
			char c = letters.charAt(i);
			player.slots[i].letter = (byte) (c == '?' ? 0x40 | 26 : c - 'a');
		}
	}

	private static String rack(Node player) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			byte letter = player.slots[i].letter;
			text.append(letter == 32 ? '.' : (letter & 0x40) != 0 ? '?' : (char) ('a' + letter));
		}
		return text.toString();
	}

	/** The board of a one-player game whose dictionaries are loaded, and its turn begun. */
	private Node readyBoard() {
		start(2, 0, 0);
		until(() -> config.game.subState == 3);
		return config.game.board;
	}

	/** Letters put on the board from (x, y) along x, as a played word. */
	private static void lay(Node board, String word, int x, int y) {
		for (int i = 0; i < word.length(); i++)
			board.cells[x + i][y] = GameScreen.cellWithLetter((byte) (word.charAt(i) - 'a'), x + i, y, board);
	}

	/** The move of the letters at the cells (x, y, x, y, ...; a capital is a blank), checked. */
	private static int move(Node board, String letters, int... cells) {
		for (int i = 0; i < 7; i++) {
			Tile tile = board.slots[i];
			char c = i < letters.length() ? letters.charAt(i) : ' ';
			tile.letter = (byte) (c == ' ' ? 32 : c < 'a' ? 0x40 | c - 'A' : c - 'a');
			if (c != ' ') {
				tile.boardX = cells[2 * i];
				tile.boardY = cells[2 * i + 1];
			}
		}
		return Node.determineOutcome(board);
	}

	private static int points(Node board) {
		int total = 0;
		for (int i = 0; i < 8; i++)
			total += board.coords[i];
		return total;
	}

	/** A new game (mode 0 against the computer, 1 two people, 2 one player) with the goal, racks dealt, on a turn. */
	private static Node dealt(int mode, int goal) {
		Node game = new Node(3);
		game.playerMode = mode;
		game.bitStep = goal;
		game.level = 0;
		Node.changeState(0, -666, game);
		Node.changeState(1, -666, game);
		for (int i = 0; i < (mode == 2 ? 1 : 2); i++)
			Node.refillRack(game.players[i]);
		Node.changeState(3, -666, game);
		return game;
	}

	/** changeState 5 at the end of a turn: the game ends (state 9) or the next player's turn comes (8). */
	private static boolean ends(Node game) {
		Node.changeState(5, -666, game);
		return game.state == 9;
	}

	private static int rackValue(Node player) {
		int value = 0;
		for (int i = 0; i < 7; i++)
			if (player.slots[i].letter != 32)
				value += GameScreen.letterValue(player.slots[i].letter, player.root.pool);
		return value;
	}
}

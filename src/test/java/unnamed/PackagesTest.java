/*
 * Reads the resource packages built into the jar through the game's own loaders and checks what
 * they hold. setUp replaces the emulator device with a proxy whose display decodes image bytes
 * with AWT, installs a fresh painter, empties the shared load queue and gives Node.initLevel a new
 * root config. Each test then asks for readers, and drain works the queue as the application loop
 * would, until every requested package and its dependencies reach state 6.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEImmutableImage;

/** The resource packages that the build writes into the jar (src/main/packages), read through the game's own code. */
public class PackagesTest {
	private Config config;
	private Device device;

	@Before
	public void setUp() {
		// The real device is kept so that tearDown can put it back for later tests in the same
		// JVM.
		device = DeviceFactory.getDevice();
		// Image.createImage asks the emulator's device; this one decodes PNG data with AWT.
		final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { DeviceDisplay.class }, (p, m, a) -> m.getName().equals("createImage") && a.length == 3
						? new J2SEImmutableImage(Toolkit.getDefaultToolkit().createImage((byte[]) a[0], (Integer) a[1], (Integer) a[2]))
						: null);
		// This proxy answers only getDeviceDisplay and returns null for every other method.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
		GameScreen.painter = new Palette();
		// The session is static, so tasks left by an earlier test would otherwise be worked by
		// this test's drain.
		GameScreen.session.tasks.removeAllElements();
		config = new Config();
		Node.initLevel(config);
	}

	@After
	public void tearDown() {
		if (device != null)
			DeviceFactory.setDevice(device);
	}

	/** Works the load queue as the application loop does until it is empty. */
	private static void drain() {
		Vector tasks = GameScreen.session.tasks;
		// The head task is resolved and then removed. If it has not reached state 6, it is reset
		// to queued and appended at the tail, so a reader waiting on its dependencies gets another
		// turn after them. The cap of 1000 ticks fails the test instead of looping forever.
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

	@Test
	public void screenPackagesLoad() {
		// The id goes 11, 12, 13, 14 and then jumps to 18, running on to 29, so packages 15 to 17
		// are not loaded as screens here.
		for (int id = 11; id <= 29; id = id == 14 ? 18 : id + 1) { // the screens' packages (Node.decodeOp)
			Reader screen = Node.loadReader(id, true, config);
			drain();
			assertEquals("package " + id, 6, screen.state);
			assertEquals("package " + id, 59, screen.valueCount);
			assertTrue(GameScreen.entry(0, screen) instanceof Bounds);
			Anchor frame = (Anchor) GameScreen.entry(1, screen);
			assertTrue(GameScreen.entry(2, frame) instanceof Anchor);
			int[] commands = ((Token) GameScreen.entry(6, screen)).values;
			assertTrue(commands.length >= 2);
			// Only ids 18 to 28 with more than two command values are checked. Here the values
			// after the first two must match entry 2's children one for one.
			if (id >= 18 && id < 29 && commands.length > 2) // a menu: one command per list entry
				assertEquals(commands.length - 2, ((Anchor) GameScreen.entry(2, screen)).childCount);
		}
		assertArrayEquals(new int[] { -1, 16, 4, 8, 10, 9, 12, 16 }, ((Token) GameScreen.entry(6, config.readers[21])).values);
		// Of packages 0 to 29, only 9 may be left unloaded after the screens and their
		// dependencies have loaded.
		for (int id = 0; id < 30; id++)
			assertTrue("package " + id, id == 9 || config.readers[id].state == 6);
		Codec font = (Codec) GameScreen.entry(6, config.readers[17]);
		assertEquals(10, Node.lineHeight(font));
		assertEquals(12, GameScreen.textWidth(new Bytes(new byte[] { 'a', 'b', 0 }), font));
		assertEquals(6, font.glyphs.source.width);
		assertEquals(12, ((Buffer) GameScreen.entry(53, config.readers[29])).image.getHeight());
		assertEquals(999, Integer.parseInt(Node.toText((Bytes) GameScreen.entry(63, config.readers[16]))));
	}

	@Test
	public void newGameGetsSquaresAndTiles() {
		Node game = new Node(3);
		game.level = 1;
		Node.changeState(0, -666, game); // a new game against the computer: initTree runs expand
		int[] squares = new int[5];
		for (int row = 0; row < 15; row++)
			for (int col = 0; col < 15; col++)
				squares[game.board.cells[row][col] >> 7 & 7]++;
		assertArrayEquals(new int[] { 164, 24, 12, 17, 8 }, squares);
		assertEquals(4, game.board.cells[0][0] >> 7);
		assertEquals(3, game.board.cells[7][7] >> 7);
		Node bag = game.pool;
		assertEquals(100, GameScreen.poolSize(bag));
		assertEquals(12, bag.counts[4]);
		assertEquals(2, bag.counts[26]);
		assertEquals(1, GameScreen.letterValue((byte) 0, bag));
		assertEquals(10, GameScreen.letterValue((byte) 16, bag));
		assertEquals(10, GameScreen.letterValue((byte) 25, bag));
		assertEquals(0, GameScreen.letterValue((byte) 0x40, bag));
		Node computer = game.players[1];
		assertEquals(25, computer.playerMode);
		assertEquals(50, computer.direction);
		assertEquals(40, computer.counts[2 * 26]);
	}

	@Test
	public void dictionaryKnowsWords() throws Exception {
		Node game = new Node(3);
		game.playerMode = 2; // one player
		Node.changeState(0, -666, game);
		game.selected = 0;
		Node[] dictionaries = { game.mainDictionary, game.extraDictionary, game.humanDictionary };
		// loadDictionary is private, so it is reached by reflection. It is static, so invoke is
		// given a null receiver.
		Method load = Node.class.getDeclaredMethod("loadDictionary", Reader.class, Node.class);
		load.setAccessible(true);
		for (int id = 0; id < 3; id++)
			load.invoke(null, Node.loadReader(id, false, config), dictionaries[id]);
		assertEquals(0, outcome(game, "cat"));
		assertEquals(0, outcome(game, "qi")); // a word only people may play
		assertEquals(5, outcome(game, "tqc"));
	}

	/** Lays the word across the centre square as the move and checks it (Node.determineOutcome). */
	private static int outcome(Node game, String word) {
		Node board = game.board;
		for (int i = 0; i < 7; i++) {
			Tile tile = board.slots[i];
			// Letter codes count from 'a' as 0, and slots past the word stay empty (32). The tiles
			// run down column 7 from row 7, through the centre square.
			tile.letter = (byte) (i < word.length() ? word.charAt(i) - 'a' : 32);
			tile.boardX = 7;
			tile.boardY = 7 + i;
		}
		return Node.determineOutcome(board);
	}
}

package ca.jamdat.flight;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.Anchor;
import unnamed.Config;
import unnamed.Cursor;
import unnamed.GameScreen;
import unnamed.Node;
import unnamed.Tile;

/**
 * The menu's services from the program's start, one test each: a game left for the main menu
 * or by exit and continued, the options, more games, the codes, help and the tutorial.
 */
public class MenuCommandsTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null)
			phone.exit();
	}

	@Test(timeout = 120000)
	public void gameLeftForTheMenuOrByExitContinuesAndDamagedSaveIsRefused() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.setup(7); // one player
		phone.command(37); // start
		phone.screen(22);
		Node left = phone.app.config.game;
		phone.until("the player's turn", () -> left.state == 4 && left.subState > 1);
		for (int key : new int[] { '1', -2, -2, -6, -6, -1, -6, -6 })
			phone.key(key); // the in-game menu's exchange, yes, one tile marked, exchange it, yes
		phone.until("the next turn", () -> left.direction == 1 && left.state == 4 && left.subState > 1);
		phone.command(18);
		phone.screen(16);
		String game = describe(left);
		phone.command(3); // the main menu: Node.handleCommand saves the game (Node.saveAll)
		phone.screen(4);
		phone.setup(7); // the page reads the saved game of its mode
		chooseContinue();
		phone.screen(22);
		assertEquals(game, describe(phone.app.config.game));

		phone.exit(); // Node.shutdown saves it
		phone.start();
		phone.menu();
		phone.setup(7); // the page reads the saved game of its mode
		chooseContinue();
		phone.screen(22);
		assertEquals(game, describe(phone.app.config.game));

		phone.exit();
		RecordStore store = RecordStore.openRecordStore(Node.toText(Node.codeFor(3)), false);
		int id = store.getNextRecordID() - 1;
		byte[] record = store.getRecord(id);
		record[record.length - 1] ^= 1;
		store.setRecord(id, record, 0, record.length);
		store.closeRecordStore();
		phone.start();
		phone.menu();
		phone.setup(7);
		assertNull(phone.app.config.game.players[0]); // refused by the CRC check
		chooseContinue(); // sends nothing
		Thread.sleep(300);
		assertEquals(20, ((GameScreen) phone.app.config.screen).menuState);
		assertEquals(15, phone.app.config.game.state);
	}

	@Test(timeout = 60000)
	public void optionsApplyAtOnceAndStayAfterRestart() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.command(8);
		phone.screen(15);
		final Device device = DeviceFactory.getDevice();
		final int[] vibrated = { 0 };
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> {
					if (m.getName().equals("vibrate"))
						vibrated[0] = (Integer) a[0];
					return m.invoke(device, a);
				}));
		try {
			phone.command(29); // sound
			phone.command(31); // vibration
		} finally {
			DeviceFactory.setDevice(device);
		}
		assertEquals(250, vibrated[0]);
		Cursor sound = phone.app.config.sound;
		assertEquals(0, sound.loaded);
		Object clip = GameScreen.sounds.elementAt(sound.channel.sound.slot);
		Field playing = clip.getClass().getDeclaredField("playing");
		playing.setAccessible(true);
		assertEquals(Boolean.TRUE, playing.get(clip));

		phone.exit();
		phone.start();
		phone.screen(0);
		Config config = phone.app.config;
		assertTrue(config.soundEnabled && config.vibrationEnabled);
		assertFalse(config.musicEnabled);
	}

	@Test(timeout = 60000)
	public void moreGamesOpensTheLinkOrTheInGamePage() throws Exception {
		final String[] request = { null };
		Message.addListener((level, title, text, e) -> request[0] = text);
		phone = new Phone("--propertiesjad", "src/main/jad/J2MEApp.jad");
		phone.menu();
		phone.command(12);
		phone.until("the link", () -> request[0] != null);
		assertTrue(request[0], request[0].endsWith(" http://localhost/"));
		assertEquals(4, ((GameScreen) phone.app.config.screen).menuState);
		phone.exit();

		phone = new Phone(); // no properties: the in-game page
		phone.menu();
		phone.command(12);
		phone.screen(8);
	}

	@Test(timeout = 120000)
	public void codesFlipTheirFlagsAndTheGameObeys() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.setup(5); // against the computer
		phone.command(37);
		phone.screen(22);
		Config config = phone.app.config;
		Node game = config.game;
		phone.until("who starts", () -> game.subState == 1);
		phone.command(43);
		phone.until("the first turn", () -> game.state == 4);
		code("1111", 0);
		code("7777", 1);
		code("1379", 3); // the computer does not lay a word
		boolean first = game.selected == 0;
		if (first)
			pass();
		phone.until("the computer's turn", () -> game.direction == (first ? 2 : 1) && game.selected == 0 && game.subState > 1);
		assertEquals(0, game.players[1].score);
		for (int i = 0; i < 225; i++)
			assertEquals(32, Node.letterAt(i / 15, i % 15, game.board));

		code("3333", 2); // any word
		synchronized (phone.app) {
			for (int i = 0; i < 7; i++) {
				Tile tile = game.board.slots[i];
				tile.letter = (byte) (i < 3 ? "tqc".charAt(i) - 'a' : 32);
				tile.boardX = 7;
				tile.boardY = 7 + i;
			}
			assertEquals(0, Node.determineOutcome(game.board));
			for (int i = 0; i < 3; i++)
				game.board.slots[i].letter = 32;
		}

		code("9999", 4); // the game ends with the move
		pass();
		phone.until("the end", () -> game.state >= 9);
		assertArrayEquals(new boolean[5], config.cheats);
	}

	@Test(timeout = 60000)
	public void helpPagesAndTutorialOpen() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.command(10);
		phone.screen(7);
		phone.key(-2);
		phone.key(-5); // the second help entry
		assertEquals(1, ((Anchor) phone.screen(10).content).selected);

		phone.command(2);
		phone.screen(7);
		phone.command(2);
		phone.screen(4);
		phone.command(8);
		phone.screen(15);
		phone.command(32); // the tutorial before a game
		phone.command(2);
		phone.screen(4);
		phone.setup(7);
		phone.command(37);
		phone.screen(21);
		phone.key(-6);
		phone.screen(22);
	}

	/** The setup page's last entry, continue. */
	private void chooseContinue() throws InterruptedException {
		for (int i = 0; i < 3; i++)
			phone.key(-2);
		phone.key(-5);
	}

	/** Types the code on the game menu (from the play screen and back) and checks its flag flips. */
	private void code(String digits, int flag) throws InterruptedException {
		phone.command(18);
		phone.screen(16);
		boolean[] cheats = phone.app.config.cheats;
		boolean was = cheats[flag];
		for (int i = 0; i < 4; i++)
			phone.key(digits.charAt(i));
		assertEquals(!was, cheats[flag]);
		phone.command(17);
		phone.screen(22);
	}

	/** Passes the person's turn: the in-game menu ('1'), its last entry, then yes. */
	private void pass() throws InterruptedException {
		Node game = phone.app.config.game;
		phone.until("the person's turn", () -> game.selected == 0 && game.state == 4 && game.subState > 1);
		phone.key('1');
		for (int i = 0; i < 3; i++)
			phone.key(-2);
		phone.command(43);
		phone.command(43);
	}

	/** The state, turn, racks, scores, bag and board of the game. */
	private static String describe(Node game) {
		StringBuffer text = new StringBuffer(game.state + " " + game.selected + " " + game.direction);
		for (int i = 0; i < (game.playerMode == 2 ? 1 : 2); i++) {
			text.append(" " + game.players[i].score + ":");
			for (int j = 0; j < 7; j++)
				text.append((char) game.players[i].slots[j].letter);
		}
		text.append(Arrays.toString(game.pool.counts));
		for (int i = 0; i < 225; i++)
			text.append((char) Node.letterAt(i / 15, i % 15, game.board));
		return text.toString();
	}
}

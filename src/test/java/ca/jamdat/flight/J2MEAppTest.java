package ca.jamdat.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Config;
import unnamed.GameScreen;

/**
 * Starts the MIDlet as the host does (MicroEmulator headless, record stores in memory), waits
 * for its first screen, sends it a key and ends it.
 */
public class J2MEAppTest {
	/** Longest wait for one step, in milliseconds. */
	static final long WAIT = 20000;

	@Test(timeout = 60000)
	public void startsShowsFirstScreenTakesKeyAndExits() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				"--appclassloader", "system", "ca.jamdat.flight.J2MEApp" });
		J2MEApp app = (J2MEApp) MIDletBridge.getCurrentMIDlet();
		assertNotNull(app);

		GameScreen first = waitForScreen(0);
		assertEquals(240, GameScreen.painter.bounds[2]);
		assertEquals(320, GameScreen.painter.bounds[3]);
		assertEquals(0, first.menuState);

		// Any key on the intro page goes on to the next page (its left soft-key command).
		DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
		display.keyPressed(-5);
		display.keyReleased(-5);
		GameScreen next = waitForScreen(1);
		assertEquals(1, GameScreen.rootConfig.depth);
		assertTrue(next != first);

		MIDletBridge.getMIDletAccess(app).destroyApp(true);
		assertTrue(app.exiting);
	}

	/** Waits until the current screen is the built screen of the given opcode. */
	static GameScreen waitForScreen(int opcode) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			Config config = GameScreen.rootConfig;
			if (config != null && config.screen instanceof GameScreen) {
				GameScreen screen = (GameScreen) config.screen;
				if (screen.menuState == opcode && screen.frame != null)
					return screen;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + opcode + " did not open");
	}
}

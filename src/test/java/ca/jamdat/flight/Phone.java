package ca.jamdat.flight;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.Config;
import unnamed.GameScreen;
import unnamed.Node;

/**
 * The MIDlet run as the host runs it (MicroEmulator headless, record stores in memory) and worked
 * as a player works it: keys, the commands the keys send, the screens they open.
 */
class Phone {
	/** Longest wait for one step, in milliseconds. */
	static final long WAIT = 20000;

	J2MEApp app;

	/** Starts the emulator with the MIDlet; the arguments follow its class name (--propertiesjad). */
	Phone(String... more) {
		String[] start = { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
				"ca.jamdat.flight.J2MEApp" };
		String[] args = new String[start.length + more.length];
		System.arraycopy(start, 0, args, 0, start.length);
		System.arraycopy(more, 0, args, start.length, more.length);
		Headless.main(args);
		app = (J2MEApp) MIDletBridge.getCurrentMIDlet();
	}

	/** Exits the MIDlet as the host does (J2MEApp.destroyApp, Node.shutdown). */
	void exit() throws Exception {
		MIDletBridge.getMIDletAccess(app).destroyApp(true);
	}

	/** Starts the MIDlet again in the same emulator, whose record stores stay. */
	void start() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		app = (J2MEApp) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until done holds between two ticks of the loop. */
	void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			synchronized (app) {
				if (done.getAsBoolean())
					return;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError(what);
			Thread.sleep(20);
		}
	}

	/** Waits until the current screen is the built screen of the opcode. */
	GameScreen screen(int opcode) throws InterruptedException {
		until("screen " + opcode, () -> {
			Config config = app.config;
			return config != null && config.screen instanceof GameScreen
					&& ((GameScreen) config.screen).menuState == opcode && ((GameScreen) config.screen).frame != null;
		});
		return (GameScreen) app.config.screen;
	}

	/** Passes the intro pages (fire) and waits for the main menu. */
	void menu() throws InterruptedException {
		for (int opcode = 0; opcode < 4; opcode++) {
			screen(opcode);
			key(-5);
		}
		screen(4);
	}

	/** Sends the command to the current screen as its keys do (Node.applyOp), between two ticks. */
	void command(int command) {
		synchronized (app) {
			Node.applyOp(command, (GameScreen) app.config.screen);
		}
	}

	/** Presses the key, waits until the loop holds it (Config.heldKey), releases it and waits again. */
	void key(int code) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
		byte key = GameScreen.gameKeyFor(code);
		display.keyPressed(code);
		until("key " + code, () -> app.config.heldKey == key);
		display.keyReleased(code);
		until("key " + code, () -> app.config.heldKey == 0);
	}

	/**
	 * From the main menu: play, the player mode (command 5 against the computer, 6 two players, 7
	 * one player), its setup page (opcode 18 + mode).
	 */
	GameScreen setup(int mode) throws InterruptedException {
		command(4);
		screen(5);
		command(mode);
		return screen(13 + mode);
	}
}

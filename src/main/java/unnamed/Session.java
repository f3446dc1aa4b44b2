package unnamed;

import java.util.Vector;

/**
 * The running session: the one root config the scene and the loaders work on, the queue of
 * package readers waiting to load, and the sound manager. The single instance is
 * GameScreen.session.
 */
public class Session {
	/**
	 * The root config: scene root, settings and reader cache. Node.initLevel installs it, and
	 * layout code compares widgets' top ancestor against it.
	 */
	public Config config;

	/**
	 * Readers waiting to load: Node.loadReader appends a deferred reader here, and Node.releaseTask
	 * removes one that is dropped before it finished.
	 */
	public Vector tasks = new Vector();

	/**
	 * The sound manager; Node.currentCursor returns it, or a fresh one while none is set.
	 */
	public Cursor cursor;
}

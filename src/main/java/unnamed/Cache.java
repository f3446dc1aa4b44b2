/*
 * The shared device state, created once by cache(): whether the device plays sound.
 */
package unnamed;

public class Cache {
	/**
	 * playClip starts or resumes a clip only while this is set.
	 */
	public boolean soundOn;

	/**
	 * Creates the device state with sound on.
	 */
	public Cache() {
		soundOn = true;
	}
}

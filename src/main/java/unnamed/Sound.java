/*
 * A sound resource: the clip bytes read by readValue, and the entry of GameScreen.sounds that
 * holds the clip made from them while a channel plays it.
 */
package unnamed;

public class Sound {
	/**
	 * The clip bytes.
	 */
	public byte[] data;
	/**
	 * 1 for a clip of unknown type; any other value is a MIDI clip.
	 */
	public final int format;
	/**
	 * Index of this sound's clip in GameScreen.sounds; -1 while it has none.
	 */
	public int slot;

	/**
	 * Creates a sound of the given format that has no clip yet.
	 */
	public Sound(int format) {
		this.format = format;
		slot = -1;
	}
}

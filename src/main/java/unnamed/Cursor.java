/*
 * The sound player. It keeps a table of tracks and plays them on its channel, which is itself a
 * Cursor holding the sound being played and whether it loops or is paused. playClip picks a track,
 * and setSound swaps the clip that the channel holds.
 */
package unnamed;

public class Cursor {
	/**
	 * The settings whose sound and music flags gate the tracks; its packages hold the sounds.
	 */
	public Config settings;
	/**
	 * The track last asked for, -1 for none.
	 */
	public int requested;
	/**
	 * The track whose sound the channel holds, -1 for none.
	 */
	public int loaded;
	/**
	 * The sounds by track number; null for a track not loaded.
	 */
	public Sound[] tracks;
	/**
	 * The channel the tracks play on; a channel has none.
	 */
	public Cursor channel;
	/**
	 * On a channel: resume the sound where it stopped instead of restarting it.
	 */
	public boolean paused;
	/**
	 * On a channel: the sound loops.
	 */
	public boolean looping;
	/**
	 * On a channel: the sound it holds.
	 */
	public Sound sound;
	/**
	 * The package the tracks were read from, loaded on first use.
	 */
	public Reader reader;
	/**
	 * The channels, released at shutdown; the first is channel.
	 */
	public Cursor[] items;

	/**
	 * Creates a player for trackCount tracks with nothing loaded, and its channel. A trackCount of
	 * 0 makes a channel.
	 */
	public Cursor(int trackCount) {
		tracks = new Sound[trackCount];
		requested = -1;
		loaded = -1;
		if (trackCount > 0) {
			channel = new Cursor(0);
			items = new Cursor[] { channel };
		}
	}
}

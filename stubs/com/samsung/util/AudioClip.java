/*
 * Stand-in for a phone vendor's sound API, which no package registry serves. It keeps the clip's
 * data and its playing state so that the game's sound calls run on the emulator; it makes no sound.
 */
package com.samsung.util;

public class AudioClip {
	private final int type;
	private final byte[] data;
	private boolean playing;
	private int loops;
	private int volume;

	public AudioClip(int type, byte[] data, int offset, int length) {
		this.type = type;
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void play(int loops, int volume) {
		this.loops = loops;
		this.volume = volume;
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void resume() {
		playing = true;
	}
}

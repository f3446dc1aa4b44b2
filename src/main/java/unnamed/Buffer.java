/*
 * An image resource: a decoded picture, or a table of frames cut from another image. readValue
 * builds one per image type and readRecord fills it by its format: 3 decodes image bytes, 4 takes
 * a frame table over a source image, 1 re-colours a source image with a new palette.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Buffer {
	/**
	 * How readRecord fills this buffer: 3 image bytes, 4 frame table, 1 re-coloured source.
	 */
	public final int format;
	/**
	 * Eight shorts per frame or glyph: source x, y, width and height, draw offsets x and y, then
	 * advance width and height.
	 */
	public short[] frames;
	/**
	 * The image that the frames are cut from.
	 */
	public Buffer source;
	/**
	 * The undecoded image bytes, kept only when the resource asks for it, so that another buffer
	 * can re-colour them.
	 */
	public byte[] data;
	/**
	 * Width of the image in pixels.
	 */
	public short width;
	/**
	 * Height of the image in pixels.
	 */
	public short height;
	/**
	 * The decoded image that drawRegion draws.
	 */
	public Image image;

	/**
	 * Creates an empty buffer that readRecord fills by the given format.
	 */
	public Buffer(int format) {
		this.format = format;
	}
}

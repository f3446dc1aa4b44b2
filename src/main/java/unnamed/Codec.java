/*
 * A bitmap font, or the character map that fonts share. readValue builds a character map as type 6
 * (its glyph records in entries, the size of its lookup table and lookup[0]) and a font as type 8
 * (a character map, a glyph sheet and a line spacing). The font's glyph sheet takes the character
 * map's records as its frames, and the first font read on a character map fills the rest of its
 * lookup table.
 */
package unnamed;

public class Codec {
	/**
	 * 1 for a character map, 0 for a font; fixed by the constructor.
	 */
	public final int kind;
	/**
	 * The character map of a font, shared by the fonts read from one type 6 value.
	 */
	public Codec charMap;
	/**
	 * The glyph sheet of a font: its frames hold eight shorts per glyph.
	 */
	public Buffer glyphs;
	/**
	 * The glyph records of a character map, eight shorts per glyph with the character code in the
	 * low byte of the last one.
	 */
	public short[] entries;
	/**
	 * The lookup table of a character map: [0] the line height, [1] the first character code,
	 * [2] the number of codes covered, then from [3] the glyph index per code (-1 for none).
	 */
	public short[] lookup;
	/**
	 * Extra pixels between two lines of a font, added to the line height.
	 */
	public byte lineSpacing;

	/**
	 * Creates an empty character map (kind 1) or font (kind 0) for readValue to fill.
	 */
	public Codec(int kind) {
		this.kind = kind;
	}
}

package unnamed;

/**
 * A leaf widget: a text label (text in font, wrapped into lines by Node.wrapText) or an image
 * element (buffer, drawn from the frame sheet source). The kind comes from the resource type
 * (Node.readValue: 17, 11, 19, 13 give kinds 0 to 3).
 */
public class Array extends Bounds {
	/** Font of the text. */
	public Codec font;
	/** The text, zero-terminated. */
	public Bytes text;
	/** Width the text is wrapped to; 0 = no wrapping (Node.wrapText then leaves the label alone). */
	public short wrapWidth;
	/** With wrapping off the text stays on one line. */
	public boolean wrapEnabled;
	/** Number of lines after wrapping. */
	public short lineCount;
	/** Line i runs from lineStarts[i] to lineStarts[i + 1]. */
	public short[] lineStarts;
	/** Pixel width of each line. */
	public short[] lineWidths;
	/** The width the current lines were made for. */
	public short layoutWidth;
	/** Display variant: the frame shown (GameScreen.showFrame); 0 for a plain text item. */
	public byte flags;
	/** Frame sheet of an image element (swapped between the two board zoom levels). */
	public Buffer source;
	/** The image shown (GameScreen.setImage). */
	public Buffer buffer;

	/**
	 * An empty, visible leaf of the given kind.
	 */
	public Array(int kind) {
		this.kind = kind;
	}
}

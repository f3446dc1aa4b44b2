package unnamed;

/**
 * A zero-terminated byte string: the text is the bytes before the first 0.
 */
public class Bytes {
	/** The text, ending with a 0 byte. */
	public byte[] bytes;

	/** Creates an empty string. */
	public Bytes() {
		bytes = new byte[1];
	}

	/** Wraps a zero-terminated array, without copying it. */
	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Creates the decimal text of a number, with a leading '-' when it is negative. */
	public Bytes(int number) {
		byte[] digits = new byte[16];
		int first = Node.formatInt(digits, number);
		// formatInt ends the digits with the 0 at index 15, which is copied too.
		bytes = new byte[16 - first];
		System.arraycopy(digits, first, bytes, 0, 16 - first);
	}

	/** Creates a copy of length bytes of text from index start. */
	public Bytes(Bytes text, int start, int length) {
		bytes = new byte[length + 1];
		System.arraycopy(text.bytes, start, bytes, 0, length);
	}

	/** Creates a copy of the text of another string. */
	public Bytes(Bytes text) {
		this(text, 0, Node.textLength(text.bytes));
	}

	/** Appends the text of other to this string and returns this string. */
	public Bytes append(Bytes other) {
		return appendRaw(other.bytes);
	}

	/** Appends a zero-terminated array to this string and returns this string. */
	public Bytes appendRaw(byte[] tail) {
		int length = Node.textLength(bytes);
		int extra = Node.textLength(tail);
		byte[] joined = new byte[length + extra + 1];
		System.arraycopy(bytes, 0, joined, 0, length);
		System.arraycopy(tail, 0, joined, length, extra);
		bytes = joined;
		return this;
	}

	/**
	 * Stores a byte at an index, growing the array (with zeros) so that the index and a
	 * terminator after it fit.
	 */
	public void set(int index, int value) {
		if (index + 1 >= bytes.length) {
			byte[] grown = new byte[index + 2];
			System.arraycopy(bytes, 0, grown, 0, bytes.length);
			bytes = grown;
		}
		bytes[index] = (byte) value;
	}
}

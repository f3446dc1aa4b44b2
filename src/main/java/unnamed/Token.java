package unnamed;

/**
 * An int-array resource (package value type 1): a count followed by that many big-endian
 * 32-bit values.
 */
public class Token {
	/** The number of values. */
	public int length;
	/** The values, read in stream order. */
	public int[] values;

	/** Creates an empty token; readValue fills length and values. */
	public Token() {
	}
}

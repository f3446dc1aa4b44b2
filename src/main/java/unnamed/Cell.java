package unnamed;

/**
 * A transform item of an animation (resource type 22): a 2x3 affine matrix in 16.16 fixed point
 * (fixed[0..3] the linear part, fixed[4] and fixed[5] the translation, set by Node.setOrigin),
 * and, for a non-zero variant, a table of short values (type 23) read after it.
 */
public class Cell extends Widget {
	/** Non-zero when a values table follows the cell in the stream. */
	public int variant;
	/** The table read after the cell (type 23), or null. */
	public short[] values;
	/** The matrix, 16.16 fixed point: a, b, c, d, tx, ty. */
	public int[] fixed;

	/**
	 * The identity transform of the given variant.
	 */
	public Cell(int variant) {
		this.variant = variant;
		fixed = new int[6];
		fixed[0] = 1 << 16;
		fixed[3] = 1 << 16;
	}
}

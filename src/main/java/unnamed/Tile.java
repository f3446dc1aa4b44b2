package unnamed;

/**
 * A letter tile, on a rack or in the move being built on the board. It shows letter (32 = empty,
 * bit 0x40 = a blank; the low six bits pick the letter, 26 the blank face) and slides: its
 * position is kept in thousandths of a pixel (posX, posY) and moved toward target by
 * Node.advanceSlide on every timeline tick while the tile is bound to the config's timeline.
 * Speeds are in millionths of a pixel per millisecond and accelerations per millisecond squared.
 */
public class Tile extends Anchor {
	/** Letter code, 32 when the slot is empty. */
	public byte letter;
	/** First board index (column) of a move tile. */
	public int boardX;
	/** Second board index (row). */
	public int boardY;
	/** Chosen for an exchange. */
	public boolean marked;
	/** Put on the tray after the other tiles (Node.showRackOnTray). */
	public boolean pinned;
	/** Current position, in thousandths of a pixel. */
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int accX;
	public int accY;
	/** Milliseconds left before the slide snaps to its target. */
	public int remaining;
	/** Where the tile rests or slides to, in its parent's coordinates. */
	public short[] target;

	/**
	 * An empty tile, 24 pixels square, resting at (0, 0). Kind 2 is a move tile on the board
	 * (Node's board node), kind 0 a rack tile.
	 */
	public Tile(int kind) {
		super(kind);
		letter = 32;
		width = 24;
		height = 24;
		target = new short[2];
	}

	/**
	 * A rack tile (kind 0, from Node.initSlots) holding letter in rack slot slot: tiles rest side
	 * by side, slot i at x = 24 * i.
	 */
	public Tile(byte letter, int slot, int kind) {
		this(kind);
		this.letter = letter;
		x = (short) (slot * width);
		posX = x * 1000;
		target[0] = x;
	}

	/**
	 * Advances the slide by delta milliseconds (Node.advanceSlide; a delta of 0 counts as 500).
	 */
	public void update(int time, int delta) {
		Node.advanceSlide(time, delta, this);
	}
}

package unnamed;

/**
 * A displayable widget: a rectangle at (x, y) in its parent's content coordinates (the parent's
 * scrollX and scrollY are subtracted on screen), linked into the parent's drawing list through
 * next. Events reach it through Node.notifyChain, which tries dispatch, then dispatchFallback,
 * then the parent.
 */
public class Bounds extends Widget {
	/** Left edge, relative to the parent's content. */
	public short x;
	/** Top edge, relative to the parent's content. */
	public short y;
	public short width;
	public short height;
	/** The container whose drawing list holds this widget; null for a root or a detached widget. */
	public Anchor parent;
	/** The next sibling in the parent's drawing list (drawn after this one, so above it). */
	public Bounds next;
	/** Drawn only when set, and only when every ancestor is visible too. */
	public boolean visible;
	/** Tag bit 0 of the stream; a list skips disabled items, and an enabled list centres items that fit. */
	public boolean enabled;
	/** Highlight state: the selected rack tile, the selected list item, an arrow that can scroll. */
	public boolean active;
	/** Set while the widget lies on the focus path (event -128 with 1), cleared when it leaves it. */
	public boolean flag;
	/** The variant of the widget, given by its resource type (see Node.readValue). */
	public int kind;

	/**
	 * Starts visible, at (0, 0) with no size and no parent.
	 */
	public Bounds() {
		visible = true;
	}

	/**
	 * Handles the focus event -128 (param 1 = the widget joins the focus path, 0 = it leaves it):
	 * sets flag and repaints. Any other event is left to dispatchFallback and the parents.
	 */
	public boolean dispatch(Bounds sender, int event, int param) {
		if (event == -128) {
			flag = param != 0;
			Node.markDirty(this);
			return true;
		}
		return false;
	}

	/**
	 * Default reaction once dispatch has declined the event: the lock event -125 (a pressed or
	 * released button, posted by Node.setLocked) repaints the widget in its new state. Other
	 * events go on to the parent.
	 */
	public boolean dispatchFallback(Bounds sender, int event, int param) {
		if (event == -125) {
			Node.markDirty(this);
			return true;
		}
		return false;
	}

	/**
	 * Called after the position or size changed (Node.moveTo, GameScreen.setSize and setRect): a
	 * list that holds this widget in a viewport re-arranges its items and scroll arrows.
	 */
	public void layout() {
		Anchor list = parent;
		if (list != null && list.viewport != null)
			Node.arrangeItems(list);
	}

	/**
	 * Reads x, y, width, height and the tag byte (bit 0 = enabled).
	 */
	public void readFrom(Reader source) {
		Node.readBoundsInto(source, this);
	}
}

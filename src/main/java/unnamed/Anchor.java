package unnamed;

/**
 * A container widget. Its drawing list runs from head through Bounds.next to tail (head drawn
 * first, tail on top); every member has this anchor as parent. Separately, children[0 ..
 * childCount) are its indexed items (a list's entries, as read from the resource), used for
 * selection and scrolling. The kind comes from the resource type (Node.readValue, Node.readLayer):
 * 0 a holder with one child and a span minX..maxX, 1 a selector list (shows children[selected],
 * keys step the selection), 2 a plain container, 3 a box with no content.
 */
public class Anchor extends Bounds {
	/** First widget of the drawing list. */
	public Bounds head;
	/** Last widget of the drawing list. */
	public Bounds tail;
	/** Indexed items; only the first childCount entries are used. */
	public Bounds[] children;
	public int childCount;
	/** Index of the selected item. */
	public int selected;
	/** The selection last set through GameScreen.moveSelection. */
	public int lastSelected;
	/** 2 = scrolling list: the keys scroll the viewport instead of stepping the selection. */
	public int layout;
	/** The container whose scroll shows the items (the list itself or an inner window). */
	public Anchor viewport;
	/** Horizontal scroll of the content: members are drawn scrollX to the left. */
	public short scrollX;
	/** Vertical scroll of the content: members are drawn scrollY higher. */
	public short scrollY;
	/** Shown while there is more to scroll to; kept up to date by the Node scroll helpers. */
	public Bounds downArrow;
	public Bounds upArrow;
	/** Kind 0: the widget this holder carries. */
	public Bounds child;
	/** Kind 0: the span read after the flags. */
	public short minX;
	public short maxX;
	/** Stepping past either end wraps around (and both arrows stay active). */
	public boolean wrap;
	/** Stepping jumps over items that are not enabled. */
	public boolean skipDisabled;
	/** The items run top to bottom (up and down keys) rather than left to right. */
	public boolean vertical;
	/** Pressed state of a button; Node.setLocked changes it and posts event -125. */
	public boolean locked;

	/**
	 * A plain container (kind 2), as screens and the root use.
	 */
	public Anchor() {
		this(2);
	}

	/**
	 * A container of the given kind, empty and unselected.
	 */
	public Anchor(int kind) {
		this.kind = kind;
	}

	/**
	 * After a move or resize the parent list is told (Bounds.layout), and a list with a viewport
	 * re-arranges its own items and arrows.
	 */
	public void layout() {
		super.layout();
		if (viewport != null)
			Node.arrangeItems(this);
	}

	/**
	 * A selector list (kind 1) or a scrolling list (layout 2) steps on the fired key (event -120):
	 * up and down for a vertical list, left and right otherwise (key codes 15, 16, 13, 14). Other
	 * events get the Bounds default.
	 */
	public boolean dispatchFallback(Bounds sender, int event, int param) {
		if (event == -120 && (kind == 1 || layout == 2)) {
			int step = 0;
			if (vertical) {
				if (param == 15)
					step = -1;
				else if (param == 16)
					step = 1;
			} else {
				if (param == 13)
					step = -1;
				else if (param == 14)
					step = 1;
			}
			if (step != 0 && childCount > 0) {
				Node.moveSelection(step, true, this);
				return true;
			}
		}
		return super.dispatchFallback(sender, event, param);
	}
}

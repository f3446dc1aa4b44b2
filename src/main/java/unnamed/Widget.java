package unnamed;

/**
 * Base of everything a timeline Group can hold: the game Node, the widgets (Bounds and its
 * subclasses), nested Groups and transform Cells. A Group calls update on each of its items once
 * per clock tick.
 */
public class Widget {

	/**
	 * Advances this item by delta milliseconds; time is the owning group's frame. A plain widget
	 * has no motion of its own, so nothing changes here: Tile (slide), Group (its items), and Node
	 * in mode 6 (the computer's search) override it.
	 */
	public void update(int time, int delta) {
	}
}

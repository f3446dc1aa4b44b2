package unnamed;

import java.util.Vector;

/**
 * A timeline: a list of Widgets that get update(frame, delta) on every tick, and a frame counter
 * that runs from 0 to duration while running is set. The config's root timeline (Node.initLevel)
 * never runs its own frame, it only ticks its items (the board and rack tiles bound with
 * Node.addIfAbsent); animation groups read from a resource (type 21) run once and stop.
 */
public class Group extends Widget {
	/** The Widgets ticked by advance. */
	public Vector items;
	/** Elapsed milliseconds of the current run. */
	public int frame;
	/** The frame advances only while set; a run that reaches duration clears it. */
	public boolean running;
	/** Length of a run, in milliseconds. */
	public int duration;
	/** Set when the last advance reached duration. */
	public boolean finished;

	/**
	 * An empty, stopped timeline.
	 */
	public Group() {
		items = new Vector();
	}

	/**
	 * One clock tick of delta milliseconds (time is the clock reading; the group keeps its own
	 * frame): a running group moves its frame on and stops when it reaches duration; then every
	 * item is updated with that frame.
	 */
	public void advance(int time, int delta) {
		if (running) {
			frame += delta;
			finished = frame >= duration;
			if (finished) {
				frame = duration;
				running = false;
			}
		}
		for (int i = 0; i < items.size(); i++)
			((Widget) items.elementAt(i)).update(frame, delta);
	}

	/**
	 * A group nested in another group advances with it.
	 */
	public void update(int time, int delta) {
		advance(time, delta);
	}
}

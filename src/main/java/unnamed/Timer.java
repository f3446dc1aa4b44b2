/*
 * The clock of the main loop: advanceClock measures each tick from the time it keeps.
 */
package unnamed;

public class Timer {
	/**
	 * The time of the previous tick, in milliseconds.
	 */
	public long lastTime;
}

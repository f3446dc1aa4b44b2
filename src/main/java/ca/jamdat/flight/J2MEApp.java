/*
 * The MIDlet of the game. Node.notifyApp reads its flags to decide which events reach the event
 * queue, and Node.shutdown marks it as exiting, opens its link and destroys it.
 */
package ca.jamdat.flight;

import javax.microedition.midlet.MIDlet;

public abstract class J2MEApp extends MIDlet {
	/**
	 * The link that shutdown opens through platformRequest when c is set.
	 */
	public String a;
	/**
	 * Set when shutdown is to open the link a before the app is destroyed.
	 */
	public boolean c;
	/**
	 * Set by shutdown: the app is exiting.
	 */
	public boolean d;
	/**
	 * Set by an event of type 4; from then on notifyApp drops every event.
	 */
	public boolean h;
	/**
	 * While set, notifyApp drops the events of types 0 and 1.
	 */
	public boolean j;
	/**
	 * Set by an event of type 2; from then on notifyApp drops every event but type 4.
	 */
	public boolean k;
	/**
	 * The lock that guards o.
	 */
	public Object l = new Object();
	/**
	 * Kept by notifyApp: a pending type 1 event drops, and sets it to 1, when it is not 0 as g_2
	 * is cleared.
	 */
	public int m;
	/**
	 * The state that notifyApp filters by: type 0 events drop from 5 on, types 0 and 1 at 6; an
	 * event of type 2 sets it to 0.
	 */
	public int o;
	/**
	 * Cleared by the next event of type 0 or 1, which then checks m.
	 */
	public boolean g_2;
}

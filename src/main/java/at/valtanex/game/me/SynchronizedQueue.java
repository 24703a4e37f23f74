package at.valtanex.game.me;

import java.util.Vector;

/**
 * First in, first out queue that several threads share: the network threads add events while
 * the game's thread removes them.
 */
public class SynchronizedQueue {

	private Vector elements = new Vector();

	/**
	 * appends the given object at the end of the queue
	 * 
	 * @param o
	 */
	public synchronized void add(Object o) {
		elements.addElement(o);
	}

	/**
	 * takes the oldest object out of the queue
	 * 
	 * @return the oldest object, or null if the queue is empty
	 */
	public synchronized Object remove() {
		if (elements.isEmpty()) {
			return null;
		}
		// Taking index 0 keeps first in, first out; reading and removing under one lock means two
		// takers never get the same object.
		Object o = elements.elementAt(0);
		elements.removeElementAt(0);
		return o;
	}

	/**
	 * @return true if the queue holds no object
	 */
	public synchronized boolean isEmpty() {
		return elements.isEmpty();
	}
}

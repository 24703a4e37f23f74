package at.valtanex.game.me;

import java.util.Vector;

/**
 * Decodes incoming lines, queues them globally and wakes registered listeners.
 */
public class EventGenerator {

	private Vector observer;

	public EventGenerator() {
		observer = new Vector();
	}

	/**
	 * @param who
	 */
	public void register(EventListener who) {
		observer.addElement(who);
	}

	/**
	 * @param who
	 */
	public void unregister(EventListener who) {
		observer.removeElement(who);
	}

	/**
	 * called by the network monitor. the observers are then notified that data
	 * is ready for further processing.
	 * 
	 * @param data
	 */
	public void write(String data) {
		Logger.log("nw-incoming: " + data);

		// Invalid lines are dropped without waking anyone.
		Event e = Event.decode(data);

		if (e == null) {
			Logger.log("invalid event. skipped");
		} else {
			// The event is queued before listeners are woken, so a woken listener finds it in the
			// queue.
			Event.getEventQueue().add(e);

			// notify listeners; a listener unregisters from its own thread
			synchronized (observer) {
				for (int i = 0; i < observer.size(); i++) {
					Logger.log("notify listener: " + i);
					((EventListener) observer.elementAt(i)).wakeUp();
				}
			}
		}
	}
}

package at.valtanex.game.me;

/**
 * Callback only. Data is fetched from Event.getEventQueue(), not passed in.
 */
public interface EventListener {

	/**
	 * called whenever new data is retrieved from the network layer
	 */
	public void wakeUp();

}

package at.valtanex.game.me;

import java.util.Vector;

/** A connected network manager that keeps what the logic sends, for the logic's rules. */
class Recorder implements ClientNetworkManager {

	/**
	 * Every sent message, oldest first.
	 */
	final Vector sent = new Vector();

	String last() {
		return (String) sent.lastElement();
	}

	public void send(String msg) {
		sent.addElement(msg);
	}

	/**
	 * Always connected, so the logic sends every message here.
	 */
	public boolean isConnected() {
		return true;
	}

	public void disconnect() {
	}

	public String receive() {
		return null;
	}

	public void setEventListener(EventGenerator events) {
	}

	public boolean connect(int connectionId) {
		return true;
	}

	public boolean hasPreviousConnection() {
		return true;
	}

	public boolean reconnect() {
		return true;
	}

	public String[] discover() {
		return null;
	}

	public String[] discover(boolean noCache) {
		return null;
	}

	public void startReceival() {
	}

	/** a game on the first map, prepared as the host or a client that sends to this recorder */
	Game prepare(boolean host) {
		Game game = new Game();
		game.setMap(GameMap.getMaps()[0]);
		game.setHost(host);
		game.setNetworkManager(this);
		game.prepare();
		// Each prepared game gets a bomb table of its own.
		game.setBombs(new java.util.Hashtable());
		return game;
	}

	static void handle(Logic logic, String event) {
		Event e = Event.decode(event);
		// Handed straight to the logic, not through the event queue.
		logic.handle(e, e.getID(), e.getData());
	}
}

package at.valtanex.game.me;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * Holds shared game state and drives the preparing, running, finished and terminated states. Each
 * state change also sets up or tears down threads.
 */
public class Game {

	/**
	 * STATEs
	 * 
	 * 1 = preparing 2 = running 3 = finished 4 = terminated
	 */

	// game is being set up before it is started
	private static final byte STATE_PREPARING = 1;

	// game has been started but has not finished
	private static final byte STATE_RUNNING = 2;

	// game has finished and may be reloaded or output
	private static final byte STATE_FINISHED = 3;

	// game has been terminated by an external thread
	private static final byte STATE_TERMINATED = 4;

	// the canvas will run the top loop
	private ValtaNexCanvas canvas;

	// the logic wich deals with all game logic on top of the canvas
	private Logic logic;

	// network abstraction between server and all clients
	private NetworkManager networkManager;

	// notifies this pre-ingame thread on new event if available
	private EventGenerator eventGenerator;

	/**
	 * This is the same static queue that EventGenerator fills.
	 */
	private SynchronizedQueue eventQueue = Event.getEventQueue();

	private GameMap map;

	private Hashtable items;

	// the active player of this device
	private Player player;

	private Player winner;

	// all players wich are involved in a game (active/dead)
	private Hashtable players;

	private Hashtable bombs;

	// read by the listener thread without a lock
	private volatile byte state;

	private boolean isHost;

	private EventListener inGameListener;

	/**
	 * sets the game to a flag and acts dircectly on the game's state.
	 * 
	 * @param mode
	 */
	private final void setState(byte mode) {
		// The state is assigned before its side effects run, so the new listener thread sees
		// PREPARING when it starts.
		state = mode;
		switch (state) {
		case STATE_PREPARING: {
			// A new game drops what an earlier game left in the shared queue, such as the
			// disconnect a client reports after its player left a running round.
			if (players == null) {
				while (eventQueue.remove() != null) {
				}
			}
			// A fresh generator replaces the network listener on every prepare. GameListener
			// registers with it inside its constructor, so it must exist first.
			eventGenerator = new EventGenerator();
			networkManager.setEventListener(eventGenerator);
			new Thread(new GameListener()).start();

			// Players from an earlier round are kept and revitalized instead of being recreated.
			if (players != null) {

				// keep already joint players; revitalize them.
				for (Enumeration playerKeys = players.keys(); playerKeys
						.hasMoreElements();) {

					Integer key = (Integer) playerKeys.nextElement();
					Player p = (Player) players.get(key);

					p.revitalize();

				}
				Logger.log("revitalize complete");
			} else {
				players = new Hashtable();

				// if server
				if (isHost) {
					// if this is the initial state.. create the first player
					// right away
					player = new Player(1);
					players.put(IntegerCache.valueOf(1), player);
				}
			}

			// instantiate the appropriate logic
			if (isHost) {
				// A new logic object is created on every prepare, so logic state from a previous
				// round does not carry over.
				logic = new ServerLogic(this);
			} else {
				logic = new ClientLogic(this);
			}

			// reads the map
			try {

				map.readMap();

			} catch (IOException e) {
				Logger.log("could not read map: " + map.getTitle());
			}
			break;
		}

		case STATE_RUNNING: {
			// instantiate all crucial in-game components and enter each games
			// loop
			canvas = new ValtaNexCanvas(this);
			// Bombs and items are recreated before logic.startGame runs, so the logic starts with
			// empty tables.
			bombs = new Hashtable();
			items = new Hashtable();

			// notify the logic about starting the game
			logic.startGame();

			new Thread(canvas).start();

			notifyListener();

			break;
		}
		// FINISHED falls through so that both ending states stop the canvas loop and notify the
		// listener.
		case STATE_FINISHED:
		case STATE_TERMINATED: {
			// The canvas is null if the game ended before it ever ran.
			if (canvas != null) {
				canvas.setRunning(false);
			}

			notifyListener();
			break;
		}
		default: {
			break;
		}
		}
	}

	private void notifyListener() {
		if (inGameListener == null) {
			Logger.log("no-one is interested");
		} else {
			Logger.log("control back to midlet");
			inGameListener.wakeUp();
		}
	}

	/**
	 * returns the variable
	 * 
	 * @return
	 */
	public final Hashtable getBombs() {
		return bombs;
	}

	/**
	 * sets the variable
	 * 
	 * @param bombs
	 */
	public final void setBombs(Hashtable bombs) {
		this.bombs = bombs;
	}

	/**
	 * returns the variables
	 * 
	 * @return
	 */
	public final GameMap getMap() {
		return map;
	}

	/**
	 * sets the variable
	 * 
	 * @param map
	 */
	public final void setMap(GameMap map) {
		this.map = map;
	}

	/**
	 * return the variable
	 * 
	 * @return
	 */
	public final NetworkManager getNetworkManager() {
		return networkManager;
	}

	/**
	 * sets the variable
	 * 
	 * @param networkManager
	 */
	public final void setNetworkManager(NetworkManager networkManager) {
		this.networkManager = networkManager;
	}

	/**
	 * returns the variable
	 * 
	 * @return
	 */
	public final Player getPlayer() {
		return player;
	}

	/**
	 * sets the variables
	 * 
	 * @param me
	 */
	public final void setPlayer(Player me) {
		player = me;
	}

	/**
	 * returns the variable
	 * 
	 * @return
	 */
	public final Hashtable getPlayers() {
		return players;
	}

	/**
	 * returns the canvas
	 * 
	 * @return
	 */
	public final Displayable getCanvas() {
		return canvas;
	}

	/**
	 * returns the variable
	 * 
	 * @return
	 */
	public final Logic getLogic() {
		return logic;
	}

	/**
	 * returns the winner of this game
	 * 
	 * @return
	 */
	public final Player getWinner() {
		return winner;
	}

	public Hashtable getItems() {
		return items;
	}

	/**
	 * sets whether this device hosts the game (server) or joins it (client)
	 * 
	 * @param isHost
	 */
	public final void setHost(boolean isHost) {
		Logger.log("##################################");
		Logger.log(isHost ? "[[HOST]]" : "[[CLIENT]]");
		Logger.log("##################################");
		this.isHost = isHost;
	}

	/**
	 * connects a client to a new server network
	 * 
	 * @return true if logged in
	 */
	public final boolean connect(int id) {

		// Only valid after prepare() on a client, because logic must already be a ClientLogic.
		if (isHost) {
			throw new RuntimeException("cannot connect as a server");
		}

		((ClientLogic) logic).connect(id);

		// The result of connect() is ignored. Only the login flag decides the return value.
		Logger.log("logged in: " + ((ClientLogic) logic).isLoggedIn());

		return ((ClientLogic) logic).isLoggedIn();
	}

	/**
	 * listens on this device for new connections
	 */
	public final void listen() {

		if (!isHost) {
			throw new RuntimeException("cannot listen as a client");
		}

		try {
			((ServerNetworkManager) networkManager).listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * discovers all games with the game id
	 * 
	 * @param noCache
	 *            clears the list of formerly discovered devices.
	 * 
	 * @return the list of discovered services
	 */
	public final String[] discover(boolean noCache) {

		if (isHost) {
			throw new RuntimeException("cannot discover as a server");
		}

		String[] ret = null;

		// Returns null when discovery throws an exception.
		try {
			ret = ((ClientNetworkManager) networkManager).discover(noCache);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * starts the game in the lobby and switch management to the canvas.
	 */
	public final void start() {
		setState(STATE_RUNNING);
	}

	/**
	 * sets up the game's fundamental components like map and logic.
	 */
	public final void prepare() {
		setState(STATE_PREPARING);
	}

	/**
	 * disconnect all connections to all devices
	 */
	public final synchronized void disconnect() {
		networkManager.disconnect();
	}

	/**
	 * the game object is being prepared; it has not yet been started.
	 * 
	 * @return true if prepared
	 */
	public final synchronized boolean isPrepared() {
		// The state getters are synchronized, but setState is not.
		if (state == STATE_PREPARING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * the game engine is running
	 * 
	 * @return true if running
	 */
	public final synchronized boolean isStarted() {
		if (state == STATE_RUNNING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * the game has finished
	 * 
	 * @return true if finished
	 */
	public final synchronized boolean isFinished() {
		if (state == STATE_FINISHED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * game has been terminated by external thread
	 * 
	 * @return true if terminated
	 */
	public final synchronized boolean isTerminated() {
		if (state == STATE_TERMINATED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * finish the game and indicate a winner if any
	 */
	public final void finish(Player p) {
		// Finishing is not refused when the game is not running. The winner and state are set
		// anyway.
		if (!isStarted()) {
			Logger.log("game not running. cannot finish");
		}
		winner = p;
		setState(STATE_FINISHED);
	}

	/**
	 * register an event listener that is informed about changes of the game
	 * state
	 * 
	 * @param listener
	 */
	public void register(EventListener listener) {
		Logger.log("ingame-listener registered");
		inGameListener = listener;
	}

	/**
	 * stops the game
	 */
	public void stop() {
		setState(STATE_TERMINATED);
	}

	/**
	 * Listener used to dispatch all events retrieved from the network layer in
	 * the context of this leased thread.
	 */
	private class GameListener implements Runnable, EventListener {

		public GameListener() {
			eventGenerator.register(this);
		}

		/**
		 * starts the members thread waiting for new data
		 */
		public void run() {
			Logger.log("game: pre-game event listener running");

			// Runs only during preparation. Once setState moves on, the thread unregisters and
			// ends.
			while (state == Game.STATE_PREPARING) {
				delegateEvents();
			}

			Logger.log("game: pre-game event listener terminated");

			// unregister itself
			eventGenerator.unregister(this);

		}

		private final synchronized void delegateEvents() {
			// Waits on this listener's monitor, and every wake runs a batch of event handling.
			// wakeUp() takes the same monitor. Events queued while a batch ran are handled
			// without waiting.
			do {
				try {
					if (eventQueue.isEmpty()) {
						wait();
					}
					Logger.log("game: new pre-game event");

					logic.handleEvents();
					
					// Assumes the in-game listener is registered. If it is missing, the
					// NullPointerException is caught below.
					inGameListener.wakeUp();
					

				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} while (eventQueue.isEmpty() && !isStarted());
		}

		/**
		 * called from the event generator when new events are queued
		 */
		public final synchronized void wakeUp() {
			// notifyAll wakes the thread waiting in delegateEvents. It works because both methods
			// synchronize on this listener.
			notifyAll();
		}
	}

}

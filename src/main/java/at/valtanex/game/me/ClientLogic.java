package at.valtanex.game.me;

import java.io.IOException;

/**
 * client network logic
 * 
 * the client cannot create game elements except for:
 * - sounds
 * - fx
 */
public class ClientLogic extends Logic {

	/**
	 * Timeout in milliseconds, 20 000 ms.
	 */
	public static final int LOGIN_TIMEOUT = 20000; // 20 seconds

	/**
	 * Timestamp sent with the join request. A join event carrying the same value is this device's
	 * own login. Zero means no join has been sent yet.
	 */
	private long joinChallenge;

	private boolean isLoginDone = false;

	private boolean isLoggedIn = false;

	/**
	 * @param game
	 */
	public ClientLogic(Game game) {
		super(game);
	}

	/**
	 * handles a new event
	 */
	public void handle(Event e, char eventId, String[] data) {
		switch (eventId) {
		case Event.BOMB_EXPLODE: {
			// Bombs are keyed by Integer id. Unknown ids are ignored because this client may never
			// have seen that bomb planted.
			Integer bombId = IntegerCache.valueOf(data[0]);
			Bomb b = (Bomb) game.getBombs().get(bombId);
			// only if i know about this bomb
			if (b != null) {
				super.explode(bombId, b);
			}
			break;
		}
		case Event.MOVE_PLAYER: {
			Player p = super.getPlayerForString(data[0]);
			// do not process any locally moved player
			if (p != null && p.getId() != me.getId()) {
				super.handle(e, eventId, data);
			}
			break;
		}
		case Event.SERVER_FULL: {
			serverFull();
			break;
		}
		case Event.PLAYERS_ACTIVE: {
			playersActive(data);
			break;
		}
		case Event.GAME_START: {
			startGame();
			break;
		}
		case Event.GAME_END: {
			Player winner = null;
			// A game end with no payload finishes the game with a null winner.
			if (data != null && data.length > 0) {
				winner = super.getPlayerForString(data[0]);
			}
			game.finish(winner);
			break;
		}
		case Event.NETWORK_DISCONNECTED: {
			game.stop();
			break;
		}
		default:
			super.handle(e, eventId, data);
			break;
		}
	}

	/**
	 * move the player
	 */
	protected void moveKey(int direction) {
		// The move is applied locally first, then sent to the server.
		super.moveKey(direction);

		// send the server an event
		super.sendMove(direction);
	}

	/**
	 * handle a new joined player
	 */
	protected void joinPlayer(int id, String name, long challenge) {
		super.joinPlayer(id, name, challenge);

		// first check if user joined is me
		Logger.log("client: checking new join event ");

		// Match on the challenge value rather than the id, because the client does not know its id
		// until the server assigns it.
		if (challenge == joinChallenge) {
			// if i logged in now
			isLoginDone = true;
			isLoggedIn = true;

			Logger.log("client: i am player: " + id);
			// Relies on super.joinPlayer having already put this id into the players table.
			me = (Player) game.getPlayers().get(IntegerCache.valueOf(id));
			game.setPlayer(me);

		} else {
			// no - we got an opponent

			Logger.log("client: opponent #" + id + " joined");

		}
	}

	/**
	 * Creates placeholder players only for ids not yet known, so existing Player objects and their
	 * state are kept.
	 */
	protected void playersActive(String[] data) {
		Logger.log("client: active players retrieved");
		for (int i = 0; i < data.length; i++) {
			Integer playerId = Integer.valueOf(data[i]);
			if (game.getPlayers().get(playerId) == null) {
				// only if i dont know this player yet
				Player sync = new Player(playerId);
				game.getPlayers().put(playerId, sync);
			}
		}
	}

	/**
	 * The bomb is created locally and then reported, so this client shows it before the server
	 * answers.
	 */
	protected Bomb plantBomb(Player player, int posId, int range) {
		Bomb bomb = super.plantBomb(player, posId, range);

		// send the server an event
		super.sendBombPlant(bomb, player);

		return bomb;
	}

	public void gameTick() {
		super.gameTick();
	}

	/**
	 * Intentionally empty on the client.
	 */
	public void spawnItems() {
		// items are created by server only
	}

	public boolean connect(int connectionId) {

		boolean connected = false;

		ClientNetworkManager cnm = ((ClientNetworkManager) networkManager);

		try {

			// An existing connection is reused. A new connect is attempted only when the client is
			// not connected.
			connected = cnm.isConnected();

			if (!connected) {
				connected = cnm.connect(connectionId);
			}

			// if connected then send join event
			if (connected) {

				// The join is sent only once. Later calls report the login result stored by
				// joinPlayer or serverFull instead of sending again.
				if (joinChallenge == 0) {

					Logger.log("listening to server events");
					// Receiving starts before the join is sent, so the server's reply cannot
					// arrive before anyone is listening.
					cnm.startReceival();

					Logger.log("sending join event");
					joinChallenge = System.currentTimeMillis();

					// send join event
					String[] data = new String[] { String
							.valueOf(joinChallenge) };

					super.send(Event.JOIN_EVENT, data);

				} else {
					// return the login result as reported by server for second
					// try
					connected = isLoggedIn;
				}
			} else {
				Logger.log("not connected!");
			}

		} catch (IOException e) {
			// connection problem
			e.printStackTrace();

		}

		// On the first attempt this means "connected and join sent", not "logged in". Callers
		// check isLoggedIn separately.
		return connected;

	}

	public void startGame() {
		// Guards against starting twice when GAME_START arrives more than once.
		if (!game.isStarted()) {
			super.startGame();
			game.start();
		}
	}

	public boolean isLoggedIn() {
		return this.isLoggedIn;
	}

	public boolean isLoginDone() {
		return this.isLoginDone;
	}

	/**
	 * The login is marked done but failed, which ends any wait on isLoginDone.
	 */
	private final void serverFull() {
		isLoggedIn = false;
		isLoginDone = true;
	}

	/**
	 * proxy the send via network manager.
	 */
	protected void send(char id, String[] data) {

		// The IOException is rethrown as unchecked, so callers of send are not forced to handle
		// it.
		try {
			networkManager.send(Event.encode(id, data));
		} catch (IOException e) {
			Logger.log("client got an ioexception");
			e.printStackTrace();
			throw new RuntimeException("send failed: " + e.getMessage());
		}
	}

}

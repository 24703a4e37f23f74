/*
 * Joins a host phone in this JVM with a client phone in a RemotePhone, which is driven by named
 * calls such as "select", "command", "press" and "screen". The helpers build on one another:
 * createGame waits for the host to listen, join moves the client to the host's lobby, and start
 * does both and then begins the round. After each test, hostLeaves returns both phones to the
 * start screen, so every test begins from the same state.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A host and a client joined over BlueCove's emulated air. */
public class TwoPhonesTest {

	/**
	 * A prefix of the start screen. hostLeaves checks it with startsWith, so any entries after
	 * these three do not matter.
	 */
	private static final String START = "ValtaNex|Create Game|Join Game";

	private static ValtaNexMidlet host;

	private static RemotePhone client;

	@BeforeClass
	public static void startPhones() throws Exception {
		host = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
		// The client's await repeats the call named after the expected text until the result shows
		// that text.
		client = new RemotePhone();
		client.call("start", ValtaNexMidlet.class.getName());
	}

	@After
	public void hostLeaves() throws Exception {
		// Exit on the start screen would quit the host's midlet, so it is pressed only while the
		// host is elsewhere.
		if (!Phones.screen(host).startsWith(START)) {
			Phones.command(host, "Exit");
		}
		Phones.awaitScreen(host, START);
		client.await(START, "screen");
	}

	private void createGame() throws Exception {
		Phones.select(host, "Create Game");
		// The client cannot find the host before its server accepts connections.
		Phones.await("listening", () -> BTServerNetworkManager.getManager().isListening());
	}

	private void join(String result) throws Exception {
		client.call("select", "Join Game");
		// EmuDevice is the host as the client sees it over the emulated air.
		client.await("Join Game|EmuDevice", "screen");
		client.call("select", "EmuDevice");
		client.await(result, "screen");
	}

	private void start() throws Exception {
		createGame();
		join("Connected and logged in");
		Phones.command(host, "Start Game");
		client.await("canvas", "screen");
	}

	@Test
	public void clientLogsInAsPlayerTwoOnBothLobbies() throws Exception {
		createGame();
		join("Connected and logged in");
		client.await("me", "player", "2");
		// The order of the two players in the list is not fixed, so either number is accepted in
		// each place.
		Phones.await("Player-2 in the host's lobby", () -> Phones.screen(host).matches("Create Game\\|Player-[12]\\|Player-[12]"));
		// the client's lobby is drawn anew on each event: wait for the list after the last one
		Phones.await("both players in the client's lobby", () -> client.call("screen").matches("Connected and logged in\\|Player-[12]\\|Player-[12]"));
	}

	/** the threads that wait for a phone's game: one a phone in its lobby */
	private static int lobbyThreads() {
		// Counts GameListener run frames across all live threads. Each phone in a lobby has one,
		// so 1 means only the host is waiting and 2 means both phones are.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().endsWith("ValtaNexMidlet$GameListener") && stack[i].getMethodName().equals("run")) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void clientThatLeftTheListOfGamesJoinsOnceLater() throws Exception {
		createGame();
		client.call("select", "Join Game");
		client.await("Join Game|EmuDevice", "screen");
		client.call("command", "Exit");
		client.await(START, "screen");
		// Leaving the list of games must leave no listener behind on the client.
		Phones.await("only the host's lobby waiting", () -> lobbyThreads() == 1);
		join("Connected and logged in");
		Phones.await("both lobbies", () -> Phones.screen(host).matches("Create Game\\|Player-[12]\\|Player-[12]"));
		// Exactly two shows that the client joined once and not twice.
		assertEquals(2, lobbyThreads());
	}

	@Test
	public void fullGameRefusesTheClient() throws Exception {
		createGame();
		Phones.command(host, "Set max. Players");
		Phones.awaitScreen(host, "Set max. Players");
		// With a maximum of one player, the host alone fills the game, so the join ends in the
		// error screen.
		Phones.select(host, "1");
		Phones.awaitScreen(host, "Create Game|Player-1");
		join("Error|Unable to connect");
		// Dismissing the error sends the client back to the start screen that hostLeaves waits
		// for.
		client.call("command", "OK");
	}

	@Test
	public void startShowsBothPlayersOnTheirSpawnsOnBothPhones() throws Exception {
		start();
		assertTrue(Phones.current(host) instanceof ValtaNexCanvas);
		// Player 2 spawns at 256,0 and player 1 at 0,0. The host's own copy of player 2 must
		// agree.
		client.await("256,0", "player", "2");
		client.await("0,0", "player", "1");
		Player two = (Player) host.getGame().getPlayers().get(IntegerCache.valueOf(2));
		assertTrue(two.getX() == 256 && two.getY() == 0);
	}

	@Test
	public void movesShowOnTheOtherPhone() throws Exception {
		start();
		client.call("press", String.valueOf(Canvas.LEFT));
		client.await("192,0", "player", "2"); // stopped by the block at column 5
		client.call("release", String.valueOf(Canvas.LEFT));
		final Player two = (Player) host.getGame().getPlayers().get(IntegerCache.valueOf(2));
		// The client's move reaches the host over the connection, so the host is polled rather
		// than read once.
		Phones.await("the client's move on the host", () -> two.getX() == 192);
		Phones.press(host, Canvas.RIGHT);
		client.await("72,0", "player", "1");
		Phones.release(host, Canvas.RIGHT);
	}

	@Test
	public void clientsBombKillsItOnBothPhonesAndAgainStartsTheNextRound() throws Exception {
		start();
		client.call("key", String.valueOf(Canvas.FIRE));
		Phones.await("the client's bomb on the host", () -> host.getGame().getBombs().containsKey(IntegerCache.valueOf(8)));
		client.await("Player-1 wins !", "screen");
		Phones.awaitScreen(host, "!!! YOU WIN !!!");
		assertTrue(Phones.screen(host).contains("Player-2 F:-1 D:1"));
		assertTrue(client.call("screen").contains("Player-2 F:-1 D:1"));
		Phones.command(host, "Again!!");
		Phones.await("the host's next round", () -> Phones.current(host) instanceof ValtaNexCanvas);
		client.await("canvas", "screen");
		// The next round puts player 2 back on its spawn with the same counters shown.
		client.await("256,0 F:-1 D:1 me", "player", "2");
	}

	@Test
	public void clientLeavesARoundJoinsTheNextGameAndReturnsToTheStartScreenWhenTheHostLeaves()
			throws Exception {
		start();
		// The client quits the round alone. The host then exits and starts a fresh game, which
		// checks that the client can join again. Finally the host's Exit must bring the client
		// back to its start screen.
		client.call("command", "Exit");
		client.await(START, "screen");
		Phones.command(host, "Exit");
		Phones.awaitScreen(host, START);
		start();
		Phones.command(host, "Exit");
		client.await(START, "screen");
	}
}

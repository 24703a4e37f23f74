/*
 * Works the host's logic directly on a game that a Recorder prepares, and the Recorder keeps every
 * line the logic sends. Each test gets a new host game whose own player is 1. Most tests call
 * gameTick themselves. The running-round test instead calls game.start() and relies on ticks from
 * elsewhere, so it polls.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The host's rules: login, moves, planting, bomb timing, kills and the round's end. */
public class ServerLogicTest {

	private Recorder net;

	private Game game;

	private Logic logic;

	private Player me;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phones.start(ValtaNexMidlet.class.getName());
	}

	@Before
	public void prepareHost() {
		net = new Recorder();
		game = net.prepare(true);
		logic = game.getLogic();
		me = game.getPlayer();
	}

	/**
	 * Adds a player straight through the logic, skipping the login events, and looks it up by its
	 * Integer key.
	 */
	private Player join(int id) {
		logic.joinPlayer(id, Player.PLAYER_PREFIX + id, 0);
		return (Player) game.getPlayers().get(IntegerCache.valueOf(id));
	}

	@Test
	public void loginGivesTheLowestFreeIdAndRefusesAFullGame() {
		join(3);
		// The join's own output is cleared, so element 0 is the first reply to the next login.
		net.sent.removeAllElements();
		Recorder.handle(logic, "1\tj\t77\n");
		// Ids 1 (the host) and 3 are taken, so the new phone gets 2, the lowest free id, and its
		// challenge 77 comes back in the same line.
		assertEquals("3\tj\t2\tPlayer-2\t77\n", net.sent.elementAt(0));
		// The last line sent carries three data fields, because the split's first two parts are
		// the count and the id.
		assertEquals(3, net.last().split("\t").length - 2);
		assertNotNull(game.getPlayers().get(IntegerCache.valueOf(2)));
		game.getMap().setMaxPlayers(3);
		// With three players and a limit of 3, the login gets an f line with its challenge, and no
		// player is added.
		Recorder.handle(logic, "1\tj\t78\n");
		assertEquals("1\tf\t78\n", net.last());
		assertEquals(3, game.getPlayers().size());
	}

	@Test
	public void hostRelaysTheMovesAndBombsOfClients() {
		Player two = join(2);
		logic.startGame();
		// The host sends the client's move on unchanged and applies it to player 2.
		Recorder.handle(logic, "4\tm\t2\t250\t4\t2\n");
		assertEquals("4\tm\t2\t250\t4\t2\n", net.last());
		assertEquals("250,4", two.getX() + "," + two.getY());
		Recorder.handle(logic, "3\tb\t2\t8\t3\n");
		assertEquals("3\tb\t2\t8\t3\n", net.last());
		assertSame(two, ((Bomb) game.getBombs().get(IntegerCache.valueOf(8))).getPlayer());
	}

	@Test
	public void movesStopAtWallsButNotForTheDead() {
		logic.startGame();
		for (int i = 0; i < 12; i++) {
			logic.moveKey(Canvas.DOWN);
		}
		// Twelve steps down from the spawn stop at y 32, above the block at row 2.
		assertEquals("0,32", me.getX() + "," + me.getY());
		for (int i = 0; i < 12; i++) {
			logic.moveKey(Canvas.RIGHT);
		}
		// At y 32 the way right is blocked after 8 pixels.
		assertEquals("8,32", me.getX() + "," + me.getY());
		assertEquals("4\tm\t1\t8\t32\t5\n", net.last());
		// A dead player is no longer stopped by walls: one step takes it from 8 to 24.
		logic.playerDied(me, me);
		logic.moveKey(Canvas.RIGHT);
		assertEquals("24,32", me.getX() + "," + me.getY());
	}

	@Test
	public void plantingNeedsAFreeTileAndABombLeft() {
		Player two = join(2);
		logic.startGame();
		logic.actionKey(Canvas.FIRE);
		assertEquals("3\tb\t1\t0\t3\n", net.last());
		// FIRE sends the plant line and takes one bomb from the host's five.
		assertEquals(4, me.getBombs());
		assertNull(logic.plantBomb(me, 0, 3)); // occupied
		assertNull(logic.plantBomb(two, 10, 3)); // wall
		assertNull(logic.plantBomb(two, 3, 3)); // block
		assertNotNull(logic.plantBomb(two, 2, 3));
		two.setBombs(0);
		// With its count at 0, player 2's plant returns null.
		assertNull(logic.plantBomb(two, 1, 3));
		logic.actionKey(Canvas.GAME_B);
		assertEquals(5, me.getBombs());
	}

	@Test
	public void hostExplodesABombThreeSecondsAfterPlanting() {
		logic.startGame();
		logic.actionKey(Canvas.FIRE);
		Bomb bomb = (Bomb) game.getBombs().get(IntegerCache.valueOf(0));
		// Setting the plant time back by 2900 ms and then by 3000 ms brackets the fuse. The first
		// tick leaves the bomb alone, and the second triggers it, sends e with id 0 and returns
		// the host's bomb.
		bomb.setTimePlanted(System.currentTimeMillis() - 2900);
		logic.gameTick();
		assertFalse(bomb.isTriggered());
		bomb.setTimePlanted(System.currentTimeMillis() - 3000);
		logic.gameTick();
		assertTrue(bomb.isTriggered());
		assertEquals("1\te\t0\n", net.last());
		assertEquals(5, me.getBombs());
	}

	@Test
	public void killsCountFragsAndDeathsOnce() {
		Player two = join(2);
		logic.startGame();
		logic.playerDied(two, me);
		// Killing an already dead player a second time changes no count.
		logic.playerDied(two, me);
		assertEquals("1 0 0 1", me.getFrags() + " " + me.getDeaths() + " " + two.getFrags() + " " + two.getDeaths());
		// A suicide takes a frag back and adds a death: 1 frag becomes 0.
		logic.playerDied(me, me);
		assertEquals("0 1", me.getFrags() + " " + me.getDeaths());
	}

	@Test
	public void roundEndsWithTheLastOneAlive() {
		Player two = join(2);
		logic.startGame();
		// While both players live, a tick ends nothing. After player 2 dies, the next tick sends Z
		// with winner id 1.
		logic.gameTick();
		assertFalse(game.isFinished());
		logic.playerDied(two, me);
		logic.gameTick();
		assertEquals("1\tZ\t1\n", net.last());
		assertTrue(game.isFinished());
		assertSame(me, game.getWinner());
	}

	@Test
	public void playerJoiningARunningRoundStartsAtItsSpawnAndCountsAmongTheLiving() throws Exception {
		Player two = join(2);
		game.start();
		Recorder.handle(logic, "1\tj\t77\n");
		// A login during a running round also sends A, which starts the round on the newcomer's
		// phone.
		assertEquals("0\tA\tvoid\n", net.last());
		Player three = (Player) game.getPlayers().get(IntegerCache.valueOf(3));
		assertEquals("0,320", three.getX() + "," + three.getY()); // its spawn
		logic.playerDied(two, me);
		Thread.sleep(300); // the canvas's ticks
		assertFalse(game.isFinished());
		logic.playerDied(three, me);
		// Here the game's own ticks, not the test's, end the round, so the test waits for the end.
		Phones.await("the round's end", () -> game.isFinished());
		assertSame(me, game.getWinner());
	}

	@Test
	public void loneHostDyingEndsTheRoundInADraw() {
		logic.startGame();
		logic.gameTick();
		assertFalse(game.isFinished());
		logic.playerDied(me, me);
		logic.gameTick();
		// Z with no data marks a draw, so there is no winner.
		assertEquals("0\tZ\tvoid\n", net.last());
		assertTrue(game.isFinished());
		assertNull(game.getWinner());
	}
}

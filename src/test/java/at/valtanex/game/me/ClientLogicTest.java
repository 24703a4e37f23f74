/*
 * Feeds hand-written event lines straight into a client's logic, with no radio involved, and
 * checks the game state that results. The Recorder keeps the lines the logic sends, including the
 * login line whose first data field is the challenge the client waits to see echoed back.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client's rules: its login by challenge and how it follows the host's events. */
public class ClientLogicTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phones.start(ValtaNexMidlet.class.getName());
	}

	@Test
	public void clientKnowsItselfByItsChallengeAndFollowsTheHost() throws Exception {
		Recorder net = new Recorder();
		final Game game = net.prepare(false);
		ClientLogic logic = (ClientLogic) game.getLogic();
		assertFalse(game.connect(0));
		// A line splits on tabs into count, id and data, so index 2 is the first data field, here
		// the challenge.
		String challenge = net.last().split("\t")[2].trim();
		// A join that carries a different challenge belongs to another phone, so this client stays
		// logged out and only records player 3.
		Recorder.handle(logic, "3\tj\t3\tPlayer-3\t5\n");
		assertFalse(logic.isLoggedIn());
		Recorder.handle(logic, "3\tj\t2\tPlayer-2\t" + challenge + "\n");
		assertTrue(logic.isLoggedIn());
		assertEquals(2, game.getPlayer().getId());
		Player three = (Player) game.getPlayers().get(IntegerCache.valueOf(3));
		// After the add for player 3, the table still holds three players and the same Player
		// object as before, not a second copy.
		Recorder.handle(logic, "3\ta\t3\t2\t1\n");
		assertEquals(3, game.getPlayers().size());
		assertSame(three, game.getPlayers().get(IntegerCache.valueOf(3)));

		Recorder.handle(logic, "0\tA\tvoid\n");
		assertTrue(game.isStarted());
		// The echoed x of 99 is not applied to the own player, so it stays at 256.
		Recorder.handle(logic, "4\tm\t2\t99\t0\t5\n"); // the host's echo of its own move
		assertEquals(256, game.getPlayer().getX());
		Recorder.handle(logic, "1\te\t40\n"); // a bomb it never saw
		Recorder.handle(logic, "0\tZ\tvoid\n");
		assertTrue(game.isFinished());
		// A Z event with no data ends the round with no winner.
		assertNull(game.getWinner());
		Recorder.handle(logic, "0\t!\tvoid\n");
		assertTrue(game.isTerminated());
	}
}

/*
 * Runs the real game MIDlet on one emulated phone that hosts a round in each test. Before each
 * test it opens Create Game and waits until the server manager listens. After each test it exits
 * to the start screen and checks that listening has stopped. Tests act only through list picks,
 * commands and keys delivered on the phone's event thread, then poll the game's state, because
 * that thread and the canvas's loop apply the inputs later.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One phone hosting a game: lobby, menus, the round on the canvas, its end and the next. */
public class HostGameTest {

	private static ValtaNexMidlet phone;

	@BeforeClass
	public static void startPhone() throws Exception {
		phone = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
	}

	@Before
	public void createGame() throws Exception {
		Phones.select(phone, "Create Game");
		Phones.awaitScreen(phone, "Create Game|Player-1");
		Phones.await("listening", () -> BTServerNetworkManager.getManager().isListening());
	}

	@After
	public void exitToTheStartScreen() throws Exception {
		Phones.command(phone, "Exit");
		Phones.awaitScreen(phone, "ValtaNex|Create Game|Join Game");
		assertFalse(BTServerNetworkManager.getManager().isListening());
	}

	private Player startGame() throws Exception {
		Phones.command(phone, "Start Game");
		// The Start Game command is handled on the event thread, so the test waits for the canvas
		// before reading the player.
		Phones.await("the game screen", () -> Phones.current(phone) instanceof ValtaNexCanvas);
		return phone.getGame().getPlayer();
	}

	/**
	 * Holds a direction until the player reaches x,y, keeps holding so that only an obstacle can
	 * explain the stop, then releases and checks that the player settled there.
	 */
	private void hold(int gameAction, final int x, final int y) throws Exception {
		final Player me = phone.getGame().getPlayer();
		Phones.press(phone, gameAction);
		Phones.await("the player at " + x + "," + y, () -> me.getX() == x && me.getY() == y);
		// At about 50 ms per pass of the canvas loop, 300 ms gives several more move attempts
		// against whatever blocks the player.
		Thread.sleep(300);
		Phones.release(phone, gameAction);
		// read between a step into the block and the step back, the player is past it for a moment
		Phones.await("the player stopped at " + x + "," + y, () -> me.getX() == x && me.getY() == y);
	}

	@Test
	public void lobbyListensAndOffersTheMenus() throws Exception {
		String commands = Phones.commands(phone);
		assertTrue(commands, commands.contains("[Select Map][Set max. Players][Start Game]"));
	}

	@Test
	public void menusApplyThePick() throws Exception {
		Phones.command(phone, "Select Map");
		Phones.awaitScreen(phone, "Select Map|Classic");
		Phones.select(phone, "Classic");
		Phones.awaitScreen(phone, "Create Game|Player-1");
		// Classic is the first entry of GameMap's list, so the game now holds that very map
		// object.
		assertEquals(GameMap.getMaps()[0], phone.getGame().getMap());
		Phones.command(phone, "Set max. Players");
		Phones.awaitScreen(phone, "Set max. Players|1|2|3|4");
		// Choosing the entry "2" sets the map's player limit to 2.
		Phones.select(phone, "2");
		Phones.awaitScreen(phone, "Create Game|Player-1");
		assertEquals(2, phone.getGame().getMap().getMaxPlayers());
	}

	@Test
	public void startShowsThePlayerOnItsSpawn() throws Exception {
		Player me = startGame();
		assertEquals("0,0", me.getX() + "," + me.getY());
		assertTrue(phone.getGame().isStarted());
	}

	@Test
	public void wallsBlocksAndTheEdgeStopTheArrowKeys() throws Exception {
		startGame();
		hold(Canvas.RIGHT, 72, 0); // the block at column 3
		hold(Canvas.DOWN, 72, 32); // the block below at row 2
		hold(Canvas.UP, 72, 0); // the map's edge
		hold(Canvas.LEFT, 0, 0);
		hold(Canvas.DOWN, 0, 32); // the block at row 2
	}

	@Test
	public void bombExplodesAfterThreeSecondsAndClearsTheBlocksItReaches() throws Exception {
		Player me = startGame();
		TiledLayer blocks = phone.getGame().getMap().getBreakableLayer();
		// The time is read before FIRE is sent, so the measured fuse can only come out longer than
		// the real one, and the check for 3000 ms still holds.
		long planted = System.currentTimeMillis();
		Phones.key(phone, Canvas.FIRE);
		Phones.await("the bomb", () -> phone.getGame().getBombs().size() == 1);
		// The first bomb planted is stored under key 0 in the game's bomb table.
		final Bomb bomb = (Bomb) phone.getGame().getBombs().get(IntegerCache.valueOf(0));
		assertEquals(4, me.getBombs());
		// GAME_B is expected to restore the count to 5 while the planted bomb stays and still
		// explodes further down.
		Phones.key(phone, Canvas.GAME_B);
		Phones.await("all bombs back", () -> me.getBombs() == 5);
		// Walking to 72,32 takes the player out of the flames, which is why it is still alive
		// afterwards.
		hold(Canvas.RIGHT, 72, 0);
		hold(Canvas.DOWN, 72, 32);
		Phones.await("the explosion", () -> bomb.isTriggered());
		assertTrue(System.currentTimeMillis() - planted >= 3000);
		Phones.await("the bomb gone", () -> phone.getGame().getBombs().isEmpty());
		// The flames clear the blocks at 3,0 and 0,2 next to the spawn, while cell 4,0 lies beyond
		// their reach and keeps tile 1.
		assertEquals(0, blocks.getCell(3, 0));
		assertEquals(0, blocks.getCell(0, 2));
		assertEquals(1, blocks.getCell(4, 0));
		assertFalse(me.isDead());
		assertTrue(phone.getGame().isStarted());
	}

	@Test
	public void ownBombEndsTheRoundInADrawAndAgainStartsTheNext() throws Exception {
		Player me = startGame();
		Phones.key(phone, Canvas.FIRE);
		// A lone host killed by its own bomb gets a draw screen, and its line shows frags -1 and
		// deaths 1.
		Phones.awaitScreen(phone, "!!! Draw Game !!!|Player-1 F:-1 D:1");
		Phones.command(phone, "Again!!");
		// Again!! starts the next round on the same Player object, which is alive, back at its
		// spawn and has an empty bomb table.
		Phones.await("the next round", () -> Phones.current(phone) instanceof ValtaNexCanvas);
		assertFalse(me.isDead());
		assertEquals("0,0", me.getX() + "," + me.getY());
		assertTrue(phone.getGame().getBombs().isEmpty());
	}

	@Test
	public void releasingAnotherKeyKeepsTheHeldMove() throws Exception {
		final Player me = startGame();
		Phones.press(phone, Canvas.RIGHT);
		Phones.await("the player at the block", () -> me.getX() == 72);
		Phones.press(phone, Canvas.DOWN);
		Phones.release(phone, Canvas.RIGHT);
		Phones.await("the player moving down", () -> me.getY() == 32);
		Phones.release(phone, Canvas.DOWN);
	}

	@Test
	public void viewFollowsThePlayerOnTheLargerMap() throws Exception {
		Player me = startGame();
		// The position is set directly, far from the spawn, so the view has to scroll.
		me.setPosition(256, 320);
		ValtaNexCanvas canvas = (ValtaNexCanvas) Phones.current(phone);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		assertTrue(w < 288 && h < 352);
		Image screen = Image.createImage(w, h);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// The canvas clamps the view to the map's far edges, so a player in the map's bottom right
		// corner is drawn in the screen's bottom right corner, and this pixel lies inside its
		// image.
		screen.getRGB(pixel, 0, 1, w - 22, h - 16, 1, 1);
		assertEquals(0xe02020, pixel[0] & 0xffffff); // Player1.png in the bottom right corner
	}
}

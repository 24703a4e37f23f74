/*
 * Boots the TestGame midlet headless on the emulated air. It then checks the first map's size and
 * player count once the map has been read.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import at.valtanex.game.me.tests.TestGame;

public class TestGameTest {

	@Test
	public void preparesAHostGameOnTheFirstMap() throws Exception {
		Phones.startAir();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", TestGame.class.getName() });
		final GameMap map = GameMap.getMaps()[0];
		// The map is read while the midlet starts, so the test polls until the width reaches 9
		// before checking the rest.
		Phones.await("the map read", () -> map.getXTiles() == 9);
		assertEquals(11, map.getYTiles());
		assertEquals(4, map.getMaxPlayers());
	}
}

/*
 * Starts a hosted game on the first map over Bluetooth: startApp sets the network manager, the map
 * and the host flag, then calls prepare, with nothing done on pause or destroy.
 */
package at.valtanex.game.me.tests;

import at.valtanex.game.me.BTServerNetworkManager;
import at.valtanex.game.me.Game;
import at.valtanex.game.me.GameMap;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TestGame extends MIDlet
{
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

	protected void pauseApp() {}

	protected void startApp() throws MIDletStateChangeException
	{
		Game g = new Game();
		g.setNetworkManager(BTServerNetworkManager.getManager());
		g.setMap(GameMap.getMaps()[0]);
		g.setHost(true);
		g.prepare();
	}
}

/*
 * Connects this phone's client manager to the server tester running on a second phone with a radio
 * of its own. The test expects each read to fail and the client to disconnect, and a second
 * connect that succeeds shows the tester still accepts clients after dropping one.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import at.valtanex.game.me.tests.BTServerNetworkManagerTester;

/** The server tester listens with no game to read its clients: it drops each and goes on. */
public class BTServerNetworkManagerTesterClientsTest {

	@Test(timeout = 60000)
	public void testerDropsEachClientAndKeepsListening() throws Exception {
		Phones.start(ValtaNexMidlet.class.getName());
		RemotePhone tester = new RemotePhone();
		tester.call("start", BTServerNetworkManagerTester.class.getName());
		tester.call("command", "Start");
		final BTClientNetworkManager client = BTClientNetworkManager.getManager();
		// The search repeats until it returns a result, because the tester registers its service
		// only once its Start command has run on the other phone.
		Phones.await("the tester's service", () -> client.discover(true) != null);
		for (int i = 0; i < 2; i++) {
			assertTrue(client.connect(0));
			try {
				client.receive();
				fail("a line from the tester");
			} catch (IOException dropped) {
			}
			client.disconnect();
		}
	}
}

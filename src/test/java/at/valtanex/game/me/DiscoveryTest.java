package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Join Game's search for hosts, its cache in the record store, and Refresh. */
public class DiscoveryTest {

	@Test
	public void joinSearchesCachesTheHostAndRefreshSearchesAnew() throws Exception {
		ValtaNexMidlet client = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
		Phones.select(client, "Join Game");
		Phones.awaitScreen(client, "Error|No Services found");
		Phones.command(client, "OK");
		Phones.awaitScreen(client, "ValtaNex|Create Game");

		RemotePhone host = new RemotePhone();
		host.call("start", ValtaNexMidlet.class.getName());
		host.call("select", "Create Game");
		host.await("Create Game|Player-1", "screen");
		Phones.select(client, "Join Game");
		Phones.awaitScreen(client, "Join Game|EmuDevice");
		RecordStore cache = RecordStore.openRecordStore("ValtaNexClient", false);
		assertEquals(1, cache.getNumRecords());
		String server = Phones.screen(client).substring("Join Game|".length());
		String record = new String(cache.enumerateRecords(null, null, false).nextRecord());
		assertTrue(record, record.startsWith(server + "!btspp://"));
		cache.closeRecordStore();

		// with the host gone, the cache still lists it and only Refresh searches the air
		Phones.command(client, "Exit");
		host.call("command", "Exit");
		host.await("ValtaNex|Create Game", "screen");
		Phones.awaitScreen(client, "ValtaNex|Create Game");
		Phones.select(client, "Join Game");
		Phones.awaitScreen(client, "Join Game|" + server);
		Phones.command(client, "Refresh");
		Phones.awaitScreen(client, "Error|No Services found");
	}
}

package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Join Game's search for hosts, its cache in the record store, and Refresh. */
public class DiscoveryTest {

	/** BlueCove's emulated air names its phones by this prefix: here with the cache's delimiter */
	@BeforeClass
	public static void phoneNamesHoldTheCachesDelimiter() throws Exception {
		File config = File.createTempFile("bluecove.emulator", ".properties");
		config.deleteOnExit();
		FileWriter out = new FileWriter(config);
		// The cache stores name!url, so a '!' in the phone's name checks that the record is split
		// at the right '!'.
		out.write("deviceNamePrefix=Emu!Phone\n");
		out.close();
		// Set before any phone of this class starts, so every phone in the emulated air carries
		// the prefix.
		System.setProperty("bluecove.emulator.properties", config.getPath());
	}

	@Test
	public void joinSearchesCachesTheHostAndRefreshSearchesAnew() throws Exception {
		ValtaNexMidlet client = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
		Phones.select(client, "Join Game");
		// No host exists yet, so the search finds no service.
		Phones.awaitScreen(client, "Error|No Services found");
		Phones.command(client, "OK");
		Phones.awaitScreen(client, "ValtaNex|Create Game");

		RemotePhone host = new RemotePhone();
		host.call("start", ValtaNexMidlet.class.getName());
		host.call("select", "Create Game");
		host.await("Create Game|Player-1", "screen");
		Phones.select(client, "Join Game");
		Phones.awaitScreen(client, "Join Game|Emu!Phone");
		// false: the store must already exist, written by the search above.
		RecordStore cache = RecordStore.openRecordStore("ValtaNexClient", false);
		assertEquals(1, cache.getNumRecords());
		// The text after the title is the host's name as listed.
		String server = Phones.screen(client).substring("Join Game|".length());
		String record = new String(cache.enumerateRecords(null, null, false).nextRecord());
		assertTrue(record, record.startsWith(server + "!btspp://"));
		cache.closeRecordStore();

		// the next Join Game lists the host from the cache, and picking it connects
		Phones.command(client, "Exit");
		Phones.awaitScreen(client, "ValtaNex|Create Game");
		Phones.select(client, "Join Game");
		// The host is listed without a search, straight from the cache.
		Phones.awaitScreen(client, "Join Game|" + server);
		Phones.select(client, server);
		Phones.awaitScreen(client, "Connected and logged in");

		// with the host gone, the cache still lists it and only Refresh searches the air
		Phones.command(client, "Exit");
		host.call("command", "Exit");
		host.await("ValtaNex|Create Game", "screen");
		Phones.awaitScreen(client, "ValtaNex|Create Game");
		Phones.select(client, "Join Game");
		Phones.awaitScreen(client, "Join Game|" + server);
		Phones.command(client, "Refresh");
		// Refresh bypasses the cache and finds nothing now that the host is gone.
		Phones.awaitScreen(client, "Error|No Services found");
	}
}

/*
 * Clears BlueCove's stack property so that neither the game nor the server tester finds a
 * Bluetooth stack, and both are expected to show their own error screen.
 */
package at.valtanex.game.me;

import org.junit.BeforeClass;
import org.junit.Test;

import at.valtanex.game.me.tests.BTServerNetworkManagerTester;

/** A phone whose Bluetooth stack is missing: BlueCove without its emulator finds none here. */
public class NoBluetoothTest {

	@BeforeClass
	public static void noStack() {
		System.clearProperty("bluecove.stack");
	}

	@Test
	public void gameShowsAnError() throws Exception {
		ValtaNexMidlet phone = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
		Phones.awaitScreen(phone, "Error|Bluetooth is not available");
	}

	@Test
	public void serverTesterShowsAnError() throws Exception {
		// The tester runs in a class loader of its own so that it loads BlueCove without any stack
		// of its own.
		RemotePhone phone = new RemotePhone();
		phone.call("start", BTServerNetworkManagerTester.class.getName());
		phone.await("Error|No bluetooth available", "screen");
	}
}

/*
 * Takes the server tester MIDlet through its command cycle. It shows Start until the server
 * manager listens and Stop while it listens. Stop ends the listening, and Exit is confirmed when
 * the emulator's current MIDlet is no longer the tester.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import at.valtanex.game.me.tests.BTServerNetworkManagerTester;

public class BTServerNetworkManagerTesterTest {

	@Test
	public void startListensStopDisconnectsExitQuits() throws Exception {
		final MIDlet phone = Phones.start(BTServerNetworkManagerTester.class.getName());
		assertEquals("[Exit][Start]", Phones.commands(phone));
		Phones.command(phone, "Start");
		Phones.await("listening", () -> BTServerNetworkManager.getManager().isListening());
		assertEquals("[Exit][Stop]", Phones.commands(phone));
		Phones.command(phone, "Stop");
		Phones.await("stopped", () -> !BTServerNetworkManager.getManager().isListening());
		Phones.command(phone, "Exit");
		Phones.await("the midlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone);
	}
}

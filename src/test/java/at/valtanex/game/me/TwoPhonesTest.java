package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class TwoPhonesTest {

	@Test
	public void clientLogsIn() throws Exception {
		Phones.shareAir();
		final MIDlet host = Phones.start(ValtaNexMidlet.class.getName());
		Phones.select(host, "Create Game");
		RemotePhone client = new RemotePhone();
		client.call("start", ValtaNexMidlet.class.getName());
		client.call("select", "Join Game");
		client.await("EmuDevice", "screen");
		client.call("select", "EmuDevice");
		client.await("Connected and logged in|Player-2|Player-1", "screen");
		Phones.await("both players in the lobby", () -> Phones.screen(host).equals("Create Game|Player-2|Player-1"));
	}
}

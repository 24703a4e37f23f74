package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import at.valtanex.game.me.tests.MediaTester;

public class MediaTesterTest {

	@Test
	public void showsTheSupportAndSwapsTheMusicCommands() throws Exception {
		MIDlet phone = Phones.start(MediaTester.class.getName());
		Phones.awaitScreen(phone, "MediaTester|MP3 supp: false|MIDI supp: false");
		Phones.command(phone, "Play SFX");
		Phones.command(phone, "Play music");
		assertEquals("[Exit][Play SFX][Stop music]", Phones.commands(phone));
		Phones.command(phone, "Stop music");
		assertEquals("[Exit][Play SFX][Play music]", Phones.commands(phone));
	}
}

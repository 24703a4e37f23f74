/*
 * Runs the media tester MIDlet on a phone that reports no MP3 or MIDI support, checks that the
 * Play music and Stop music commands swap, and checks that setting volumes raises no exception
 * when MP3 is missing.
 */
package at.valtanex.game.me;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import at.valtanex.game.me.tests.MediaTester;

public class MediaTesterTest {

	@Test
	public void showsTheSupportAndSwapsTheMusicCommands() throws Exception {
		final MIDlet phone = Phones.start(MediaTester.class.getName());
		Phones.awaitScreen(phone, "MediaTester|MP3 supp: false|MIDI supp: false");
		Phones.command(phone, "Play SFX");
		Phones.command(phone, "Play music");
		// The command swap happens on the event thread, so the test polls the command list for it.
		Phones.await("Stop music", () -> Phones.commands(phone).equals("[Exit][Play SFX][Stop music]"));
		Phones.command(phone, "Stop music");
		Phones.await("Play music", () -> Phones.commands(phone).equals("[Exit][Play SFX][Play music]"));
	}

	@Test
	public void volumesWithoutMp3ChangeNothing() {
		Media.setExplosionVolume((byte) 50);
		Media.setBackgroundVolume((byte) 50);
	}
}

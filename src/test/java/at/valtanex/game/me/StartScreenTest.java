/*
 * Drives one emulated phone through the start screen. The tests share a single midlet that is
 * started once, and each test begins where the one before it stopped. Because of that, the tests
 * run in name order: "lists…", then "pause…", then "sound…", then "then…", since l < p < s < t.
 * Screens are compared as their entries joined by "|".
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game's start screen, its sound entry, pause and resume, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartScreenTest {

	/**
	 * The title followed by every entry. The last entry is the sound entry as shown on a device
	 * without MP3.
	 */
	private static final String START = "ValtaNex|Create Game|Join Game|Device does not support MP3";

	private static ValtaNexMidlet phone;

	@BeforeClass
	public static void startPhone() throws Exception {
		phone = (ValtaNexMidlet) Phones.start(ValtaNexMidlet.class.getName());
	}

	@Test
	public void listsTheGamesAndTheSoundEntry() throws Exception {
		Phones.awaitScreen(phone, START);
		assertEquals("[Exit]", Phones.commands(phone));
	}

	@Test
	public void soundEntryDoesNothingWithoutMp3() throws Exception {
		Phones.select(phone, "Device does not support MP3");
		// There is no screen change to wait for, so a fixed pause gives the selection time to act
		// before the test checks that the list is unchanged.
		Thread.sleep(300);
		assertEquals(START, Phones.screen(phone));
	}

	@Test
	public void pauseAndResumeKeepTheLobbyAndExitLeavesIt() throws Exception {
		Phones.select(phone, "Create Game");
		Phones.awaitScreen(phone, "Create Game|Player-1");
		// Pausing and restarting through the emulator's midlet access mimics an interruption by
		// the platform. The lobby must survive it.
		MIDletBridge.getMIDletAccess(phone).pauseApp();
		MIDletBridge.getMIDletAccess(phone).startApp();
		Thread.sleep(300);
		assertEquals("Create Game|Player-1", Phones.screen(phone));
		Phones.command(phone, "Exit");
		Phones.awaitScreen(phone, START);
		assertFalse(BTServerNetworkManager.getManager().isListening());
	}

	@Test
	public void thenExitOnTheStartScreenQuits() throws Exception {
		// This test sorts last, so quitting here does not take the midlet away from the other
		// tests.
		Phones.command(phone, "Exit");
		Phones.await("the midlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone);
	}
}

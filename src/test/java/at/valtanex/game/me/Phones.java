package at.valtanex.game.me;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The phone of this class loader: MicroEmulator's headless device running one MIDlet of the
 * suite, used the way a user does, through its screens, commands and keys.
 */
final class Phones {

	/**
	 * Starts BlueCove's emulator server in this JVM on a free port, once, so that the phones of
	 * this JVM (in any class loader) share one air of their own.
	 */
	static void startAir() throws Exception {
		// Set only after the server has started, so later phones, in any class loader, reuse it.
		if (System.getProperty("bluecove.emu.rmiRegistryPort") != null) {
			return;
		}
		// Binding port 0 lets the system pick a free port, which is then released for the server.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		com.intel.bluetooth.rmi.Server.start(port);
		// System properties are shared by the whole JVM, so phones in other class loaders find the
		// same server.
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
	}

	static MIDlet start(String midletClass) throws Exception {
		startAir();
		// "system" loads the MIDlet through the caller's class loader, so the test sees the same
		// classes as the phone.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", midletClass });
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		await("the first screen", () -> current(midlet) != null);
		return midlet;
	}

	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** what the user does runs on the phone's event thread, as a key press does */
	private static void user(MIDlet midlet, Action action) {
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// callSerially runs the action on the event thread, in order with the other user actions.
		Display.getDisplay(midlet).callSerially(() -> action.on(access));
	}

	interface Action {
		void on(DisplayAccess access);
	}

	/** picks the entry of the current list that starts with the given text */
	static void select(MIDlet midlet, String entry) {
		List list = (List) current(midlet);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				// The selection is set before the command, so the listener reads the chosen entry.
				user(midlet, a -> a.commandAction(List.SELECT_COMMAND, list));
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + screen(midlet));
	}

	/** the labels of the current screen's commands */
	static String commands(MIDlet midlet) throws Exception {
		Vector all = all(current(midlet));
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < all.size(); i++) {
			s.append('[').append(((Command) all.elementAt(i)).getLabel()).append(']');
		}
		return s.toString();
	}

	private static Vector all(Displayable d) throws Exception {
		// getCommands is not public in Displayable, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector) commands.invoke(d);
	}

	/** chooses the command with the given label on the current screen */
	static void command(MIDlet midlet, String label) throws Exception {
		Displayable d = current(midlet);
		Vector all = all(d);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label)) {
				user(midlet, a -> a.commandAction(c, d));
				return;
			}
		}
		// An Alert's dismiss command is not among its listed commands, so it is handled on its
		// own.
		if (d instanceof Alert && label.equals(Alert.DISMISS_COMMAND.getLabel())) {
			user(midlet, a -> a.commandAction(Alert.DISMISS_COMMAND, d));
			return;
		}
		throw new AssertionError("no command " + label + " on " + screen(midlet));
	}

	static void press(MIDlet midlet, int gameAction) {
		int code = ((Canvas) current(midlet)).getKeyCode(gameAction);
		user(midlet, a -> a.keyPressed(code));
	}

	static void release(MIDlet midlet, int gameAction) {
		int code = ((Canvas) current(midlet)).getKeyCode(gameAction);
		user(midlet, a -> a.keyReleased(code));
	}

	/** presses and releases the key of the given game action */
	static void key(MIDlet midlet, int gameAction) throws InterruptedException {
		int code = ((Canvas) current(midlet)).getKeyCode(gameAction);
		user(midlet, a -> a.keyPressed(code));
		// The pause lets the game loop see the key held for at least one pass.
		Thread.sleep(100);
		user(midlet, a -> a.keyReleased(code));
	}

	/** the current screen as "title|entry|entry..." */
	static String screen(MIDlet midlet) {
		Displayable d = current(midlet);
		if (d == null) {
			return "";
		}
		// valueOf turns a null title into "null" rather than failing.
		StringBuffer s = new StringBuffer(String.valueOf(d.getTitle()));
		if (d instanceof Alert) {
			s.append('|').append(((Alert) d).getString());
		}
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				s.append('|').append(((List) d).getString(i));
			}
		}
		return s.toString();
	}

	/** waits until the current screen starts with the given "title|entry|entry..." */
	static void awaitScreen(final MIDlet midlet, final String screen) throws Exception {
		// A prefix match, so a list with more entries than given still matches.
		await(screen, () -> screen(midlet).startsWith(screen));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, Condition condition) throws Exception {
		// Polls every 50 ms for up to 40 seconds; the condition is checked once more before timing
		// out.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private Phones() {
	}
}

package at.valtanex.game.me;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A second phone in this JVM: the suite, MicroEmulator and BlueCove loaded again by a class
 * loader of its own, so it has its own device and radio. It is driven through PhoneDriver.
 */
final class RemotePhone {

	private final Object driver;

	RemotePhone() throws Exception {
		Vector urls = new Vector();
		StringTokenizer path = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (path.hasMoreTokens()) {
			urls.addElement(new File(path.nextToken()).toURI().toURL());
		}
		URL[] all = new URL[urls.size()];
		urls.copyInto(all);
		// The parent is above the system loader, so the suite, MicroEmulator and BlueCove load
		// again here instead of being shared.
		ClassLoader loader = new URLClassLoader(all, ClassLoader.getSystemClassLoader().getParent());
		// Used only as a Function, a JDK type both loaders share; a cast to PhoneDriver would fail
		// across loaders.
		driver = loader.loadClass(PhoneDriver.class.getName()).newInstance();
	}

	String call(String... args) {
		// Only JDK types, String and String[], cross between the two loaders.
		return (String) ((java.util.function.Function) driver).apply(args);
	}

	void await(final String what, final String... args) throws Exception {
		Phones.await(what + " on the second phone", () -> call(args).indexOf(what) >= 0);
	}

	/**
	 * Runs in the second phone's class loader and works its phone on behalf of the test.
	 */
	public static final class PhoneDriver implements java.util.function.Function {

		private MIDlet midlet;

		public Object apply(Object o) {
			String[] a = (String[]) o;
			try {
				if (a[0].equals("start")) {
					// Lookups through the context class loader then find the second phone's
					// classes.
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
					midlet = Phones.start(a[1]);
				} else if (a[0].equals("select")) {
					Phones.select(midlet, a[1]);
				} else if (a[0].equals("command")) {
					Phones.command(midlet, a[1]);
				} else if (a[0].equals("key")) {
					Phones.key(midlet, Integer.parseInt(a[1]));
				} else if (a[0].equals("press")) {
					Phones.press(midlet, Integer.parseInt(a[1]));
				} else if (a[0].equals("release")) {
					Phones.release(midlet, Integer.parseInt(a[1]));
				} else if (a[0].equals("screen")) {
					// Adds "|canvas" while the game screen is shown, so await can match on it.
					return Phones.screen(midlet) + (Phones.current(midlet) instanceof ValtaNexCanvas ? "|canvas" : "");
				} else if (a[0].equals("player")) {
					Game game = ((ValtaNexMidlet) midlet).getGame();
					Player p = (Player) game.getPlayers().get(IntegerCache.valueOf(a[1]));
					return p.getX() + "," + p.getY() + " F:" + p.getFrags() + " D:" + p.getDeaths()
							+ (p.isDead() ? " dead" : "") + (p == game.getPlayer() ? " me" : "");
				}
				return "";
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}

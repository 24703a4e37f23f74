package at.valtanex.game.me;

/**
 * Hands out Integer objects for ids and positions. CLDC 1.1 has no Integer.valueOf(int), so the
 * small values are created once and shared.
 */
public final class IntegerCache {

	private static final Integer[] CACHE = new Integer[256];

	public static Integer valueOf(int i) {
		if (i < 0 || i >= CACHE.length) {
			return new Integer(i);
		}
		// Made on first request and then shared, so values 0 to 255 always come back as the same
		// object.
		if (CACHE[i] == null) {
			CACHE[i] = new Integer(i);
		}
		return CACHE[i];
	}

	public static Integer valueOf(String s) {
		return valueOf(Integer.parseInt(s));
	}

	private IntegerCache() {
	}
}

package at.valtanex.game.me;

/**
 * clients decode end encode events according to the standard defined in this
 * class. the format is as follows:
 * LENGTH(1)-DELIMITER(1)-EVENTID(1)-DELIMITER-PAYLOAD(n)-EOL
 * 
 * 
 * client and server interface
 */
public class Event {

	/**
	 * inter-client
	 */

	public static final char GAME_START = 'A';

	/**
	 * Names are uppercase for lobby and game-wide events and lowercase for per-player traffic.
	 */
	public static final char GAME_END = 'Z';

	/**
	 * NT -> client
	 */
	public static final char JOIN_EVENT = 'j';

	/**
	 * server leave event. issued when a device wants to leave the game
	 */
	public static final char LEAVE_EVENT = 'l';

	/**
	 * inter-client
	 */
	public static final char PLAYERS_ACTIVE = 'a';

	/**
	 * inter-client
	 */
	public static final char MOVE_PLAYER = 'm';

	/**
	 * this is called by the normal client. server then alerts all devices
	 */
	public static final char BOMB_PLANTED = 'b';

	/**
	 * server -> NT
	 */
	public static final char BOMB_EXPLODE = 'e';

	/**
	 * server
	 */
	public static final char PLAYER_DEAD = 'd';

	/**
	 * server -> client
	 */
	public static final char SERVER_FULL = 'f';

	/**
	 * inter-client
	 */
	public static final char PLAYER_POSITIONS = 'P';

	/**
	 * inter-client
	 */
	public static final char BOMB_POSITIONS = 'B';

	/**
	 * for internal use
	 */
	public static final char NETWORK_DISCONNECTED = '!';

	/**
	 * used to separate token in erncoded event
	 */
	public static final char DELIMITER = '\t';

	/**
	 * default-payload
	 */
	private static final String DEFAULT_PAYLOAD = "void";

	/**
	 * encoding buffer
	 */
	private static StringBuffer buffer = new StringBuffer();

	/**
	 * event queue containing unhandled server events
	 */
	private static SynchronizedQueue eventQueue = new SynchronizedQueue();

	/**
	 * event id
	 */
	private char id;

	/**
	 * payload
	 */
	private String[] data;

	/**
	 * hold reference to encoded version if available so that it does not have
	 * to be recompiled again and again
	 */
	private String encoded;

	/**
	 * constructs a new event object with all necessary information about the
	 * event
	 * 
	 * @param eventID
	 * @param payload
	 * @param encoded
	 */
	private Event(char eventID, String[] payload, String encoded) {
		super();
		this.id = eventID;
		this.data = payload;
		this.encoded = encoded;
	}

	/**
	 * @return Returns the eventQueue.
	 */
	public static final SynchronizedQueue getEventQueue() {
		return eventQueue;
	}

	/**
	 * returns the payload section of the event
	 * 
	 * @return the payload
	 */
	public final String[] getData() {
		return data;
	}

	/**
	 * sets the payload
	 * 
	 * @param data
	 */
	public void setData(String[] data) {
		this.data = data;
	}

	/**
	 * returns the event-ID
	 * 
	 * @return the eventID
	 */
	public final char getID() {
		return id;
	}

	public String getEncoded() {
		return encoded;
	}

	/**
	 * encodes the event id and payload into a string
	 * 
	 * @param id
	 * @param data
	 * @return the encoded event string
	 */
	public static final synchronized String encode(char id, String[] data) {

		// The single static buffer is shared, which is why encode is synchronized.
		buffer.setLength(0);

		// A null payload is treated as empty and written as the "void" placeholder. The count
		// still says 0.
		int length = data == null ? 0 : data.length;

		// For example, encode('m', {"3","1"}) gives "2\tm\t3\t1\n".
		buffer.append(length);
		buffer.append(DELIMITER);
		buffer.append(id);

		if (length > 0) {

			for (int i = 0; i < length; i++) {
				buffer.append(DELIMITER);
				buffer.append(data[i]);
			}

		} else {

			buffer.append(DELIMITER);
			buffer.append(DEFAULT_PAYLOAD);

		}

		// The line ends with "\n", which decode removes by dropping the last character.
		buffer.append("\n");

		return buffer.toString();

	}

	/**
	 * decodes the event specific data like ID and Payload
	 * 
	 * @param encoded
	 * @return the decoded event object, or null if the string is too short
	 */
	public static final Event decode(String encoded) {

		Event ret = null;
		// Needs at least the count, a delimiter and an id. Shorter input returns null.
		if (encoded.length() >= 3) {

			// Only the first character is read as the count, so the layout assumes a single-digit
			// payload count.
			int length = StringUtilities.getNumericValue(encoded.charAt(0));
			char eventId = encoded.charAt(2);

			String[] payload = null;

			// With a count of 0 the payload stays null, and the "void" placeholder is never
			// tokenized.
			if (length > 0) {
				payload = StringUtilities.tokenize(encoded.substring(4, encoded
						.length() - 1), Event.DELIMITER);

				// A count mismatch is only logged. The event is still built with whatever tokens
				// were found.
				if (length != payload.length) {
					Logger
							.log("event: invalid event string length: expexted: "
									+ length + " was: " + payload.length);
					Logger.log("event: payload: " + encoded.substring(4));
				}
			}
			ret = new Event(eventId, payload, encoded);

		} else {
			Logger.log("invalid length (" + encoded.length() + ") " + encoded);
		}

		return ret;
	}
}

/*
 * Checks the event line format: data count, id character and tab-separated data ending in a
 * newline, with "void" in place of missing data. Also checks how the generator and readLine turn
 * incoming text into queued events.
 */
package at.valtanex.game.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The text events that phones exchange, and how incoming lines reach the game. */
public class EventTest {

	@Test
	public void eventsEncodeAndDecode() {
		String encoded = Event.encode('m', new String[] { "3", "1" });
		assertEquals("2\tm\t3\t1\n", encoded);
		Event e = Event.decode(encoded);
		assertEquals('m', e.getID());
		assertEquals("3,1", e.getData()[0] + "," + e.getData()[1]);
		assertEquals(encoded, e.getEncoded());
		assertEquals("0\tZ\tvoid\n", Event.encode('Z', null));
		assertNull(Event.decode("0\tZ\tvoid\n").getData());
		// A line that stops after the count decodes to null rather than to an event.
		assertNull(Event.decode("0\t"));
	}

	@Test
	public void generatorQueuesValidLinesAndWakesItsListeners() {
		final int[] woken = new int[1];
		EventGenerator generator = new EventGenerator();
		generator.register(new EventListener() {
			public void wakeUp() {
				woken[0]++;
			}
		});
		// A line without the tab-separated fields never reaches the queue and wakes no listener.
		generator.write("x\n");
		assertEquals(0, woken[0]);
		generator.write("1\te\t7\n");
		assertEquals(1, woken[0]);
		// The queue is static and reached through Event, so it yields the one valid line, and
		// after that it is empty.
		Event e = (Event) Event.getEventQueue().remove();
		assertEquals('e', e.getID());
		assertEquals("7", e.getData()[0]);
		assertNull(Event.getEventQueue().remove());
	}

	@Test
	public void readLineEndsAtTheNewlineAndFailsAtTheStreamsEnd() throws IOException {
		// The second line has no newline, so reading it runs into the stream's end, and the test
		// expects an IOException.
		ByteArrayInputStream in = new ByteArrayInputStream("1\te\t7\n1\te".getBytes());
		assertEquals("1\te\t7\n", StringUtilities.readLine(in));
		try {
			StringUtilities.readLine(in);
			fail("a line cut by the stream's end");
		} catch (IOException expected) {
		}
	}
}

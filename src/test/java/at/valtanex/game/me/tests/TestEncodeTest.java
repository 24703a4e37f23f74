/*
 * Runs TestEncode's main with standard output captured. The test passes when the last printed line
 * is "all good!!!".
 */
package at.valtanex.game.me.tests;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestEncodeTest {

	@Test
	public void printsAllGood() {
		// The original stream is restored in finally, so later output is not lost even if main
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TestEncode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The whole output serves as the failure message.
		assertTrue(printed.toString(), printed.toString().endsWith("all good!!!" + System.getProperty("line.separator")));
	}
}

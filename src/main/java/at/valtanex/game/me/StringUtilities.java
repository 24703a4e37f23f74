package at.valtanex.game.me;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>StringUtilities</code> class provides utility methods for
 * manipulating <code>String</code> objects.
 */
public final class StringUtilities
{
	public static String[] tokenize(String s)
	{
		return tokenize(s, ' ');
	}

	public static String[] tokenize(String s, char delimiter)
	{
		if (s == null)
		{
			// Null input fails fast rather than producing an empty array.
			throw new NullPointerException("s must not be null.");
		}
		Vector tokens = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); ++i)
		{
			char nextChar = s.charAt(i);
			if (nextChar == delimiter)
			{
				// Every delimiter adds a token, so "a  b" gives "a", "", "b" and a leading
				// delimiter gives a leading "".
				tokens.addElement(buffer.toString().trim());
				buffer.setLength(0);
				continue;
			}
			buffer.append(nextChar);
		}
		// A trailing delimiter adds no empty last token: "a b " gives just "a", "b".
		if (buffer.length() > 0)
		{
			tokens.addElement(buffer.toString().trim());
		}
		String[] tokenArray = new String[tokens.size()];
		tokens.copyInto(tokenArray);
		return tokenArray;
	}

	/**
	 * 
	 * @param enumeration
	 *            an Enumeration of Objects
	 * @return the objects within the enumeration as string array
	 */
	public static String[] transformEnumeration(Enumeration enumeration)
	{
		Vector v = new Vector();
		while (enumeration.hasMoreElements())
			v.addElement(String.valueOf(enumeration.nextElement()));
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Reads from the given input stream until a newline (\n) is read.
	 * 
	 * @param is
	 *            input stream from which to read
	 * @return the string read, including the newline
	 * @throws IOException
	 *             if the end of the stream is reached before a newline
	 */
	public static String readLine(InputStream is) throws IOException
	{
		if (is == null)
		{
			throw new NullPointerException("is must not be null.");
		}
		StringBuffer buffer = new StringBuffer();
		int c = -1;
		do
		{
			c = is.read();
			// The final -1 is also appended (as char 0xFFFF) before the check below throws.
			buffer.append((char) c);
		} while ((c != '\n') && (c != -1));

		if (c == -1)
		{
			Logger.log("TODO input stream dead");
			throw new IOException("input stream dead");
		}
		return buffer.toString();
	}

	/**
	 * Returns the numeric value of the given character.
	 * 
	 * @param ch
	 *            character to get the numeric value of
	 * @return numeric value of the given character
	 */
	public static int getNumericValue(char ch)
	{
		// Only meaningful for '0'..'9'; other characters give values outside 0..9, e.g. 'a' gives
		// 49.
		return (ch - '0');
	}

	/**
	 * Private constructor to prevent instantiation.
	 */
	private StringUtilities()
	{
		// Throwing also stops instantiation by reflection from inside the class.
		throw new Error();
	}
}

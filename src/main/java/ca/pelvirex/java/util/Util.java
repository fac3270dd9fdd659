package ca.pelvirex.java.util;

import ca.pelvirex.java.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Static helpers for string parsing, formatting, byte conversion and platform checks.
 */
public class Util 
{
	public static class ImplementationProblem extends RuntimeException
	{
		public ImplementationProblem(String message)
		{
			super(message);
		}

		public ImplementationProblem(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	private static Logger log = LogManager.declareLogger();
	private static String[] urlMarkers = {"http://",
		"www.",
		".com",
		".ca",
		".uk",
		".ws",
		".org",
		".net",
		".us",
		".dde"};

	/**
	 * Creates a nested exception string
	 *
	 * @param message the description of the exception
	 * @param e the exception being nested
	 * @return a pre-formatted message
	 */
	public static String createNestedExceptionMessage(String message, Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return "" + message + ": " + e.getMessage() + " (Nested exception is: " + sw + ")";
	}

	/**
	 * Read the content of the given url
	 */
	public static String readFromURL(String fromURL)
			throws IOException, MalformedURLException
	{
		return IOUtil.readFromURL(new URL(fromURL));
	}

	public static String concat(String[] strings)
	{
		return concat(strings, "");
	}

	/**
	 * The separator follows every element, including the last. For example, {"a","b"} with ","
	 * gives "a,b,". A null or empty array gives "".
	 */
	public static String concat(String[] strings, String separator)
	{
		String result = "";
		if (strings != null && strings.length > 0)
		{
			for (int i = 0; i < strings.length; i++)
			{
				result += strings[i] + separator;
			}
		}
		return result;
	}

	@Deprecated()
	public static String[] stringToArray(String tempStr)
	{
		StringTokenizer izer = new StringTokenizer(tempStr);
		String[] result = new String[izer.countTokens()];
		int pos = 0;
		while (izer.hasMoreTokens())
		{
			result[pos++] = izer.nextToken();
		}
		return result;
	}

	@Deprecated()
	public static String[] stringToArray(String tempStr, String cutOn)
	{
		StringTokenizer izer = new StringTokenizer(tempStr, cutOn);
		String[] result = new String[izer.countTokens()];
		int pos = 0;
		while (izer.hasMoreTokens())
		{
			result[pos++] = izer.nextToken();
		}
		return result;
	}
	public static final char[] WHITESPACE_CHARS =
	{' ', '\t', '\n'};
	public static final String PLATFORM_LINUX = "linux";
	public static final String PLATFORM_WINDOWS = "windows";

	/**
	 * Every character after the first that equals its upper-case form gets an underscore before
	 * it, and the result is all lower case. For example, "fieldName" gives "field_name" and "a1"
	 * gives "a_1". The index alignment relies on case conversion keeping the length.
	 */
	public static String mapCaseChangeToUnderscore(String outFieldName)
	{
		String up = outFieldName.toUpperCase();
		String lower = outFieldName.toLowerCase();
		String out = "";
		for (int i = 0; i < outFieldName.length(); i++)
		{
			if (outFieldName.charAt(i) == up.charAt(i) && i != 0)
			{
				out += "_";
			}
			out += lower.charAt(i);
		}
		return out;
	}

	public static int[] parseToIntArray(String input)
			throws NumberFormatException
	{
		final String orig = input;
		List<Integer> temp = new ArrayList<Integer>();
		int pos = findSeparatorPos(input);
		String separator = null;
		int first = 0;
		int next = 0;
		while (pos != -1)
		{
			first = Integer.parseInt(input.substring(0, pos));
			input = input.substring(pos);
			if (input.length() > 0)
			{
				separator = "" + input.charAt(0);
				input = input.substring(1);
				if ("-".equals(separator))
				{
					pos = findSeparatorPos(input);
					next = Integer.parseInt(input.substring(0, pos));
					// The comma after a range, if any, goes with it.
					input = input.substring(Math.min(pos + 1, input.length()));
					if (next < first)
					{
						// Descending ranges such as "5-3" are rejected.
						throw new NumberFormatException("" + first + " must be less than " + next + " in " + orig);
					}
					for (int i = first; i <= next; i++)
					{
						temp.add(i);
					}
				}
				else
				{
					temp.add(first);
				}
			}
			else
			{
				temp.add(first);
			}
			pos = findSeparatorPos(input);
		}
		// The result is null, not an empty array, when nothing was collected.
		int[] result = null;
		if (temp.size() > 0)
		{
			result = new int[temp.size()];
			for (int i = 0; i < temp.size(); i++)
			{
				result[i] = temp.get(i);
			}
		}
		return result;
	}

	/**
	 * The first dash or comma. With neither, the full length is returned, and null or empty gives
	 * -1.
	 */
	private static int findSeparatorPos(String from)
	{
		if (from == null || from.isEmpty())
		{
			return -1;
		}
		int result = from.indexOf("-");
		int comma = from.indexOf(",");
		if (result == -1 || (comma != -1 && comma < result))
		{
			result = comma;
		}
		if (result == -1)
		{
			result = from.length();
		}
		return result;
	}

	/**
	 * Parse the value found between a preceding and a trailing marker
	 *
	 * @throws NoSuchMarkerException if the preceding or trailing marker cannot
	 * be found
	 * @param from the string to parse from
	 * @param trailing the marker following the value
	 * @param preceeding the marker preceding the value
	 */
	public static String parseBetween(final String from, final String preceeding, final String trailing)
			throws NoSuchMarkerException
	{
		// Both markers are matched at their first occurrence, and the trailing one is searched
		// only after the start. For example, "a=5;" with "a" and ";" starts at 0+1+1 = 2, ends at
		// 3 and gives "5".
		int startPos = from.indexOf(preceeding);
		if (startPos == -1)
		{
			throw new NoSuchMarkerException(preceeding, from);
		}
		// Skip the marker and the character after it
		startPos += preceeding.length() + 1;
		int endPos = from.indexOf(trailing, startPos);
		if (endPos == -1)
		{
			throw new NoSuchMarkerException(trailing, from);
		}
		return from.substring(startPos, endPos);
	}

	public static int parseBetweenAsInt(final String from, final String preceeding, final String trailing)
			throws NoSuchMarkerException, NumberFormatException
	{
		return Integer.parseInt(parseBetween(from, preceeding, trailing));
	}

	public static boolean parseBetweenAsBoolean(final String from, final String preceeding, final String trailing)
			throws NoSuchMarkerException, NumberFormatException
	{
		String strResult = parseBetween(from, preceeding, trailing);
		// "1", or anything starting with T or t, is true. Every other value is false.
		return ("1".equals(strResult) || strResult.toUpperCase().startsWith("T"));
	}

	/**
	 * Naively parses a url from text
	 *
	 * @return the url string from the input
	 */
	public static String parseURLFrom(String message)
			throws ParseException
	{
		String urlStr = null;
		int startPos = -1;
		// Markers are tried in array order, so the first marker present wins even if another
		// appears earlier in the text.
		for (int i = 0; i < urlMarkers.length && startPos == -1; i++)
		{
			startPos = message.indexOf(urlMarkers[i]);
		}
		if (startPos != -1)
		{
			int charsTilSpace = 0;
			// Counts the characters before the marker back to a space or an opening bracket or
			// quote, such as "example" of "example.com".
			for (int i = startPos; i > 0 && " (<[{\"'".indexOf(message.charAt(i - 1)) == -1; i--)
			{
				charsTilSpace++;
			}
			startPos -= charsTilSpace;
			int endPos = message.indexOf(" ", startPos);
			if (endPos == -1)
			{
				urlStr = message.substring(startPos);
			}
			else
			{
				urlStr = message.substring(startPos, endPos);
			}
			return urlStr;
		}
		throw new ParseException("Could not find a url in: " + message, 0);
	}

	public static Collection reverse(Collection urls)
	{
		// Each element is inserted at the front of a new list, so cost grows with the square of
		// the size. The input is not modified.
		List result = new ArrayList();
		Iterator i = urls.iterator();
		while (i.hasNext())
		{
			result.add(0, i.next());
		}
		return result;
	}

	/**
	 * Naively indents xml, one tag per line
	 */
	public static String formatXML(String toFormat)
	{
		// Closing and self-closing tags step the indent down, and other tags step it up.
		String result = toFormat;
		int pos = result.indexOf("<");
		int endPos = -1;
		int indent = 0;
		while (pos > -1)
		{
			endPos = result.indexOf(">", pos);
			// Tags already followed by a line end leave the indent alone
			if (endPos + 1 < result.length())
			{
				if (result.charAt(endPos + 1) != '\n')
				{
					if (result.charAt(pos + 1) == '/' || result.charAt(endPos - 1) == '/')
					{
						indent--;
					}
					else
					{
						indent++;
					}
				}
			}
			result = result.substring(0, endPos + 1) + (endPos + 1 < result.length()
					&& result.charAt(endPos + 1) != '\n' ? "\n" : "") + makeIndent(indent) + result.substring(endPos + 1);
			pos = result.indexOf("<", endPos);
		}
		return result;
	}

	private static String makeIndent(int indent)
	{
		String result = "";
		for (int i = 0; i < indent; i++)
		{
			result += "  ";
		}
		return result;
	}

	/*
	 * converts a byte[] to a short[]
	 */
	public static short[] byteArrayToShortArray(byte[] samples)
	{
		return byteArrayToShortArray(samples, 0, samples.length);
	}

	public static short[] byteArrayToShortArray(byte[] samples, int offs, int len)
	{
		// Half the length is rounded up. For example, len 5 gives 3 shorts. Each pair of bytes is
		// low byte first, the inverse of shortArrayToByteArray.
		short[] shorts = new short[(int) Math.round(len / 2.0)];
		int idx = 0;
		for (int i = offs; i < offs + len; i += 2)
		{
			int high = i + 1 < offs + len ? samples[i + 1] : 0;
			shorts[idx++] = (short) ((high << 8) | (samples[i] & 0xff));
		}
		return shorts;
	}

	public static byte[] shortArrayToByteArray(short[] samples)
	{
		return shortArrayToByteArray(samples, 0, samples.length);
	}

	/**
	 * Each short becomes two bytes, low byte first. For example, 0x0102 gives {0x02, 0x01}.
	 */
	public static byte[] shortArrayToByteArray(short[] samples, int offs, int len)
	{
		byte[] b = new byte[len * 2];
		int idx = 0;
		for (int i = offs; i < offs + len; i++)
		{
			short s = samples[i];
			// little endian
			// first is lowest
			b[idx++] = (byte) s;
			b[idx++] = (byte) (s >>> 8);
		}
		return b;
	}

	/**
	 * Get a url from a file path, or a url as is
	 */
	public static URL createURL(String urlStr)
			throws MalformedURLException
	{
		// An existing file path takes precedence, so a string naming an existing file is never
		// parsed as a URL.
		File asFile = new File(urlStr);
		if (asFile.exists())
		{
			return asFile.toURL();
		}
		else
		{
			return new URL(urlStr);
		}
	}

	public static void criticalProblem(String string)
	{
		throw new ImplementationProblem(string);
	}

	/**
	 * Does the list contain a string, ignoring case
	 */
	public static boolean containsStringCaseInsitive(List<String> strings, String occurence)
	{
		// Null entries become "null" and so match an occurrence of "null". A null occurrence
		// throws.
		String toMatch = occurence.toUpperCase();
		Iterator<String> i = strings.iterator();
		while (i.hasNext())
		{
			if (("" + i.next()).toUpperCase().equals(toMatch))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Convert the map to a string by comma separating entries in the form
	 * key->value and handling collections in values
	 */
	public static String mapToString(Map map)
	{
		String result = "";
		Iterator i = map.keySet().iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			Object val = map.get(key);
			String valStr;
			if (val instanceof Collection)
			{
				valStr = collectionToString((Collection) val);
			}
			else
			{
				valStr = "" + val;
			}
			result += key + "->" + valStr;
			if (i.hasNext())
			{
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Convert collection to comma separated list
	 */
	private static String collectionToString(Collection collection)
	{
		String result = "";
		Iterator i = collection.iterator();
		while (i.hasNext())
		{
			result += i.next();
			if (i.hasNext())
			{
				result += ",";
			}
		}
		return result;
	}

	/**
	 * @return "windows" or "linux", decides based on the file seperator
	 */
	public static String getPlatform()
	{
		// Any separator other than a backslash reports linux.
		if (System.getProperty("file.separator").equals("\\"))
		{
			return PLATFORM_WINDOWS;
		}
		return PLATFORM_LINUX;
	}

	public static boolean isWindows()
	{
		return getPlatform().equals(PLATFORM_WINDOWS);
	}

	public static boolean isLinux()
	{
		return getPlatform().equals(PLATFORM_LINUX);
	}

	/**
	 * A sign bit followed by eight bits of the magnitude
	 */
	public static String shortToBinaryString(short s)
	{
		String result = "";
		short b = s;
		if (b < 0)
		{
			result += "1";
			b *= -1;
		}
		else
		{
			result += "0";
		}
		if (b >= 128)
		{
			result += "1";
			b -= 128;
		}
		else
		{
			result += "0";
		}
		if (b >= 64)
		{
			result += "1";
			b -= 64;
		}
		else
		{
			result += "0";
		}
		if (b >= 32)
		{
			result += "1";
			b -= 32;
		}
		else
		{
			result += "0";
		}
		if (b >= 16)
		{
			result += "1";
			b -= 16;
		}
		else
		{
			result += "0";
		}
		if (b >= 8)
		{
			result += "1";
			b -= 8;
		}
		else
		{
			result += "0";
		}
		if (b >= 4)
		{
			result += "1";
			b -= 4;
		}
		else
		{
			result += "0";
		}
		if (b >= 2)
		{
			result += "1";
			b -= 2;
		}
		else
		{
			result += "0";
		}
		if (b >= 1)
		{
			result += "1";
			b -= 1;
		}
		else
		{
			result += "0";
		}
		return result;
	}

	public static boolean contains(String[] args, String string)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals(string))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * K, M, G and T are powers of 1024, accept decimals and truncate. For example, "1.5K" gives
	 * 1536. "B" and bare values must be whole numbers, and two-letter suffixes such as "1KB" throw
	 * NumberFormatException.
	 */
	public static long stringToBytes(String stringRep)
	{
		long result = 0;
		String up = stringRep.toUpperCase();
		if (up.endsWith("M"))
		{
			result = (long) (Double.parseDouble(up.substring(0, up.length() - 1)) * 1024 * 1024);
		}
		else if (up.endsWith("K"))
		{
			result = (long) (Double.parseDouble(up.substring(0, up.length() - 1)) * 1024);
		}
		else if (up.endsWith("G"))
		{
			result = (long) (Double.parseDouble(up.substring(0, up.length() - 1)) * 1024 * 1024 * 1024);
		}
		else if (up.endsWith("T"))
		{
			result = (long) (Double.parseDouble(up.substring(0, up.length() - 1)) * 1024 * 1024 * 1024 * 1024);
		}
		else if (up.endsWith("B"))
		{
			result = Long.parseLong(up.substring(0, up.length() - 1));
		}
		else
		{
			result = Long.parseLong(stringRep);
		}
		return result;
	}

	public static String lengthToString(long total)
	{
		return TextUtil.lengthToString(total);
	}

	public static String getSystemProperties()
	{
		String msg = "System Properties:\n";
		// Keys are sorted so the listing order is stable between runs.
		Iterator keyI = new TreeSet<Object>(System.getProperties().keySet()).iterator();
		while (keyI.hasNext())
		{
			String key = "" + keyI.next();
			msg += "\t" + key + ":" + System.getProperty(key) + "\n";
		}
		return msg;
	}

	public static String getSystemEnvironment()
	{
		String msg = "System Environment:\n";
		Iterator keyI = new TreeSet<Object>(System.getenv().keySet()).iterator();
		while (keyI.hasNext())
		{
			String key = "" + keyI.next();
			msg += "\t" + key + ":" + System.getenv(key) + "\n";
		}
		return msg;
	}

	public static void dumpSystemProperties()
	{
		System.out.println(getSystemProperties());
	}
}

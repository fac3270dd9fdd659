/*
 * Static, stateless helpers that turn numbers into short display text and reshape strings. The
 * size helpers chain: bitrate computes bytes per second, rateToString truncates that to a long,
 * and lengthToString scales it by powers of 1024. The name helpers build on separateUpcases in the
 * same way. Decimal formatting uses Locale.ROOT, so the output does not depend on the default
 * locale.
 */
package ca.pelvirex.java.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers used across the tree: readable sizes, durations and rates, padding, CSV and
 * name conversions.
 */
public class TextUtil
{
	private static final String[] UNITS = {"K", "M", "G", "T"};

	/**
	 * A readable size such as "512B", "1.5K" or "3.2M", in the form Util.stringToBytes reads.
	 */
	public static String lengthToString(long length)
	{
		if (length < 1024)
			return length + "B";
		double value = length;
		// Starts at -1 so the first division selects K; for example, 1536 divides once to 1.5 with
		// unit 0, giving 1.5K.
		int unit = -1;
		// The loop stops at T, so sizes of 1024T and above keep a value over 1024 with a T suffix.
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f", value) + UNITS[unit];
	}

	/**
	 * A readable duration such as "350ms", "5s" or "1h 2m 3s".
	 */
	public static String millisToString(long millis)
	{
		if (millis < 0)
			return "-" + millisToString(-millis);
		if (millis < 1000)
			return millis + "ms";
		long seconds = millis / 1000;
		// Example: 3723000 ms is 3723 s, which splits into 0 days, 1 hour, 2 minutes and 3
		// seconds, giving "1h 2m 3s".
		long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
		String[] names = {"d", "h", "m", "s"};
		String result = "";
		for (int i = 0; i < amounts.length; i++)
		{
			// Zero amounts are skipped, except the seconds once something larger has been written:
			// 3600000 ms gives "1h 0s".
			if (amounts[i] > 0 || (result.length() > 0 && i == amounts.length - 1))
				result += (result.length() > 0 ? " " : "") + amounts[i] + names[i];
		}
		return result;
	}

	public static String percentage(long part, long whole)
	{
		// A zero whole gives 0.0% instead of dividing by zero; 1 of 3 gives 33.3%.
		return String.format(Locale.ROOT, "%.1f%%", whole == 0 ? 0.0 : part * 100.0 / whole);
	}

	public static String bitrate(long bytes, long millis)
	{
		// A zero or negative duration gives a zero rate; 2048 bytes in 1000 ms gives 2048 per
		// second, shown as 2.0K/s.
		return rateToString(millis <= 0 ? 0 : bytes * 1000.0 / millis);
	}

	public static String rateToString(double bytesPerSecond)
	{
		// The cast drops any fraction of a byte before scaling.
		return lengthToString((long) bytesPerSecond) + "/s";
	}

	public static String pad(String s, int width)
	{
		return pad(s, width, " ", false, false);
	}

	/**
	 * Pads s with 'with' up to width, in front when before is set, and cuts it to width when
	 * truncate is set.
	 */
	public static String pad(String s, int width, String with, boolean truncate, boolean before)
	{
		// Longer input is returned whole unless truncate is set, so the result can be wider than
		// width.
		if (s.length() > width)
			return truncate ? s.substring(0, width) : s;
		// Repeating the filler as many times as characters are missing, then cutting to that
		// count, lets multi-character fillers work: "ab" to width 5 with "xy" gives "abxyx".
		String padding = repeat(with, width - s.length()).substring(0, width - s.length());
		return before ? padding + s : s + padding;
	}

	public static String repeat(String s, int times)
	{
		// Zero or negative counts give an empty string rather than reaching String.repeat, which
		// rejects negatives.
		return times <= 0 ? "" : s.repeat(times);
	}

	/**
	 * Puts n spaces before each line. An empty part after a final newline is left alone.
	 */
	public static String indent(String text, int n)
	{
		String pad = repeat(" ", n);
		// Limit -1 keeps trailing empty parts, so a final newline survives: "a\nb\n" indented by 2
		// gives "  a\n  b\n".
		String[] lines = text.split("\n", -1);
		String result = "";
		for (int i = 0; i < lines.length; i++)
		{
			if (i > 0)
				result += "\n";
			if (i < lines.length - 1 || lines[i].length() > 0)
				result += pad + lines[i];
		}
		return result;
	}

	public static String arrayToString(String[] array)
	{
		return String.join(" ", array);
	}

	public static String[] csvToArray(String csv)
	{
		return csvToList(csv).toArray(new String[0]);
	}

	public static List<String> csvToList(String csv)
	{
		List<String> result = new ArrayList<String>();
		// Each part is trimmed; an empty input yields a list holding one empty string, since split
		// returns the whole input when no comma is found.
		for (String curr : csv.split(","))
			result.add(curr.trim());
		return result;
	}

	public static String toCSVString(List<String> list)
	{
		return String.join(",", list);
	}

	public static List<String> arrayToList(String[] array)
	{
		// Copied into an ArrayList so the result can grow, unlike the fixed-size view
		// Arrays.asList returns.
		return new ArrayList<String>(Arrays.asList(array));
	}

	/**
	 * Puts sep before each capital after the first character: "defLang", "-" gives "def-Lang".
	 */
	public static String separateUpcases(String s, String sep)
	{
		String result = "";
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (i > 0 && Character.isUpperCase(c))
				result += sep;
			result += c;
		}
		return result;
	}

	/**
	 * "inputFile" gives "Input File".
	 */
	public static String titleFromUpcases(String s)
	{
		String spaced = separateUpcases(s, " ");
		return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
	}

	/**
	 * An element name from a class's simple name: "ClassMapping" gives "class-mapping".
	 */
	public static String makeXMLName(String s)
	{
		return separateUpcases(s, "-").toLowerCase(Locale.ROOT);
	}

	/**
	 * Matches the whole text against a glob where '*' stands for any run of characters.
	 */
	public static boolean globMatch(String text, String pattern)
	{
		List<String> parts = new ArrayList<String>();
		// Limit -1 keeps empty parts at leading or trailing stars, and quoting each part makes
		// regex characters match literally; "a*.txt" becomes quoted "a", then .*, then quoted
		// ".txt".
		for (String part : pattern.split("\\*", -1))
			parts.add(Pattern.quote(part));
		String regex = String.join(".*", parts);
		// String.matches needs the whole text to match, so "xa.txt" fails against "a*.txt".
		return text.matches(regex);
	}
}

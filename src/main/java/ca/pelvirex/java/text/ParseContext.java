/*
 * Holds a text string and a cursor, pos, and moves that cursor forward as callers take pieces out
 * of the text, so one context can be passed through recursive parsing steps. Every search starts
 * at pos with indexOf, so text before the cursor is never searched again. The parse and reposition
 * methods move pos past or onto a delimiter. The Quiet and ifCan variants turn a missing delimiter
 * into a boolean or a fallback instead of a ParseException. peekUntil, contains and isBefore look
 * ahead without moving the cursor, and insert edits the held text at the cursor.
 */
package ca.pelvirex.java.text;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * Keeps track of a parsing context so can parse recursively /
 * descending anything and keep track of where we are in our parsing string.
 */
public class ParseContext {


		private final static Logger log = Logger.getLogger(ParseContext.class);
		
		/**
		 * Index into toParse where the next search begins; it starts at 0 and callers may also set
		 * it directly.
		 */
		public int pos;
		public String toParse;
		
		public ParseContext(String toParse) {
			this.toParse = toParse;
		}
		
		/**
		 * Reads the whole stream into memory at once; the other stream-based constructors lead
		 * here.
		 */
		public ParseContext(InputStream in) throws IOException {
			this.toParse = IOUtil.readFromStream(in);
		}
		
		public ParseContext(File file) throws IOException {
			this(IOUtil.readFromFile(file));
		}
		
		
		public ParseContext(URL url) throws IOException {
			this(url.openStream());
	  	}
		
		/**
		 * Finds start from pos, then end after start, and returns the trimmed text between them
		 * with pos left just past end. Example: "a[ x ]b" from pos 0 with "[" and "]": startPos 1,
		 * pos 2, endPos 5, result "x", pos 6. If start is found but end is not, pos has already
		 * moved past start when the exception is thrown.
		 */
		public String parseBetween(String start, String end) throws ParseException {
			log.debug("Parsing between: " + start + " and end: " + end);
			int startPos = toParse.indexOf(start, pos);
			if (startPos == -1) {
				throw new ParseException("Could not find starting delimeter: '" + start + "'", pos);
			}
			pos = startPos + start.length();
			
			int endPos = toParse.indexOf(end, pos);
			if (endPos == -1) {
				throw new ParseException("Could not find ending delimeter: '" + end + "'", pos);
			}
			
			String result = toParse.substring(pos, endPos).trim();
			
			pos = endPos + end.length();
			
			log.debug("Parsed: " + result);
			return result;
		}

		/**
		 * True only when toBeFound occurs and its first occurrence comes before the first
		 * occurrence of beforeStr; if beforeStr is absent, beforePos is -1 and the result is
		 * false.
		 */
		public boolean isBefore(String toBeFound, String beforeStr) {
			int foundPos = toParse.indexOf(toBeFound, pos);
			if (foundPos == -1) {
				return false;
			} else {
				int beforePos = toParse.indexOf(beforeStr, pos);
				return foundPos < beforePos;
			}
		}
		
		public ParseContext repositionToAfter(String toBeFound) throws ParseException {
			int foundPos = toParse.indexOf(toBeFound, pos);
			if (foundPos == -1) {
				throw new ParseException("Could not find reposition delimeter: '" + toBeFound + "' within: " + toParse.substring(pos), pos);
			}
			
			pos = (foundPos + toBeFound.length());
			return this;
		}

		/**
		 * Same as repositionToAfterQuiet: on a miss it returns false and pos stays where it was.
		 */
		public boolean ifCanThenRepositionToAfter(String toFind) {
			try {
				repositionToAfter(toFind);
				return true;
			} catch (ParseException e) {
				return false;
			}
		}

		/**
		 * Returns the trimmed text from pos up to until and skips past until; on a miss it throws
		 * and pos is unchanged.
		 */
		public String parseUntil(String until) throws ParseException  {
			int foundPos = toParse.indexOf(until, pos);
			if (foundPos == -1) {
				throw new ParseException("Could not find parse until delimeter: '" + until + "'", pos);
			}
			
			String result = toParse.substring(pos, foundPos).trim();
			
			pos = (foundPos + until.length());
			return result;
		}

		/**
		 * Gives only the unparsed remainder, not the whole string; getString returns everything.
		 */
		public String toString() {
			return toParse.substring(pos);
		}
		
		public String getString() {
			return toParse;
		}

		/**
		 * Advances pos past the inserted text so later parsing continues after it rather than
		 * reading it again.
		 */
		public void insert(String toInsert) {
			toParse = toParse.substring(0, pos)
				+ toInsert + toParse.substring(pos);
			pos = pos + toInsert.length();
		}

		public String parseUntilTag() throws ParseException {
			return parseUntil("<");
		}

		public boolean contains(String toFind) {
			return toParse.indexOf(toFind, pos) != -1;
		}

		/**
		 * When until is absent, returns the untrimmed rest of the text and moves pos to the end,
		 * so later parses find nothing.
		 */
		public String parseUntilQuiet(String toFind) {
			try {
				return parseUntil(toFind);
			} catch (ParseException e) {
			  	String ret = toParse.substring(pos);
			  	pos = toParse.length();
				return ret;
			}
		}

		public boolean repositionToAfterQuiet(String testIgnoreEnd) {
			try {
				repositionToAfter(testIgnoreEnd);
				return true;
			} catch (ParseException e) {
				return false;
			}
		}

		/**
		 * Reads the rest without moving pos.
		 */
		public String parseUntilEnd() {
			if (pos < toParse.length()) {
				return toParse.substring(pos);
			} else {
				return "";
			}
		}

		/**
		 * Same search as parseUntil, but pos is not moved and a miss returns null instead of
		 * throwing.
		 */
		public String peekUntil(String until) throws ParseException  {
			int foundPos = toParse.indexOf(until, pos);
			if (foundPos == -1) {
				return null;
			}
			
			String result = toParse.substring(pos, foundPos).trim();
			
			return result;
		}

		/**
		 * Leaves pos at the start of the match, so the next parse still sees the delimiter.
		 */
		public ParseContext repositionToBefore(String toBeFound) throws ParseException {
			int foundPos = toParse.indexOf(toBeFound, pos);
			if (foundPos == -1) {
				throw new ParseException("Could not find reposition delimeter: '" + toBeFound + "' within: " + toParse.substring(pos), pos);
			}
			
			pos = foundPos;
			return this;
		}

		public boolean repositionToBeforeQuiet(String toBeFound) {
			try {
				repositionToBefore(toBeFound);
				return true;
			} catch (ParseException e) {
				return false;
			}
		}

	}

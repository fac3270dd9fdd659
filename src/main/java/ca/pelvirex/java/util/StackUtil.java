/*
 * Turns throwables and the current call stack into text, and loads the class named by a frame of
 * the current thread's stack. Trace text comes from printStackTrace, kept whole or cut to its
 * first frame lines. Each convenience overload adds one to the position it passes on, to step past
 * its own frame.
 */
package ca.pelvirex.java.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class StackUtil
{
	private static final Logger log = Logger.getLogger(StackUtil.class);

	public static String getStackTrace(Throwable t)
	{
		return getStackTrace(t, -1);
	}

	/**
	 * Zero or a negative count returns the whole trace; a positive count keeps only lines starting
	 * with a tab and "at", from causes too, dropping the message and "Caused by" headers, and
	 * appends "\t..." once that many are kept.
	 */
	public static String getStackTrace(Throwable t, int numLines)
	{
		String result = "";
		if (t == null)
		{
			// Null gives null rather than an empty string.
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String trace = sw + "";
		if (numLines > 0)
		{
			BufferedReader lines = new BufferedReader(new StringReader(trace));
			int numRead = 0;
			try
			{
				String currLine = lines.readLine();
				while (currLine != null && numRead < numLines)
				{
					if (currLine.startsWith("\tat"))
					{
						result += currLine + "\n";
						numRead++;
					}
					currLine = lines.readLine();
				}
				if (numRead == numLines)
				{
					result += "\t...";
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace(System.err);
			}
		}
		else
		{
			result = trace;
		}
		return result;
	}

	/**
	 * The class Position away from this one. For example, if position is 2 in
	 * class A, the method will return the class A called getStackClass with.
	 */
	public static Class getStackClass(int position)
	{
		// Uses the class loader of Util.
		return getStackClass(Util.class.getClassLoader(), position + 1);
	}

	public static Class<?> getStackClass(ClassLoader loader, int position)
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// A position past the bottom of the stack falls back to the last frame, with a warning.
		if (position >= stack.length)
		{
			position = stack.length - 1;
			log.warn("Stack element " + position + " does not exist, choosing last class: " + stack[stack.length - 1].getClassName());
		}
		// Lists each frame's class, marking the chosen one with "*".
		if (log.isDebugEnabled())
		{
			String msg = "";
			for (int i = 0; i < stack.length; i++)
			{
				msg += "  " + (i == position ? "*" : "") + stack[i].getClassName();
				if (i + 1 < stack.length)
				{
					msg += "\n";
				}
			}
			log.debug("Choosing stack class:\n" + msg);
		}
		String named = stack[position].getClassName();
		try
		{
			return loader.loadClass(named);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception is wrapped so callers need no handler.
			throw new RuntimeException("Error getting declaring class: " + named, e);
		}
	}

	public static String getStackLine(Throwable t, int i)
	{
		// Index zero is the frame where the throwable was created; an index past the end gives
		// null.
		StackTraceElement[] trace = t.getStackTrace();
		if (i < trace.length)
		{
			return trace[i].toString();
		}
		return null;
	}

	public static String getStackTrace()
	{
		return getStackTrace(new RuntimeException("stack"));
	}

	public static String getStackTraceLine(int i)
	{
		// The exception is created here, so index one is this method's caller, and i of zero gives
		// that calling line.
		return getStackLine(new RuntimeException(), i + 1);
	}

	/**
	 * The class that called this method.
	 */
	public static Class<?> getCallingClass()
	{
		// One more than getStackClass's own count, for this method's frame.
		return getStackClass(3);
	}
}

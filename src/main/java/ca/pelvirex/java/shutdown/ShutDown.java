/*
 * Keeps a static list of shutdown callbacks with no duplicates. now() records the time, posts a
 * "shutdown" bus event, then runs each callback in registration order, printing any failure so the
 * later ones still run.
 */
package ca.pelvirex.java.shutdown;

import ca.pelvirex.java.notify.MessageBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShutDown
{

	private static List<Deinitialized> toNotify = new ArrayList<Deinitialized>();

	public static Date shutdownAt = null;

	public static void now()
	{
		shutdownAt = new Date();
		shutdown();
	}

	private static void shutdown()
	{
		MessageBus.notify("shutdown", new ShutdownEvent("System is shutting down."));
		for (Deinitialized d : toNotify)
		{
			try
			{
				d.onShutDown();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Skips this if now() has already recorded a shutdown time.
		if (shutdownAt == null)
		{
			now();
		}
	}

	public static void register(Deinitialized d)
	{
		if (!toNotify.contains(d))
		{
			toNotify.add(d);
		}
	}

}

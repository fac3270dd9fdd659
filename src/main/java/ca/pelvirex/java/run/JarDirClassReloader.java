package ca.pelvirex.java.run;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class loader looks a specific directory for jars.  This set of jars, and
 * only this set of jars is loaded.  useful for 'hot deploy' where a new jar is
 * dropped off and file system changes are regularly monitored.  The loader notifies
 * listeners when it has changed.  Those listeners than should probably 'reset'
 * their state.
 *
 */
public class JarDirClassReloader extends URLClassLoader implements Reloader, Listener
{
	/**
	 * Delays a reload until three seconds pass without a further jar change.
	 */
	public class ReloaderThread extends Thread
	{
		// Set by the change events' thread and counted down by this one.
		private int timeout = 0;
		private boolean waiting;

		@Override
		public void run()
		{
			waiting = true;
			try
			{
				while(getTimeout()>0)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					// The tick is counted even when the sleep is interrupted.
					synchronized(this)
					{
						timeout--;
					}
				}
			}
			finally
			{
				waiting = false;
			}
			triggerReload();
		}

		private synchronized int getTimeout()
		{
			return timeout;
		}

		public synchronized void schedule()
		{
			// Each new change resets the countdown, so a burst of copies triggers one reload.
			timeout = 3;
			if(getState() == State.NEW)
			{
				start();
			}
			else if(!isAlive())
			{
				// A finished countdown can't be started again, so the next change gets a new one.
				reloader = new ReloaderThread();
				reloader.schedule();
			}
		}
	}
	private boolean active = true;
	private File dir;
	private ReloaderThread reloader = new ReloaderThread();

	public JarDirClassReloader(File dir)
	{
		// A null parent means only bootstrap classes and the jars in dir are visible, not the
		// launching classpath.
		super(filesToURLs(dir), null);
		String jars = "Added jars:";
		// Strips the working-directory prefix for display. With a working directory of "/w",
		// "/w/." has length 4, so trim is 3 and "/w/lib/a.jar" prints as "lib/a.jar".
		// A jar outside it prints in full.
		String cwd = new File(".").getAbsolutePath();
		int trim = cwd.length()-1;
		for(File curr : getJarsInDir(dir))
		{
			// watch each jar
			FileMonitor.createFor(this, curr);
			jars += "\n\t" + (curr.getAbsolutePath().startsWith(cwd.substring(0, trim)) ? curr.getAbsolutePath().substring(trim) : curr.getAbsolutePath());
		}
		System.out.println(jars);
		// also watch the directory for new jars
		FileMonitor.createFor(this, dir);
		this.dir = dir;
	}
	private static URL[] filesToURLs(File dir)
	{
		List<File> jars = getJarsInDir(dir);
		URL[] urls = new URL[jars.size()];
		int pos=0;
		for(File curr : jars)
		{
			try
			{
				urls[pos++] = curr.toURL();
			}
			catch(MalformedURLException e)
			{
				e.printStackTrace(System.err);
			}
		}
		return urls;
	}
	/**
	 * The jar suffix is matched in any case. dir must be an existing directory, since listFiles
	 * returns null otherwise.
	 */
	private static List<File> getJarsInDir(File dir)
	{
		List<File> jars = new ArrayList<>();
		File[] files = dir.listFiles();
		for(int i=0; i<files.length; i++)
		{
			File curr = files[i];
			if(curr.getName().toUpperCase().endsWith(".JAR"))
			{
				jars.add(curr);
			}
		}
		return jars;
	}

	@Override
	public boolean onEvent(Object notifier, Event event)
	{
		// Once reload() has produced a replacement, this loader ignores events and answers false.
		if(active)
		{
			if(event instanceof FileMonitor.FileChangeEvent)
			{
				FileMonitor.FileChangeEvent changeEvent = (FileMonitor.FileChangeEvent) event;
				if(changeEvent.changed.getName().toUpperCase().endsWith(".JAR"))
				{
					System.out.println("Scheduling reload due to changed jar: " + changeEvent.changed.getAbsolutePath());
					reloader.schedule();
				}
			}
			else if(event instanceof FileMonitor.FileCreateEvent)
			{
				FileMonitor.FileCreateEvent createEvent = (FileMonitor.FileCreateEvent) event;
				if(createEvent.created.toUpperCase().endsWith(".JAR"))
				{
					System.out.println("Scheduling reload due to added jar: " + new File(createEvent.within, createEvent.created).getAbsolutePath());
					reloader.schedule();
				}
			}
			return true;
		}
		return false;
	}

	protected void triggerReload()
	{
		MessageBus.notify(this, new ReloadRequiredEvent());
	}
	public JarDirClassReloader reload()
	{
		// The replacement reads the directory's current jars. The old loader is only deactivated.
		JarDirClassReloader reloaded = new JarDirClassReloader(dir);
		active = false;
		return reloaded;
	}

	@Override
	public String toString()
	{
		return getClass().getName()+":"+dir.getAbsolutePath();
	}
}

/*
 * Detects changes by polling modification times. Each monitor records the time of every watched
 * file, and of all files below a recursive directory, when it is added. One shared daemon thread
 * compares those times with the disk about every ten seconds and, on that thread, sends a change
 * notification for each file whose time differs.
 */
package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PollingFileMonitor extends FileMonitor implements Runnable
{
	
	private static class PollerThread extends Thread
	{
		private final List<PollingFileMonitor> monitors = new Vector<PollingFileMonitor>();
		private boolean running = false;
		
		public PollerThread()
		{
			super("file-poller");
			super.setDaemon(true);
			// The hook clears running and wakes the wait, so the loop ends at shutdown instead of
			// after up to ten seconds.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PollerThread.this.running = false;
					synchronized (PollerThread.this.monitors) {
						PollerThread.this.monitors.notifyAll();
					}
				}
			});
		}
		
		public void addMonitor(PollingFileMonitor mon)
		{
			monitors.add(mon);
		}
		
		public void removeMonitor(PollingFileMonitor mon)
		{
			monitors.remove(mon);
		}
		
		@Override
		public void run() 
		{
			running = true;
			List<File> changed = new ArrayList<File>();
			while(running)
			{
				List<PollingFileMonitor> m = new ArrayList<PollingFileMonitor>(monitors);
				for(PollingFileMonitor currM : m)
				{
					changed.clear();
					// Times are kept by absolute file, with the children of a recursive watch, so
					// those are the files polled.
					for(File curr : new ArrayList<File>(currM.modificationTimesByFile.keySet())) {
						// A missing file is skipped with its old time kept, so deletions are not
						// reported; if it returns with a new time it is reported as changed.
						if(curr.exists()) {
							Long currMod = curr.lastModified();
							Long oldMod = currM.modificationTimesByFile.get(curr);
							// With 1000 stored and 2000 on disk, the stored time is updated, so
							// the change is sent once, not on every pass.
							if(!currMod.equals(oldMod))
							{
								currM.modificationTimesByFile.put(curr,currMod);
								changed.add(curr);
							}
						}
					}
					while(!changed.isEmpty()) {
						currM.notifyChange(changed.remove(0));
					}
				}
				synchronized (monitors) {
					try {
						monitors.wait(10000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		protected void finalize() throws Throwable
		{
			running = false;
			super.finalize();
		}
	}
	
	
	private final Map<File,Long> modificationTimesByFile = new HashMap<File,Long>();
	
	private static PollerThread thread;
	public static PollerThread getThread()
	{
		if(thread == null) {
			thread = new PollerThread();
			thread.start();
		}
		return thread;
	}
	
	
	public PollingFileMonitor(Listener listener)
	{
		super(listener);
		getThread().addMonitor(this);
	}
	
	@Override
	protected void onAddMonitoredFile(File file, boolean recurse) 
	{
		// Only files present now are recorded; entries created later under the directory are never
		// polled.
		modificationTimesByFile.put(file.getAbsoluteFile(),file.lastModified());
		if(recurse && file.isDirectory()) {
			addRecursively(file.listFiles());
		}
	}

	private void addRecursively(File[] files) 
	{
		// listFiles gives null for a folder that can't be read, which is skipped.
		for(int i = 0; files != null && i < files.length; i++)
		{
			File curr = files[i];
			modificationTimesByFile.put(curr.getAbsoluteFile(),curr.lastModified());
			if(curr.isDirectory()) {
				addRecursively(curr.listFiles());
			}
		}
	}
	
	protected void finalize() throws Throwable
	{
		getThread().removeMonitor(this);
		super.finalize();
	}

	@Override
	public void run() 
	{
		
	}
}

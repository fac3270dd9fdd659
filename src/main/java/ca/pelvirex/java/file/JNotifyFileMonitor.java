/*
 * Watches paths through JNotify. Every watch is registered with one shared dispatcher, which looks
 * up the monitors for the event's watch ID and calls this class's own listener methods on each.
 * Those methods turn the callback into create, delete, change or rename notifications.
 * onAddMonitoredFile adds the watch and then, under the monitorsByWatchId lock, joins this monitor
 * to the path's shared list and records the watch's file.
 */
package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.log4j.Logger;

public class JNotifyFileMonitor extends FileMonitor implements JNotifyListener 
{
	private static final Logger log = Logger.getLogger(JNotifyFileMonitor.class);
	
	static int mask = JNotify.FILE_ANY;

	// The file each watch ID was registered for, shared by every monitor. Synchronized, as monitors
	// register from their own threads while JNotify's thread reads it.
	private static final Map<Integer,File> fileByWatchId = Collections.synchronizedMap(new HashMap<Integer,File>());

	/**
	 * JNotify calls only the latest watch of a path, so every monitor of the path shares one list
	 * and hears each of the path's watch IDs through the dispatcher.
	 */
	private static final Map<String,List<JNotifyFileMonitor>> monitorsByPath = new HashMap<String,List<JNotifyFileMonitor>>();

	/**
	 * Watch ID to the same list object held in monitorsByPath, so a monitor added later for the
	 * path is reached through earlier IDs too; both maps are guarded by this map's lock.
	 */
	private static final Map<Integer,List<JNotifyFileMonitor>> monitorsByWatchId = new HashMap<Integer,List<JNotifyFileMonitor>>();

	private static final JNotifyListener dispatcher = new JNotifyListener() {
		public void fileCreated(int wd, String rootPath, String name) {
			for (JNotifyFileMonitor monitor : monitorsFor(wd)) monitor.fileCreated(wd, rootPath, name);
		}

		public void fileDeleted(int wd, String rootPath, String name) {
			for (JNotifyFileMonitor monitor : monitorsFor(wd)) monitor.fileDeleted(wd, rootPath, name);
		}

		public void fileModified(int wd, String rootPath, String name) {
			for (JNotifyFileMonitor monitor : monitorsFor(wd)) monitor.fileModified(wd, rootPath, name);
		}

		public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
			for (JNotifyFileMonitor monitor : monitorsFor(wd)) monitor.fileRenamed(wd, rootPath, oldName, newName);
		}
	};

	private static List<JNotifyFileMonitor> monitorsFor(int wd) {
		synchronized (monitorsByWatchId) {
			// Copied under the lock so callbacks run without holding it and later registrations
			// can't disturb the loop; an unknown ID gives an empty list, so the event is ignored.
			return new ArrayList<JNotifyFileMonitor>(monitorsByWatchId.getOrDefault(wd, Collections.<JNotifyFileMonitor>emptyList()));
		}
	}

	public JNotifyFileMonitor(Listener listener)
	{
		super(listener);
		// forces the JNotify class to load
		JNotify.class.getName();
	}
	
	@Override
	protected void onAddMonitoredFile(File file, boolean recurse) {
		try {
			int wd = JNotify.addWatch(file.getAbsolutePath(),mask,recurse,dispatcher);
			synchronized (monitorsByWatchId) {
				List<JNotifyFileMonitor> watching = monitorsByPath.computeIfAbsent(file.getAbsolutePath(), path -> new ArrayList<JNotifyFileMonitor>());
				watching.add(this);
				fileByWatchId.put(wd, file);
				monitorsByWatchId.put(wd, watching);
			}
		} catch(NoClassDefFoundError e) {
		    log.debug("NoClassDefFoundError adding, initialization not complete.");
		} catch(JNotifyException e) {
			// Thrown out of monitorFile; createFor catches it and falls back to FAM.
			throw new RuntimeException("Error watching file: " + file.getAbsolutePath(),e);
		}
	}

	@Override
	public void fileCreated(int wd, String rootPath, String name) 
	{
		// Created events report the watched root from the registration, with the new entry's name
		// kept separate.
		File file = fileByWatchId.get(wd);
		if(log.isDebugEnabled())
			log.debug("File created.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);
		notifyCreate(file,name);
	}

	@Override
	public void fileDeleted(int wd, String rootPath, String name) 
	{
		// Deleted and modified events are rebuilt from JNotify's root path and relative name.
		File file = new File(new File(rootPath),name);
		if(log.isDebugEnabled())
			log.debug("File deleted.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);
		notifyDelete(file);
	}

	@Override
	public void fileModified(int wd, String rootPath, String name) 
	{
		File file = new File(new File(rootPath),name);
		if(log.isDebugEnabled())
			log.debug("File changed.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);
		notifyChange(file);
	}

	@Override
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) 
	{
		File file = fileByWatchId.get(wd);
		if(log.isDebugEnabled())
			log.debug("File renamed.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " oldName: " + oldName + " newName: " + newName);
		// A rename with no old name, or to the same name, is reported as a creation; otherwise
		// root /a with x renamed to y gives a rename of /a/y with old name x.
		if(oldName == null)
			notifyCreate(file,newName); 
		else if(oldName.equals(newName))
			notifyCreate(file,newName);
		else if(!oldName.equals(newName))
			notifyRename(new File(new File(rootPath), newName), oldName);
	}
}

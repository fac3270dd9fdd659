/*
 * Base for file watchers and the factory that picks one. createFor keeps one monitor per absolute
 * path and listener, and builds it by trying JNotify on Linux, then FAM, then polling. Subclasses
 * implement onAddMonitoredFile to start watching and report through the notify methods, which wrap
 * the file in an event and pass it to the single listener with the monitor as source. monitorFile
 * is the entry point that keeps the files list and avoids registering a file twice.
 */
package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.Util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class FileMonitor 
{
	public class FileCreateEvent extends Event
	{
		public File within;
		public String created;
		
		public FileCreateEvent(File within, String name) 
		{
			this.within = within;
			this.created = name;
		}
		
		public String toString()
		{
			return "file created: " + created + " within: " + within.getAbsolutePath();
		}
	}

	public static class FileChangeEvent extends Event
	{
		public File changed;
		
		public FileChangeEvent(File changed)
		{
			this.changed = changed;
		}
		
		public String toString()
		{
			return "file changed: " + changed.getAbsolutePath();
		}
	}
	
	public static class FileDeleteEvent extends Event
	{
		public File deleted;
		
		public FileDeleteEvent(File deleted)
		{
			this.deleted = deleted;
		}
		
		public String toString()
		{
			return "file deleted: " + deleted.getAbsolutePath();
		}
	}
	
	
	/**
	 * Because it extends FileChangeEvent, a listener that tests for change events also receives
	 * renames.
	 */
	public static class FileRenameEvent extends FileChangeEvent
	{
		public String oldName;
		
		public FileRenameEvent(File changed, String oldName)
		{
			super(changed);
			this.oldName = oldName;
		}
		
		public String toString()
		{
			return "file renamed: " + changed.getAbsolutePath() + " old name: " + oldName;
		}
	}

	private static final Logger log = Logger.getLogger(FileMonitor.class);
	
	/**
	 * Absolute path, then listener, to the monitor built for that pair.
	 */
	private static Map<String,Map<Listener,FileMonitor>> monitorsByFile = new HashMap<String,Map<Listener,FileMonitor>>();

	/**
	 * Process-wide, so each fallback message is logged at most once.
	 */
	private static boolean warnedFam = false;
	private static boolean warnedJNotify = false;

	private final Listener listener;
	
	protected Collection<File> files = new Vector<File>();

	protected FileMonitor(Listener listener)
	{
		this.listener = listener;
	}
	
	public void monitorFile(File file, boolean recurse)
	{
		log.debug("Added monitored file:  " + file.getAbsolutePath());
		// File.equals compares path names, so the same file given in relative and absolute form is
		// registered twice, while re-adding an identical path does nothing.
		if (!files.contains(file)) {
			files.add(file);
			onAddMonitoredFile(file, recurse);
		}
	}

	protected abstract void onAddMonitoredFile(File file, boolean recurse);

	protected void notifyRename(File renamedFile, String oldName) {
		listener.onEvent(this,new FileRenameEvent(renamedFile, oldName));
	}
	
	protected void notifyChange(File changed) {
		listener.onEvent(this,new FileChangeEvent(changed));
	}
	
	protected void notifyDelete(File file) {
		listener.onEvent(this,new FileDeleteEvent(file));
	}
	
	public static FileMonitor createFor(Listener listener, File file) 
	{
		return createFor(listener, file, false);
	}
	
	public static FileMonitor createFor(Listener listener, File file, boolean recurse) {
		if(file.getAbsolutePath().contains("libcontrol"))
			log.debug("here");
		Map<Listener, FileMonitor> regd = monitorsByFile.get(file.getAbsolutePath());
		
		if (regd == null) {
			regd = new HashMap<Listener, FileMonitor>();
			monitorsByFile.put(file.getAbsolutePath(),regd);
		}
		
		// A pair that already has a monitor gets it back unchanged, and the recurse flag of this
		// call is then ignored.
		FileMonitor monitor = regd.get(listener);
		if (!regd.containsKey(listener)) {
			try {
				// When Util.isLinux() is false the try does nothing and monitor stays null, so FAM
				// is skipped and polling is used directly.
				if (Util.isLinux()) {
					// will throw ClassNotFoundException here 
					Class.forName("net.contentobjects.jnotify.JNotify");
					// Loaded by name so this class never links against JNotify directly; a watch
					// error from JNotifyFileMonitor arrives as a RuntimeException and lands in the
					// catch below.
					monitor = (FileMonitor) Class.forName("ca.pelvirex.java.file.JNotifyFileMonitor").
							getConstructor(Listener.class).newInstance(listener);
					monitor.monitorFile(file,recurse);
				}
			} catch (Throwable t) {
				// classNotFound, unsatisfiedLinkError, 
				try {
					if (!warnedJNotify) {
						log.debug("Unable to provide JNotify file monitoring, trying FAM: " + t.getMessage());
						warnedJNotify = true;
					} else if (!warnedJNotify) {
						log.warn("No async file modification listener implementation for windows, using polling.");	
					}
					monitor = new FAMFileMonitor(listener);
					monitor.monitorFile(file,recurse);
					if (!warnedFam) {
						log.debug("Unable to provide FAM file monitoring, falling back to Polled file monitoring.");
						warnedFam = true;
					}
				} catch (Throwable tt) {
					// A monitor that failed to register is dropped, so polling takes over.
					monitor = null;
					if (!warnedFam) {
						log.debug("Unable to provide FAM file monitoring, falling back to Polled file monitoring.");
						warnedFam = true;
					}
				}
			}
			if (monitor == null) {
				monitor = new PollingFileMonitor(listener);
				monitor.monitorFile(file,recurse);
			}
			log.debug("Monitoring with: " + monitor.getClass().getName());
			// Recorded only after a monitor is chosen, so a later call for the same path and
			// listener reuses it.
			regd.put(listener,monitor);
		}
		return monitor;
	}

	private static void monitorAll(FileMonitor monitor, File[] listFiles) {
		for(int i = 0; i < listFiles.length; i++) {
			File curr = listFiles[i];
			monitor.monitorFile(curr,true);
		}
	}

	protected void notifyCreate(File file, String name) {
		listener.onEvent(this,new FileCreateEvent(file,name));
	}
}

/*
 * Watches files and directories through a FAM connection and turns its Changed and Moved events
 * into change notifications. The constructor opens the connection and starts a daemon thread that
 * blocks on each next event and hands it to reportEvent. onAddMonitoredFile registers each path
 * and records the request ID it gets back in monitors, and reportEvent uses that map to find the
 * file an event belongs to. Changed or Moved events whose ID was never recorded are logged and
 * dropped.
 */
package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;

import com.arosii.io.fam.FAM;
import com.arosii.io.fam.FAMConnection;
import com.arosii.io.fam.FAMEvent;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class FAMFileMonitor extends FileMonitor {
	// check out documentation of com.arosii.io.fam.FAMEvent
	private static Logger log = Logger.getLogger(FAMFileMonitor.class);

	/**
	 * Request ID to watched file; filled by onAddMonitoredFile and read by the event thread.
	 */
	private Map<Integer,File> monitors = new TreeMap<Integer,File>();
	private FAMConnection conn;
	
	// event names, indexed by FAM event code
	private String[] EVENT_NAMES = new String[] { "",
		"Changed",
		"Deleted",
		"StartExecuting",
		"StopExecuting",
		"Created",
		"Moved",
		"Acknowledge",
		"Exists",
		"EndExists"
	};

	public FAMFileMonitor(Listener listener) {
		super(listener);
		this.conn = FAM.open("ClassMonitor");
		// A daemon, like the polling monitor's thread, so that watching does not keep the process
		// alive.
		Thread monitorThread = new Thread(new MonitorThread());
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	@Override
	protected void onAddMonitoredFile(File file, boolean recurse) {
		if(file.isDirectory()) {
			log.debug("Monitoring directory: " + file.getAbsolutePath());
			int reqID = conn.monitorDirectory(file.getAbsolutePath()).requestID();
			monitors.put(reqID,file);
			if(recurse) {
				File[] files = file.listFiles();
				// Each child goes through monitorFile, so the base class's duplicate check applies
				// and subdirectories recurse in turn; a null listing is skipped.
				for(int i = 0; files != null && i < files.length; i++) {
					monitorFile(files[i],true);
				}
			}
		} else {
			int reqID = conn.monitorFile(file.getAbsolutePath()).requestID();
			monitors.put(reqID,file);
		}
	}
	
	class MonitorThread implements Runnable {
		public void run() {
			while(true)
				reportEvent(conn.nextEvent()); // blocks until another file changes
		}
	}
	
	private void reportEvent(FAMEvent event) {
		if(event.getCode() == FAM.Changed || event.getCode() == FAM.Moved) {
			log.debug("Caught Change or Move FAMEvent: " + event + ".  Handling.");
			// handle changed event...
			log.debug("User data is " + (event.getUserdata() == null ? "null" : event.getUserdata() + " (" + event.getUserdata().getClass() + ")"));
			
			File file = monitors.get(event.requestID());
			if(file == null) {
				log.warn("Got unknown monitor id in event: " + event.requestID());
				return;
			}
			// A directory request reports only the entry's name, so it is joined to the directory:
			// dir /tmp and name a.txt give /tmp/a.txt.
			if (file.isDirectory()) {
				file = new File(file,event.getFilename());
			}
			notifyChange(file);
		} else {
			log.debug("Unhandled FAMEvent:" + event + " (" + EVENT_NAMES[event.getCode()] + ")");
		}
	}
}

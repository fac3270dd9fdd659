package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.log4j.Logger;

/**
 * FileMonitor backed by JNotify watches. The watch ID that JNotify returns maps each callback back
 * to its registered file.
 */
public class JNotifyFileMonitor extends FileMonitor implements JNotifyListener 
{
	private static final Logger log = Logger.getLogger(JNotifyFileMonitor.class);
	
	// JNotify event mask
	static int mask = 15;

	private final Map<Integer,File> fileByWatchId = new HashMap<Integer,File>();

	public JNotifyFileMonitor(Listener listener)
	{
		super(listener);
		// forces the JNotify class to load
		JNotify.class.getName();
	}
	
	@Override
	protected void onAddMonitoredFile(File file, boolean recurse) {
		try {
			fileByWatchId.put(JNotify.addWatch(file.getAbsolutePath(),mask,recurse,this), file);
		} catch(NoClassDefFoundError e) {
		    // When this error occurs, no watch is added and the file stays in the files list
		    // unwatched.
		    log.debug("NoClassDefFoundError adding, initialization not complete.");
		} catch(JNotifyException e) {
			// Rethrown unchecked. During createFor this sends creation on to the FAM fallback.
			throw new RuntimeException("Error watching file: " + file.getAbsolutePath(),e);
		}
	}

	@Override
	public void fileCreated(int wd, String rootPath, String name) 
	{
		// Create events report the registered watch root together with the new name. Delete and
		// modify events instead build the full path from rootPath and name.
		File file = fileByWatchId.get(wd);
		if(log.isDebugEnabled())
			log.debug("File created.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);
		notifyCreate(file,name);
	}

	@Override
	public void fileDeleted(int wd, String rootPath, String name) 
	{
		File file = new File(new File(rootPath),name);
		if(log.isDebugEnabled())
			log.debug("File deleted.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);
		notifyDelete(file);
	}

	@Override
	public void fileModified(int wd, String rootPath, String name) 
	{
		File file = new File(new File(rootPath),name);;
		if(log.isDebugEnabled())
			log.debug("File changed.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " name: " + name);;
		notifyChange(file);
	}

	@Override
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) 
	{
		File file = fileByWatchId.get(wd);
		if(log.isDebugEnabled())
			log.debug("File renamed.  Monitored: " + file.getAbsolutePath() + " rootPath: " + rootPath + " oldName: " + oldName + " newName: " + newName);
		// A rename with no old name, or with an unchanged name, is reported as a creation of
		// newName.
		if(oldName == null)
			notifyCreate(file,newName); 
		else if(oldName.equals(newName))
			notifyCreate(file,newName);
		else if(!oldName.equals(newName))
			notifyRename(new File(new File(rootPath), newName), oldName);
	}
}

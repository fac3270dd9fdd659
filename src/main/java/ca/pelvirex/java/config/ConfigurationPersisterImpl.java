package ca.pelvirex.java.config;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class ConfigurationPersisterImpl implements ConfigurationPersister {
	/**
	 * Daemon thread that flushes once the last change is older than the interval, waking at least
	 * every interval.
	 */
	public class FlushThread extends Thread{
		private boolean running;
		private long flushInterval=0;
		private final String mutex = "mutex";
		
		public FlushThread(long flushInterval){
			super("config-flush");
			super.setDaemon(true);
			this.flushInterval  = flushInterval;
			// Each shutdown hook calls flush(). A repeat is harmless because flush() does nothing
			// when no entries are pending.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				public void run(){
					shutdown();
				}
			});
		}
		
		public void run(){
			running = true;
			while(running){
				// lastChange of 0 means nothing is pending.
				if(lastChange > 0 && System.currentTimeMillis()-lastChange > flushInterval){
					if(!toWrite.isEmpty()){
						flush();
					}
				}
				synchronized (mutex) {
					try {
						// shutdown() wakes this wait so the loop can exit early.
						mutex.wait(flushInterval);
					} catch (InterruptedException e) {}
				}
			}

		}
		
		/**
		 * shutdown the background flush thread
		 * And flush any remaining entries
		 */
		public void shutdown(){
			flush();
			running = false;
			synchronized (mutex) {
				mutex.notifyAll();
			}	
		}
		
		
		
	}
	private static final Logger log = Logger.getLogger(ConfigurationPersister.class);
	
	
	private static final int FLUSH_INTERVAL = 2500;
	private final Vector<ConfigurationEntry> toWrite = new Vector<ConfigurationEntry>();
	private long lastChange = 0;
	/**
	 * Field initializers run before the constructor body, so an overriding createFlushThread runs
	 * before subclass fields are set.
	 */
	private final FlushThread flusher = createFlushThread();
	
	public ConfigurationPersisterImpl(){
		flusher.start();
		Runtime.getRuntime().addShutdownHook(new Thread(){
			public void run() {
				flusher.shutdown();
			}
		});
		
	}

	protected FlushThread createFlushThread() {
		return new FlushThread(FLUSH_INTERVAL);
	}
	
	/**
	 * Synchronized so the flush thread and shutdown hooks never write the same batch twice.
	 */
	public synchronized void flush(){
		if(!toWrite.isEmpty()){
			write(toWrite);
			log.debug("Wrote "+toWrite.size()+" entries.");
			toWrite.clear();
			lastChange= 0;
		}
	}
	
	/**
	 * Writes each of the given entries.
	 * 
	 * @param toWrite
	 */
	public void write(Vector<ConfigurationEntry> toWrite){
		for(ConfigurationEntry e : toWrite){
			this.write(e);
		}
	}
	
	public void write(ConfigurationEntry toWrite) {
		doWrite(toWrite);
		((ConfigurationEntryImpl)toWrite).isDefault = false;
	}

	protected abstract void doWrite(ConfigurationEntry toWrite);
	
	/**
	 * No-op
	 */
	public void init(){}

	public void onChange(ConfigurationEntry e) {
		write(e);
	}
	
	/**
	 * Assigns the overridden value from this persister's source
	 * to a configuration entry, and writes the entry
	 * if its relevance is Common or higher
	 */
	public void setOverridenValue(ConfigurationEntry m){
		final Object o = getOverridenValue(m);
		if(o != null){
			((ConfigurationEntryImpl)m).setValueQuiet(o);
			((ConfigurationEntryImpl)m).setLocation(getLocation());
			((ConfigurationEntryImpl)m).isDefault = false;
		}
		// Common relevance or higher is written even when there is no override.
		if(m.getRelevance().ordinal() >= ConfigurationEntry.Relevance.Common.ordinal()){
			write(m);
		}
	}
	
	protected String getLocation(){
		return this.getClass().getSimpleName();
	}

	/**
	 * Get a value for an override
	 * @return
	 */
	protected abstract Object getOverridenValue(ConfigurationEntry entry);

	/**
	 * Test to see if an override exists 
	 * for a configuration entry
	 * @param entry
	 * @return
	 */
	public abstract boolean hasOverridenValue(ConfigurationEntryImpl entry);
}

/*
 * Captures log4j events into an in-memory list instead of writing them anywhere, so running code
 * can read back what was logged. Each construction publishes itself through a static field, and
 * getInstance fails with setup instructions until log4j has created one from the configuration.
 * Readers either take the live list or a filtered copy of the events newer than a timestamp.
 */
package ca.pelvirex.java.log;

import ca.pelvirex.java.collection.MaxSizeArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class BufferedAppender extends AppenderSkeleton {
	
	private static BufferedAppender instance;
	
	public static class BuffArrayList<E> extends ArrayList<E>{
		private static final long serialVersionUID = 1L;
		private int maxLength;
		
		public BuffArrayList(int maxLength){
			super();
			this.maxLength = maxLength;
		}

		@Override
		public boolean add(E e) {
			// Makes room by dropping the last element, not the first: with maxLength 3, adding d
			// to [a, b, c] gives [a, b, d].
			while (size()>=maxLength){
				super.remove(size()-1);
			}
			return super.add(e);
		}
	}

	List<LoggingEvent> buffer = new MaxSizeArrayList<LoggingEvent>(100);
	
	public BufferedAppender(){
		// A later construction replaces the published instance.
		instance = this;
	}

	@Override
	protected void append(LoggingEvent event) {
		buffer.add(event);
	}

	@Override
	public void close() {
		buffer.clear();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}


	public static BufferedAppender getInstance() {
		if (instance == null){
			throw new RuntimeException(
					new StringBuilder().
					append("Buffered appender not in use.\n").
					append(" Add to log4j config: ").
					append(LogManager.getConfigurationFile() == null ? "etc/logging.xml" : LogManager.getConfigurationFile().getAbsolutePath()).
					append("\n").
					append("&lt;appender name=\"BUFF\" class=\"").
					append(BufferedAppender.class.getName()).
					append("\"/&gt;\n").
					append("and\n").
					append("&lt;appender-ref ref=\"BUFF\"/&gt;\n").
					append("to &lt;root&gt; block").toString()
					);
		}
		return instance;
	}


	public List<LoggingEvent> getEvents() {
		// The live buffer itself, so later appends and close show through it.
		return buffer;
	}

	/**
	 * Strictly later than time: an event stamped exactly at time is left out. Returns a new list
	 * each call. Holds the appender's lock, which log4j holds while it appends.
	 */
	public synchronized List<LoggingEvent>getEventsSince(long time) {
		List<LoggingEvent> results = new ArrayList<LoggingEvent>();
		Iterator<LoggingEvent> i = buffer.iterator();
		while (i.hasNext()){
			LoggingEvent e = i.next();
			if (e.timeStamp>time){
				results.add(e);
			}
		}
		return results;
	}
	
}

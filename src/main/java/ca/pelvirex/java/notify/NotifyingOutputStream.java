/*
 * Acts as a PrintStream that hands each println(String) line to a single listener as a
 * ReadLineEvent, then prints it to the wrapped stream and logs it at info level. Other print and
 * write calls pass straight through without an event.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class NotifyingOutputStream extends PrintStream {

	/**
	 * This is an inner, non-static class, so each event is tied to the stream instance that
	 * created it.
	 */
	public class ReadLineEvent extends Event {
		public String line;
		
		public ReadLineEvent(String line) {
			this.line = line;
		}
	}
	
	private static final Logger log = Logger.getLogger(NotifyingOutputStream.class);
	
	private final Listener 		listener;

	public NotifyingOutputStream(Listener evtListener, OutputStream wrapped) {
		super(wrapped);
		listener = evtListener;
	}

	public NotifyingOutputStream(Listener evtListener) {
		this(evtListener, System.out);
	}

	public void println(String line) {
		// The listener's return value is ignored; if it throws, the exception propagates and the
		// line is neither printed nor logged.
		listener.onEvent(this, new ReadLineEvent(line));
		super.println(line);
		log.info(line);
	}
}

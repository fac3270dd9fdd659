package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

/**
 * Standard interface for listening for {@link Event}s
 * 
 *
 */
public interface Listener {
	
	/**
	 * Notify the listener of the given event.
	 * @param notifier
	 * @param event
	 * @return true if the event is to be continued to be received. false
	 * if there are no more events required.
	 */
	public boolean onEvent(Object notifier, Event event);
}

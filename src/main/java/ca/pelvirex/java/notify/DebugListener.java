/*
 * Logs every event with its notifier at debug level, and always asks to keep receiving events.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import org.apache.log4j.Logger;

public class DebugListener implements Listener {

	private static final Logger	log = Logger.getLogger(DebugListener.class);
	
	public boolean onEvent(Object notifier, Event event) {
		log.debug("Event: "+notifier+" - "+event);
		return true;
	}

}

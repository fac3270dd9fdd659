/*
 * Serves as a default listener: it logs each event and its runtime class name at debug level, and
 * always stays subscribed.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import org.apache.log4j.Logger;

public class ListenerImpl implements Listener
{

	private Logger log = Logger.getLogger(this.getClass());

	@Override
	public boolean onEvent(Object notifier, Event event)
	{
		log.debug("Unhandled event: " + event + " (" + event.getClass().getName() + ")");
		return true;
	}

}

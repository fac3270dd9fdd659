/*
 * Event carrying a shutdown message, which ShutDown posts on the message bus.
 */
package ca.pelvirex.java.shutdown;

import ca.pelvirex.java.notify.event.Event;

public class ShutdownEvent extends Event
{

	public ShutdownEvent(String msg)
	{
		super(msg);
	}
	
}

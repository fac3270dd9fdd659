/*
 * Holds a per-instance list of listeners and delivers each event to them in order, dropping any
 * listener that answers false. Exceptions from listeners are logged, not rethrown.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Standard class for notifying listeners.
 * 
 * 
 */
public class NotifierImpl implements Notifier
{

	private static final Logger log = Logger.getLogger(NotifierImpl.class);
	/**
	 * addListener and removeListener are not synchronized on this object; each one goes through
	 * the Vector's own locking. The list allows duplicates and nulls.
	 */
	protected Collection<Listener> listeners = new Vector<Listener>();

	/**
	 * This list is reused between calls; notify is synchronized, so only one delivery pass uses it
	 * at a time.
	 */
	private List<Listener> toRemove = new ArrayList<Listener>();

	public NotifierImpl()
	{
	}

	public NotifierImpl(Listener listener)
	{
		addListener(listener);
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
		log.debug("Now have: " + listeners.size() + " listeners.");
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
		log.info("Now have: " + listeners.size() + " listeners.");
	}

	public void removeListeners() 
	{
		listeners.clear();
	}

	public synchronized void notify(Event event)
	{
		// Passes this instance as the notifier; subclasses can call the protected overload to name
		// another source.
		notify(this, event);
	}

	protected synchronized void notify(Object notifier, Event event)
	{
		if (!listeners.isEmpty())
		{
			log.debug("NOTIFYING: " + event);

			if (!toRemove.isEmpty())
				toRemove.clear();

			// Over a copy, so a listener may be added or removed meanwhile, from onEvent too.
			Iterator<Listener> i = new ArrayList<Listener>(listeners).iterator();
			while (i.hasNext())
			{
				Listener listener = i.next();
				// Null entries, such as one added through addListener(null), are skipped, not
				// called.
				if (listener != null)
				{
					try
					{
						if (!listener.onEvent(notifier, event))
						{
							toRemove.add(listener);
						}
					} catch (Throwable t)
					{
						log.warn("Error notifying: " + listener, t);
					}
				}
			}

			// removeAll drops every copy of each listener that answered false.
			if (!toRemove.isEmpty())
				listeners.removeAll(toRemove);

		}

	}

}

/*
 * Keeps one static, app-wide registry of listeners, keyed four ways: by event class, by notifier
 * object, by notifier class then event class, and with no key for global listeners. The subscribe
 * methods fill these tables, creating each list the first time it is needed. notify then walks the
 * matching lists in turn and drops any listener that answered false. All state is static and
 * shared. Most methods synchronize on the MessageBus class, so subscribing and delivery take the
 * same lock.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Create app-global message bus.
 * 
 */
public class MessageBus
{
	private static final Logger log = Logger.getLogger(MessageBus.class);

	/**
	 * Maps a notifier's class to an event class and then to listeners; notify matches both by
	 * exact runtime class through getClass(), so registering a superclass or a subclass finds
	 * nothing.
	 */
	private static Map<Class<?>, Map<Class<? extends Event>, List<Listener>>> listenersByEventClassByNotificationClass = new HashMap<Class<?>, Map<Class<? extends Event>, List<Listener>>>();

	/**
	 * Lists here are Vectors created by subscribe; since subscribe never checks for duplicates, a
	 * listener added twice is called twice for each event.
	 */
	private static Map<Class<? extends Event>, List<Listener>> listenersByEventClass = new HashMap<Class<? extends Event>, List<Listener>>();

	private static List<Listener> globalListeners = new ArrayList<Listener>();

	/**
	 * Keyed by the notifier object itself, through its equals and hashCode; HashMap allows a null
	 * key, so subscribeToAllFrom(null, l) receives events sent with a null notifier.
	 */
	private static Map<Object, List<Listener>> listenersBySource = new HashMap<Object, List<Listener>>();
	
	/**
	 * Subscribes the listener, through subscribe, to each class that the ReflectionCache for
	 * parentClass returns under Event.class; the unchecked cast assumes those classes are Event
	 * types.
	 */
	public static void subscribeToAllIn(Class<?> parentClass, Listener listener) {
		List<Class<?>> classes = ReflectionCache.getCache(parentClass)
				.getClasses(Event.class);
		if (!classes.isEmpty()) {
			Iterator<Class<?>> i = classes.iterator();
			while (i.hasNext()) {
				subscribe((Class<? extends Event>) i.next(), listener);
			}
		}
	}

	/**
	 * Looks only at event-class and global listeners, not at per-source or per-notifier-class
	 * ones; a list that has been emptied stays in the map, so it still counts as true.
	 */
	public static boolean hasListeners(Class<?> eventClass)
	{
		return listenersByEventClass.get(eventClass) != null
				|| !globalListeners.isEmpty();
	}

	public static synchronized void subscribe(Class<? extends Event> eventType,
			Listener listener)
	{
		List<Listener> listeners = listenersByEventClass.get(eventType);
		if (listeners == null)
		{
			listeners = new Vector<Listener>();
			listenersByEventClass.put(eventType, listeners);
		}
		log.debug("Subscribed: " + listener + " to " + eventType.getName());
		listeners.add(listener);
	}
	
	public static synchronized void subscribe(Listener listener)
	{
		globalListeners.add(listener);
	}

	/**
	 * Delivery order: listeners for the event class, then for this notifier object, then for the
	 * notifier's class and event class, then global ones. A listener returning false is dropped
	 * from that list after its pass; one that throws is logged and kept. Subscribing takes the
	 * same lock.
	 */
	public static synchronized void notify(Object notifier, Event event)
	{
		// One scratch list serves all four passes; it is cleared after each removeAll so that one
		// list's dropped listeners are not removed from the next list.
		List<Listener> toRemove = new ArrayList<Listener>();
		
		List<Listener> curr = listenersByEventClass.get(event.getClass());
		if (curr != null)
		{
			Iterator<Listener> i = curr.iterator();
			while (i.hasNext())
			{
				Listener listener = i.next();
				try
				{
					if (!listener.onEvent(notifier, event))
					{
						toRemove.add(listener);
					}
				} catch (Throwable t)
				{
					log.warn("Ate exception from: "
							+ listener.getClass().getName(), t);
				}
			}
			if (!toRemove.isEmpty()) {
				// removeAll drops every entry equal to a listener that answered false, including
				// duplicate subscriptions.
				curr.removeAll(toRemove);
				toRemove.clear();
			}
		}
		
		curr = listenersBySource.get(notifier);
		if (curr != null)
		{
			Iterator<Listener> i = curr.iterator();
			while (i.hasNext())
			{
				Listener listener = i.next();
				try
				{
					if (!listener.onEvent(notifier, event))
					{
						toRemove.add(listener);
					}
				} catch (Throwable t)
				{
					log.warn("Ate exception from: "
							+ listener.getClass().getName(), t);
				}
			}
			if (!toRemove.isEmpty()) {
				curr.removeAll(toRemove);
				toRemove.clear();
			}
		}
		
		// This pass needs a notifier, because notifier.getClass() is called on it; a null notifier
		// skips straight to the global listeners.
		if (notifier != null)
		{
			Map<Class<? extends Event>, List<Listener>> currListenersByEventClass = listenersByEventClassByNotificationClass
					.get(notifier.getClass());
			if (currListenersByEventClass != null)
			{
				curr = currListenersByEventClass.get(event.getClass());
				if (curr != null)
				{
					Iterator<Listener> i = curr.iterator();
					while (i.hasNext())
					{
						Listener listener = i.next();
						try
						{
							if (!listener.onEvent(notifier, event))
							{
								toRemove.add(listener);
							}
						} catch (Throwable t)
						{
							log.warn("Ate exception from: "
									+ listener.getClass().getName(), t);
						}
					}
					if (!toRemove.isEmpty()) {
						curr.removeAll(toRemove);
						toRemove.clear();
					}
				}
			}
		}
		
		curr = globalListeners;
		if (!curr.isEmpty()) {
			// Iterates over a copy; because the lock is reentrant, a global listener can call
			// subscribe(listener) from its onEvent without disturbing this loop.
			List<Listener> listeners = new ArrayList<Listener>(curr);
			Iterator<Listener> i = listeners.iterator();
			while (i.hasNext())
			{
				Listener listener = i.next();
				try
				{
					if (!listener.onEvent(notifier, event))
					{
						toRemove.add(listener);
					}
				} catch (Throwable t)
				{
					log.warn("Ate exception from: "
							+ listener.getClass().getName(), t);
				}
			}
			if (!toRemove.isEmpty()) {
				curr.removeAll(toRemove);
				toRemove.clear();
			}
		}
		
	}

	public static synchronized void subscribeToAllFrom(Object src, Listener listener)
	{
		List<Listener> listeners = listenersBySource.get(src);
		if (listeners == null) {
			listeners = new ArrayList<Listener>();
			listenersBySource.put(src, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Only removes the listener from per-source lists; its subscriptions by event class, by
	 * notifier class and as a global listener stay. It removes every equal entry and leaves empty
	 * lists in the map.
	 */
	public static synchronized void unsubscribe(Listener listener)
	{
		List<Listener> toRemove = new ArrayList<Listener>();
		for (List<Listener> listeners:listenersBySource.values()) {
			toRemove.clear();
			for (Listener curr:listeners) {
				if (curr.equals(listener)) {
					toRemove.add(curr);
				}
			}
			listeners.removeAll(toRemove);
		}
	}

	public static synchronized void subscribeToEventFrom(Class<?> notifyingClass,
			Class<? extends Event> eventClass, Listener listener)
	{
		Map<Class<? extends Event>, List<Listener>> currListenersByEventClass = listenersByEventClassByNotificationClass
				.get(notifyingClass);
		if (currListenersByEventClass == null)
		{
			currListenersByEventClass = new HashMap<Class<? extends Event>, List<Listener>>();
			listenersByEventClassByNotificationClass.put(notifyingClass,
					currListenersByEventClass);
		}

		List<Listener> currListeners = currListenersByEventClass
				.get(eventClass);
		if (currListeners == null)
		{
			currListeners = new ArrayList<Listener>();
			currListenersByEventClass.put(eventClass, currListeners);
		}

		// Only this kind of subscription is deduplicated; the same listener added twice for a
		// class pair is stored once.
		if (!currListeners.contains(listener))
			currListeners.add(listener);
	}

	/**
	 * This method is not synchronized itself; each pair is registered under the lock one at a
	 * time, so a concurrent notify may see only part of the set. An empty array subscribes
	 * nothing.
	 */
	public static void subscribeToEventsFrom(Class<?> notifyingClass,
			Class<? extends Event>[] eventClasses, Listener listener)
	{

		for (Class<? extends Event> currEvClass : eventClasses)
		{
			subscribeToEventFrom(notifyingClass, currEvClass, listener);
		}

	}

}

/*
 * Keeps one-shot notification requests, grouped by the key of each request's condition, and fires
 * them when a matching condition is triggered. A later triggerNotification with a condition of the
 * same key asks each stored condition whether that trigger satisfies it. It drops every request
 * that is satisfied and calls its listener. Sync requests run on the triggering thread, while
 * async ones are queued and drained in order by background threads. The request map is guarded by
 * syncHook, and the pending queue relies on its own Vector lock.
 */
package ca.pelvirex.java.notify.condition;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A manager for conditions, that notifies listeners when conditions are met.
 */
public class NotificationManager
{
    private static Logger log = Logger.getLogger(NotificationManager.class);
    /**
     * Entry named managerClass, built with this class; the static block asks it for the instance
     * that becomes the shared manager.
     */
    private static final ClassConfigurationEntry CFG_MANAGER_CLASS = new ClassConfigurationEntry("managerClass", NotificationManager.class, "Class of instances of NotificationManager.");
    private static NotificationManager mgr;

    static
    {
        try
        {
            mgr = (NotificationManager)CFG_MANAGER_CLASS.newInstance();
        }
        catch(Exception e)
        {
            log.warn("No notification manager assigned due to error", e);
        }
    }

    /**
     * Maps a condition key to its live requests, with at most one request per listener under a
     * key. Lists are never taken out of the map, even once empty.
     */
    private final Map<Object, List<ListenerWrapper>> listenersByConditionKey = new HashMap<> (10);
    private final Object syncHook = new Object();
    /**
     * Async notifications waiting to run, oldest first: filled by triggerNotification and drained
     * by NotificationThread.
     */
    private final List<PendingNotification> pendingNotifications = new Vector<> (10);

    /**
     * Returns the instance made in the static block, or null when creating it threw.
     */
    public static NotificationManager getManager ( )
    {
        return mgr;
    }

    public void addNotificationRequest ( NotificationCondition condition, NotificationListener listener )
    {
        addNotificationRequest (condition, true, listener);
    }

    /**
     * Each element is cast to NotificationCondition, so an element of another type throws
     * ClassCastException after the earlier ones are registered. Two conditions with the same key
     * replace each other for this listener, and only the later one is kept.
     */
    public void addNotificationRequest ( List conditions, NotificationListener listener )
    {
        for ( Iterator i = conditions.iterator( ); i.hasNext( ); )
        {
            addNotificationRequest ( (NotificationCondition) i.next( ), true, listener );
        }
    }

    public void addNotificationRequest ( NotificationCondition[] conditions, NotificationListener listener )
    {
        for ( int i = 0; i < conditions.length; i++ )
        {
            addNotificationRequest (conditions[ i ], true, listener);
        }
    }

    public void addAsyncNotificationRequest ( NotificationCondition condition, NotificationListener listener )
    {
        addNotificationRequest (condition, false, listener);
    }

    /**
     * Registers under condition.getKey(). Any request by an equal listener under that key is
     * dropped first, so registering again replaces the old condition and sync flag.
     */
    private void addNotificationRequest ( NotificationCondition condition, boolean isSync, NotificationListener listener )
    {
        synchronized (syncHook)
        {
            List<ListenerWrapper> listeners = listenersByConditionKey.get(condition.getKey());
            if (listeners == null)
            {
                listeners = new Vector<> (2);
                listenersByConditionKey.put (condition.getKey(), listeners);
            }
            else
            {
                // The lists hold wrappers, so an earlier request of this listener is found by them.
                listeners.removeIf (wrapper -> wrapper.listener.equals (listener));
            }

            listeners.add (new ListenerWrapper (listener, condition, isSync));
            log.debug ("Added new " + (isSync ? "" : "async ") + "notifcation condition: " + condition.getKey() + "->" + listener);
        }
    }

    /**
     * Matches by key only: every request of this listener under the condition's key is removed,
     * whatever its stored condition.
     */
    public void removeNotificationRequest ( NotificationCondition condition, NotificationListener listener )
    {
        synchronized (syncHook)
        {
            List<ListenerWrapper> listeners = listenersByConditionKey.get(condition.getKey());
            if (listeners != null)
            {
                listeners.removeIf (wrapper -> wrapper.listener.equals (listener));
            }
        }
    }

    /**
     * Removes the listener's requests under every key, leaving any emptied lists in the map.
     */
    public void removeNotificationRequest ( NotificationListener listener )
    {
        synchronized (syncHook)
        {
            for ( Iterator entries = listenersByConditionKey.values().iterator(); entries.hasNext(); )
            {
                List<ListenerWrapper> currListeners = (List<ListenerWrapper>) entries.next();
                if (currListeners != null)
                {
                    currListeners.removeIf (wrapper -> wrapper.listener.equals (listener));
                }
            }
        }
    }

    /**
     * Looks up requests by the triggering condition's key, then lets each stored condition decide
     * through triggeredBy. Example: two requests under key K, one accepting the trigger and one
     * refusing it; the first is removed and notified, and the second stays for a later trigger.
     */
    public void triggerNotification ( NotificationSource source, NotificationCondition condition  )
    {
        List listeners;
        synchronized (syncHook)
        {
            listeners = listenersByConditionKey.get(condition.getKey());
        }
        log.debug ("Triggering notification: " + condition.getKey ());
        if (listeners != null)
        {
            // Over a copy, so a listener may ask again from onNotify; each request is dropped
            // once it is notified, and the others wait for a later trigger.
            for ( Iterator toNotify = new ArrayList (listeners).iterator(); toNotify.hasNext(); )
            {
                ListenerWrapper currWrapper = (ListenerWrapper) toNotify.next();
                if (currWrapper.condition.triggeredBy (condition))
                {
                    // ListenerWrapper does not override equals, so this removes exactly this
                    // wrapper and not a newer one the listener may have added.
                    listeners.remove (currWrapper);
                    log.debug ("Notifying: " + currWrapper.listener);
                    if (currWrapper.isSync)
                    {
                        try
                        {
                            // A throwing sync listener is only logged, so the remaining requests
                            // are still checked and notified.
                            currWrapper.listener.onNotify(source, condition);
                        }
                        catch ( Throwable t )
                        {
                            log.error ("Caught Throwable during notification.", t);
                        }
                    }
                    else
                    {
                        pendingNotifications.add (new PendingNotification(currWrapper.listener, source, condition));
                    }
                }
                else if (log.isDebugEnabled ())
                {
                    log.debug ("Did not trigger like keyed condition: " + currWrapper.condition);
                }
            }
        }

        // A new thread starts on every trigger while the queue is non-empty, so several may drain
        // it at once.
        if (!pendingNotifications.isEmpty ())
        {
            new NotificationThread ().start ();
        }
    }

    @Override
    protected void finalize ( ) throws Throwable
    {
        log.info ("destroy");
        super.finalize ( );
    }

    /**
     * One stored request: the listener, the condition it waits for, and whether it runs on the
     * triggering thread.
     */
    private class ListenerWrapper
    {
        public NotificationListener listener = null;
        public boolean isSync = true;
        public NotificationCondition condition = null;

        public ListenerWrapper ( NotificationListener listener, NotificationCondition condition, boolean isSync )
        {
            this.listener = listener;
            this.isSync = isSync;
            this.condition = condition;
        }
    }

    private class PendingNotification
    {
        public NotificationListener listener = null;
        public NotificationSource source = null;
        public NotificationCondition condition = null;

        public PendingNotification ( NotificationListener listener, NotificationSource source, NotificationCondition condition )
        {
            this.listener = listener;
            this.source = source;
            this.condition = condition;
        }
    }

    private class NotificationThread extends Thread
    {
        public NotificationThread ( )
        {
            super ("NotificationThread");
        }

        @Override
        public void run ( )
        {
            // Loops until it finds the queue empty, so items queued while it works are run by it
            // too.
            while (true)
            {
                // Taken in one step, so two threads never take the same one.
                PendingNotification currPending;
                synchronized (pendingNotifications)
                {
                    if (pendingNotifications.isEmpty ())
                    {
                        break;
                    }
                    currPending = pendingNotifications.remove (0);
                }
                try
                {
                    currPending.listener.onNotify(currPending.source, currPending.condition);
                }
                catch ( Throwable t )
                {
                    log.error ("Caught Throwable during notification.", t);
                }
            }
        }
    }
}

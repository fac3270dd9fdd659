/*
 * Data-free event that JarDirClassReloader posts on MessageBus when its watched jars change.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.notify.event.Event;

public class ReloadRequiredEvent extends Event
{
}

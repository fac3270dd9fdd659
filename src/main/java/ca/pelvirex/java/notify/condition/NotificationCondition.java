/*
 * Condition that listeners wait on: requests are grouped by getKey and matched through
 * triggeredBy.
 */
package ca.pelvirex.java.notify.condition;

public interface NotificationCondition
{
    boolean triggeredBy(NotificationCondition nc);

    Object getKey();
}

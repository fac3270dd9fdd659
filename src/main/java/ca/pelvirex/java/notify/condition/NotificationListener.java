/*
 * Callback told which source triggered the condition it waited on.
 */
package ca.pelvirex.java.notify.condition;

public interface NotificationListener
{
    void onNotify(NotificationSource source, NotificationCondition condition);
}

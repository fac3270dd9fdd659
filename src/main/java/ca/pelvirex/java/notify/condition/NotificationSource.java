package ca.pelvirex.java.notify.condition;

/**
 *
 * A marker interface
 *
 */
public interface NotificationSource
{
}

package ca.pelvirex.java.notify;

/**
 * Standard class for notifying listeners.
 * 
 * 
 */
public abstract class RunnableNotifier extends NotifierImpl implements Runnable
{

}

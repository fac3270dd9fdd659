package ca.pelvirex.java.notify;

/**
 * Standard class for notifying listeners.
 * 
 * 
 */
public interface Notifier
{

	/**
	 * Register a {@link Listener} with this Notifier
	 * 
	 * @param listener
	 */
	public void addListener(Listener listener);

	/**
	 * Unregister a {@link Listener} from this Notifier
	 * 
	 * @param listener
	 */
	public void removeListener(Listener listener);

	/**
	 * Unregister all {@link Listener}s from this Notifier
	 */
	public void removeListeners();

}

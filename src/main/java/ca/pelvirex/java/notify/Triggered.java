package ca.pelvirex.java.notify;

/**
 * Timer calls onTrigger on a new thread for each firing.
 */
public interface Triggered
{
	/**
	 * Called when the Triggered delay has passed.
	 * @return true if the trigger should continue to be called.
	 * false, otherwise.
	 */
	public boolean onTrigger();
	
}

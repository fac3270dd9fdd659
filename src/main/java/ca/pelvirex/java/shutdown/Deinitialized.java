/*
 * Callback that ShutDown runs during shutdown; anything it throws is printed and not propagated.
 */
package ca.pelvirex.java.shutdown;

public interface Deinitialized
{
	public void onShutDown() throws Throwable;
	
}

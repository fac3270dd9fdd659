/*
 * Turns lazy loading on or off; LazyInterceptor answers both methods from its own flag.
 */
package ca.pelvirex.java.proxy;

public interface LazyLoading {
	public void setLazyLoading(boolean enabled);
	boolean isLazyLoading();
}

package ca.pelvirex.java.collection;

/**
 * <p>Interface for something to cache an item.  It's like a map.</p>
 */
public interface Cacher {
	public Object getCached(Object key);
	/**
	 * cacheDuration is given per entry, so entries may live for different times.
	 */
	public void cache(Object key, Object value, long cacheDuration);
	public void flush(Object key);
}

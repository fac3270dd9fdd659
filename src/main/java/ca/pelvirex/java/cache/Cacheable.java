/*
 * A flag that CacheManager sets when an entry replaces another and clears when the entry is
 * removed.
 */
package ca.pelvirex.java.cache;

public interface Cacheable {

    public void setFromCache(boolean cached);

    public boolean fromCache();

}

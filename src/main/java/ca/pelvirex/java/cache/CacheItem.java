/*
 * Declares a cache entry: a key, a display name, a value, a refuse flag, dependant entries, a
 * creation timestamp and an expiry duration in milliseconds.
 */
package ca.pelvirex.java.cache;

import java.util.Date;
import java.util.List;

public interface CacheItem {

    /**
     * Marks a duration that never runs out.
     */
    public static final long EXPIRE_NEVER = -1L;
    public Object getKey();
    public String getName();
    public Object getValue();
    public void setRefuse(boolean refuse);
    public boolean refused();
    public void addDependant(CacheItem item);
    public List<CacheItem> getDependants();
    public Date getTimeStamp();

    public long getExpireDuration();
    public void setExpireDuration(long after);

}

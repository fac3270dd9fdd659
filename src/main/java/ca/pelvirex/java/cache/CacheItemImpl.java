/*
 * Holds one cache entry with its key, display name, value, refuse flag, dependant entries,
 * creation timestamp and an expiry countdown. setExpireDuration sets both the full duration and
 * the remaining time. tick subtracts elapsed milliseconds from the remaining time and reports
 * whether any is left, and resetExpire restores the full duration. CacheManager drives these
 * calls: its expiry thread ticks the countdown and each lookup resets it. Because the class is
 * Serializable, entries can be written out with the manager's list.
 */
package ca.pelvirex.java.cache;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheItemImpl implements CacheItem, Serializable {

    private Object key = null;
    private String name = null;
    private Object value = null;
    /**
     * Entries that CacheManager removes before this one whenever this one is removed. Duplicates
     * are kept as added.
     */
    private List dependants = new ArrayList();
    private boolean refuse = false;
    /**
     * Set when the object is constructed.
     */
    private Date timestamp = new Date();
    private long expireDuration = CacheItem.EXPIRE_NEVER;
    /**
     * Remaining milliseconds. It holds EXPIRE_NEVER until setExpireDuration is called.
     */
    private long expireLeft = CacheItem.EXPIRE_NEVER;

    public CacheItemImpl ( Object key, String name, Object value ) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public Object getKey ( ) {
        return key;
    }

    public String getName ( ) {
        return name;
    }

    public Object getValue ( ) {
        return value;
    }

    public void setRefuse ( boolean refuse ) {
        this.refuse = refuse;
    }

    public boolean refused ( ) {
        return refuse;
    }

    private String getKeyAsString ( ) {
        return key != null ? key.toString() : null;
    }

    private void setKeyAsString ( String key ) {
    }

    private String getClassName ( ) {
        return value != null ? value.getClass().getName() : null;
    }

    private void setClassName ( String name ) {
    }

    private String getTimestampAsString ( ) {
        return DateFormat.getInstance().format( timestamp );
    }

    private void setTimestampAsString ( String timestamp ) {
    }

    public Date getTimeStamp ( ) {
        return timestamp;
    }

    public void addDependant ( CacheItem item ) {
        dependants.add( item );
    }

    public List getDependants ( ) {
        return dependants;
    }

    public String toString ( ) {
        // Expiry details are appended only once a duration is set, for example "'x' key='k'
        // (java.lang.String) expires in 10000 of 15000".
        return "'" + name + "' key='" + key + "' (" + (value != null ? value.getClass().getName() : "null") + ")" + (expireDuration != EXPIRE_NEVER ? ( " expires in " + expireLeft + " of " + expireDuration ) : "");
    }

    public long getExpireLeft ( ) {
        return expireLeft;
    }

    public long getExpireDuration ( )
    {
        return expireDuration;
    }

    public void setExpireDuration ( long expireAfterMillis )
    {
        expireDuration = expireAfterMillis;
        expireLeft = expireAfterMillis;
    }

    public boolean tick ( long toSubtract )
    {
        // Example: with 12000 left, tick(5000) leaves 7000 and returns true, the next call leaves
        // 2000, and the third leaves -3000 and returns false. Exactly zero also returns false.
        expireLeft -= toSubtract;
        return expireLeft > 0L;
    }

    public void resetExpire ( )
    {
        // CacheManager.getItem calls this on each access, so an entry that keeps being read never
        // counts down to removal.
        expireLeft = expireDuration;
    }

}

/*
 * Maps keys to values with a sliding lifetime. Each successful get restarts the key's age, and a
 * get on an entry idle for ageInS seconds or longer drops it and returns null. Stale entries are
 * removed only when they are read, and the maps are not synchronized.
 */
package ca.pelvirex.java.cache;

import java.util.HashMap;
import java.util.Map;

public class MRUCache {

    private long ageInMS;

    private Map<Object, Object> items = new HashMap<Object, Object>();
    private Map<Object, Long> ages = new HashMap<Object, Long>();

    public MRUCache(int ageInS) {
        this.ageInMS = ageInS * 1000;
    }

    public Object get(Object key) {
        Object result = items.get(key);
        // A stored null value reads as a miss and never refreshes its age.
        if (result != null) {
            Long last = ages.get(key);
            if (last != null && last + ageInMS > System.currentTimeMillis()) {
                ages.put(key, System.currentTimeMillis());
                return result;
            } else {
                items.remove(key);
                ages.remove(key);
            }
        }
        return null;
    }

    public void put(Object key, Object val) {
        items.put(key, val);
        ages.put(key, System.currentTimeMillis());
    }

}

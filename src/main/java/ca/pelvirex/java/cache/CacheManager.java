/*
 * Keeps a cache of CacheItem entries in two collections, a list and a map by key. One shared
 * manager is built in a static block from the managerClass configuration entry and is returned by
 * getManager. Construction reloads entries serialized to the configured cache file, starts the
 * expiry thread and registers a shutdown hook that writes the list back. Entries enter through the
 * addItem overloads and leave through getValue, getItem and removeItem. A refused entry stays
 * stored but blocks both replacement and retrieval, and removal cascades through dependants.
 * addItem(CacheItem), getItem, removeItem, saveCache and the expiry scan all synchronize on the
 * manager.
 */
package ca.pelvirex.java.cache;

import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CacheManager implements Runnable {

    /**
     * Bound to one entry. On a FileMonitor.FileChangeEvent it removes that entry, with its
     * dependants, from the shared manager. Other events are ignored, and it always returns false.
     */
    public static class FlushItemFileListener implements Listener {

        private final CacheItem item;

        public FlushItemFileListener(CacheItem item) {
            this.item = item;
        }

        @Override
        public boolean onEvent(Object notifier, Event event) {
            if (event instanceof FileMonitor.FileChangeEvent) {
                FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent) event;
                // Passing a new RuntimeException makes the log record the stack trace of the
                // notification path.
                log.info("File changed: " + evt.changed.getAbsolutePath() + ".  Flushing cache entry: " + item.getName(), new RuntimeException());
                // Goes through getManager(), so it removes the entry from the shared manager, not
                // from whichever instance added it.
                getManager().removeItem(item);
            }
            return false;
        }

    }
    private static Logger log = Logger.getLogger(CacheManager.class);

    private static final ClassConfigurationEntry CFG_MANAGER_CLASS = new ClassConfigurationEntry("managerClass", CacheManager.class, CacheManager.class, "Class of CacheManager instances.");

    private static final FileConfigurationEntry CFG_CACHE_FILE = new FileConfigurationEntry("cacheFile", ".cache", false, "File in which cache is stored.");

    public static final long TIMEOUT_NEVER = -1L;

    /**
     * The shared instance is set in the static block and stays null if creating it threw.
     */
    private static CacheManager mgr;

    /**
     * items keeps insertion order and is what saveCache writes. itemsByKey gives lookup by key,
     * and every add and remove updates both.
     */
    private final List<CacheItem> items = new ArrayList<CacheItem>();
    private final Map<Object, CacheItem> itemsByKey = new HashMap<Object, CacheItem>();

    private final String cacheFile = CFG_CACHE_FILE.getStringValue();

    static {
        try {
            // The cast requires the configured class to be a CacheManager. Any failure, including
            // a ClassCastException, only logs a warning and leaves mgr null.
            mgr = (CacheManager) CFG_MANAGER_CLASS.newInstance();
        } catch (Exception e) {
            log.warn("No cache manager assigned due to error", e);
        }
    }

    public CacheManager() {
        // Loading runs only when the entry is assigned and the file exists. Any exception while
        // loading deletes the file, so the next start begins with an empty cache.
        if (CFG_CACHE_FILE.assigned() && CFG_CACHE_FILE.getFileValue().exists()) {
            try {
                loadCache(cacheFile);
            } catch (Exception e) {
                log.warn("Error loading cache from: " + CFG_CACHE_FILE.getFileValue().getAbsolutePath() + ".  Clearing disk cache and starting from scratch.");
                CFG_CACHE_FILE.getFileValue().delete();
            }
        }
        // Each instance starts its own expiry thread, which loops in run() while running is true.
        // It is a daemon so that it does not keep the process alive.
        Thread expiry = new Thread(this, "CacheManager");
        expiry.setDaemon(true);
        expiry.start();
        // The cache is saved when the process ends, for the next start to load.
        Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
    }

    public static CacheManager getManager() {
        log.debug("Fetched cache manager: " + mgr);
        return mgr;
    }

    /**
     * Reads one serialized List and passes each element through addItem, so loaded entries follow
     * the same replacement and refusal rules as new ones. Remaining expiry times come back as they
     * were saved.
     */
    public void loadCache(String fromFile) throws IOException, FileNotFoundException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fromFile));
        List oldCacheItems = (List) in.readObject();
        for (Iterator i = oldCacheItems.iterator(); i.hasNext();) {
            addItem((CacheItem) i.next());
        }
        in.close();
    }

    /**
     * Writes the whole items list as a single object and overwrites the file; loadCache expects
     * exactly this shape.
     */
    public synchronized void saveCache(String toFile) throws IOException, FileNotFoundException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(toFile, false));
        out.writeObject(items);
        out.close();
    }

    @Override
    protected void finalize() {
        if (cacheFile != null) {
            try {
                saveCache(cacheFile);
            } catch (Exception e) {
                log.error("Error writing cache file: " + cacheFile, e);
            }
        }
    }

    /**
     * With no stored entry for the key, the item is appended. With a stored entry that is not
     * refused, the old entry is taken out of both collections and the new item is appended at the
     * end. With a refused stored entry, the new item is dropped and only logged.
     */
    public synchronized void addItem(CacheItem item) {
        CacheItem cached = itemsByKey.get(item.getKey());
        if (cached != null) {
            if (!cached.refused()) {
                items.remove(cached);
                itemsByKey.remove(item.getKey());
                items.add(item);
                itemsByKey.put(item.getKey(), item);
                // Only a replacing item is marked; a first-time addition is not marked.
                if (item instanceof Cacheable) {
                    ((Cacheable) item).setFromCache(true);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Re-Cached item: " + item);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Cache denied for: " + item);
                }
            }
        } else {
            items.add(item);
            itemsByKey.put(item.getKey(), item);
            if (log.isDebugEnabled()) {
                log.debug("Cached item: " + item);
            }
        }
    }

    public CacheItem addItem(Object key, Object value) {
        // The key's toString becomes the display name, so a null key throws NullPointerException
        // here.
        return addItem(key, value, key.toString());
    }

    public CacheItem addItem(Class keyPrefix, String keySuffix, Object value) {
        // Keys built this way are strings such as "java.lang.String abc", so getValue(Class,
        // String) with the same arguments finds the entry.
        return addItem(makeKey(keyPrefix, keySuffix), value);
    }

    public CacheItem addItem(Object key, Object value, String name) {
        CacheItem item = new CacheItemImpl(key, name, value);
        addItem(item);
        return item;
    }

    /**
     * A refused entry is reported as a miss (null) even though it stays stored, so hasItem can
     * still return true for the same key.
     */
    protected synchronized CacheItem getItem(Object key) {
        CacheItem item = itemsByKey.get(key);
        if (item != null && item.refused()) {
            if (log.isDebugEnabled()) {
                log.debug("Refused retrieval of item: " + item.getName() + " (" + (item.getValue() != null ? item.getValue().getClass().getName() : "null") + ")");
            }
            return null;
        }
        if (log.isDebugEnabled()) {
            if (item != null) {
                log.debug("Fetched item: " + item.getName() + " (" + (item.getValue() != null ? item.getValue().getClass().getName() : "null") + ")");
            } else {
                log.debug("Cache miss for key: " + key + " (" + key.getClass().getName() + ":" + key.hashCode() + ")");
            }
        }
        // Only a CacheItemImpl counts down, so only its expiry is reset.
        if (item instanceof CacheItemImpl && item.getExpireDuration() != CacheItem.EXPIRE_NEVER) {
            ((CacheItemImpl) item).resetExpire();
            log.debug("Accessed.  Expiration reset: " + item);
        }
        return item;
    }

    private void setItems(Collection col) {
    }

    /**
     * Returns the internal list itself, not a copy, and without taking the lock. Changes made
     * through it bypass itemsByKey.
     */
    public List<CacheItem> getItems() {
        return items;
    }

    /**
     * getItem returns null both when nothing is stored and when the stored entry is refused, so a
     * null-valued placeholder is offered in either case. For an already refused entry, addItem
     * drops the placeholder and the stored entry stays refused. Either way, later addItem calls
     * for the key are blocked and lookups miss.
     */
    public synchronized void refuseItem(Object key) {
        CacheItem item = getItem(key);
        if (item == null) {
            item = new CacheItemImpl(key, key.toString(), null);
            addItem(item);
        }
        item.setRefuse(true);
    }

    /**
     * A null result can mean a miss, a refused entry or a stored null value; hasItem tells a
     * stored key apart.
     */
    public Object getValue(Object key) {
        CacheItem item = getItem(key);
        if (item != null) {
            Object obj = item.getValue();
            if (log.isDebugEnabled()) {
                log.debug("Retrieved value for key: " + key + " (" + (obj != null ? obj.getClass().getName() : "null") + ")");
            }
            return obj;
        }
        if (log.isDebugEnabled()) {
            log.debug("Failed retrieve value for key: " + key);
        }
        return null;
    }

    public Object getValue(Class keyPrefix, String keySuffix) {
        return getValue(makeKey(keyPrefix, keySuffix));
    }

    private String makeKey(Class keyPrefix, String keySuffix) {
        // Example: String.class with suffix "abc" gives "java.lang.String abc".
        return keyPrefix.getName() + " " + keySuffix;
    }

    /**
     * Dependants are removed depth first, before the item itself is taken out of both collections.
     */
    private synchronized void removeItem(CacheItem item) {
        for (Iterator i = item.getDependants().iterator(); i.hasNext();) {
            removeItem((CacheItem) i.next());
        }
        items.remove(item);
        itemsByKey.remove(item.getKey());
        // A Cacheable item is marked as no longer from the cache once it is removed.
        if (item instanceof Cacheable) {
            ((Cacheable) item).setFromCache(false);
        }
        if (log.isDebugEnabled()) {
            log.debug("Removed item: " + item.getName() + " (" + (item.getValue() != null ? item.getValue().getClass().getName() : "null") + ")");
        }
    }

    /**
     * Returns null when no item is stored under the key. Dependants are removed with it.
     */
    public synchronized CacheItem removeItem(Object key) {
        CacheItem item = itemsByKey.get(key);
        if (item != null) {
            removeItem(item);
        } else {
            log.debug("Tried to remove non existent item for key: " + key);
            return null;
        }
        return item;
    }

    public Object removeValue(Object key) {
        // Returns the removed entry's value, or null when nothing was stored under the key.
        CacheItem item = removeItem(key);
        if (item != null) {
            return item.getValue();
        }
        return null;
    }

    public String toString() {
        return "default CacheManager";
    }

    public synchronized boolean hasItem(Object key) {
        // Counts refused entries too, unlike getItem.
        return itemsByKey.containsKey(key);
    }

    /**
     * Stores the value under makeKey(prefix, suffix) and attaches a FlushItemFileListener for that
     * entry to a monitor on toWatch, so a change to the file evicts the entry.
     */
    public void addWatchedFileItem(Class prefix, String suffix, Object item, File toWatch) {
        CacheItem cached = addItem(prefix, suffix, item);
        FileMonitor.createFor(new FlushItemFileListener(cached), toWatch);
    }

    /**
     * Only ever set, to true, at the start of run, so the expiry loop lasts as long as the daemon
     * thread.
     */
    private boolean running = false;

    /**
     * Every 5 seconds, subtracts 5000 ms from each timed item. Expired items are collected during
     * the indexed scan and removed only afterwards, so no element is skipped. The scan holds the
     * manager's lock, as its other calls do. Only CacheItemImpl items count down. An interrupt only
     * cuts the current sleep short.
     */
    @Override
    public void run() {
        running = true;
        // Reused on every pass and cleared after each one.
        final List<CacheItem> toRemove = new ArrayList<CacheItem>();
        while (running) {
            synchronized (this) {
                int pos = 0;
                while (pos < items.size()) {
                    CacheItem next = items.get(pos++);
                    if (!(next instanceof CacheItemImpl)) {
                        continue;
                    }
                    CacheItemImpl item = (CacheItemImpl) next;
                    if (item.getExpireLeft() != CacheItem.EXPIRE_NEVER) {
                        // Example: an entry set to 12000 ms and never read is left with 7000, then
                        // 2000, and is removed on the third pass at -3000.
                        if (!item.tick(5000)) {
                            toRemove.add(item);
                        }
                    }
                }
                if (!toRemove.isEmpty()) {
                    for (CacheItem expired : toRemove) {
                        // An entry already taken out as a dependant of an earlier expired one is
                        // removed again with no further change to the collections.
                        removeItem(expired);
                        log.info("!! Expired: " + expired);
                    }
                    toRemove.clear();
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Matches on the key's string form ("null" for a null key), so with keys from makeKey a
     * class-name prefix selects every entry made for that class. Refused entries are included.
     */
    public synchronized List<CacheItem> getItemStartingWith(String prefix) {
        List<CacheItem> results = new ArrayList<CacheItem>();
        for (Object key : itemsByKey.keySet()) {
            if (("" + key).startsWith(prefix)) {
                results.add(itemsByKey.get(key));
            }
        }
        return results;
    }

}

package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * HashMap whose entries a background thread drops once their duration passes without a get. The
 * thread starts on the first put and ends itself when the map becomes empty.
 */
public class ExpiringHashMap<K, V> extends HashMap<K, V> implements Runnable {

	private static int inst = 0;
	
	/** Serial UID. */
	private static final long serialVersionUID = 1L;

	public static final long NEVER_EXPIRE = -1L;
	
	private static final Logger log = Logger.getLogger(ExpiringHashMap.class);
	
	/** 
	 * <p>Indicates that there is no maximum number of items
	 * is the hash.  This will cause the has to grow indefinitely
	 * (so long as it is on the heap).</p>
	 */
	public static final int MAX_ITEMS_INFINITE = -1;
	
	/** Quick and dirty so I know when the TTL thread stops running. */
	private boolean running;

	/** Default entry duration. */
	private final long defaultExpires;

	/**
	 * expires holds the timer for each key. orderedKeys holds keys in insertion order, and the
	 * oldest are evicted first when maxItems is exceeded.
	 */
	private final Map<K, ExpireInfo> expires = new HashMap<K, ExpireInfo>();
	private final List<K> orderedKeys = new ArrayList<K>();
	
	/** Background thread. */
	private Thread thread;
	
	/** Name of the background thread. */
	private final String threadName = "ExpiringHashMap-" + inst++;

	private ExpirationListener listener; 
	
	private int maxItems = MAX_ITEMS_INFINITE;
	
	/**
	 * Constructor for a map with indefinite entries in it - so
	 * basically the type of list you'd expect from the {@link HashMap}
	 * <em>except</em> that items expire.
	 * @param defaultExpirationMillis
	 */
	public ExpiringHashMap(long defaultExpirationMillis) {
		super();
		defaultExpires = defaultExpirationMillis;
	}

	/**
	 * General constructor for a TTL hashmap.  This allow you to define the
	 * maximum number of items to have and the default duration for items.
	 * @param defaultExpire
	 * @param maxItems
	 */
	public ExpiringHashMap(int defaultExpire, int maxItems) {
		super();
		defaultExpires = defaultExpire;
		this.maxItems = maxItems;
	}
	
	public ExpiringHashMap(int defaultExpire, int maxItems, ExpirationListener listener) {		
		this(defaultExpire, maxItems);
		this.listener = listener;
	}

	@Override
	protected void finalize() throws Throwable {
		running = false;
		thread.interrupt();
		super.finalize();
	}

	@Override
	public V put(K key, V value) {
		return put(key, value, defaultExpires);
	}

	/**
	 * Puts, removes and the sweep hold the map's lock, the one get uses.
	 */
	public synchronized V put(K key, V value, long expireAfterMillis) {
		if (thread == null) {
			thread = new Thread(this, threadName);
			// A daemon, so that a map in use does not keep the process alive.
			thread.setDaemon(true);
			thread.start();
		}
		// Eviction runs before the insert of a new key, so the map holds at most maxItems entries.
		while(maxItems != MAX_ITEMS_INFINITE && !expires.containsKey(key) && maxItems <= expires.size()) {
			// Remove extra items in my queue
			K toDel = orderedKeys.remove(0);
			expires.remove(toDel);
			super.remove(toDel);
		}
		V previous = super.put(key, value);
		ExpireInfo info = expires.put(key, new ExpireInfo(expireAfterMillis));
		// A key put again moves to the end of the eviction order.
		if (info != null)
			orderedKeys.remove(key);
		orderedKeys.add(key);
		return previous;
	}

	/**
	 * Reading an entry restarts its timer for the full duration.
	 */
	@Override
	public V get(Object key) {
		synchronized (this) {
			ExpireInfo expiry = expires.get(key);
			if (expiry != null) {
				expiry.stamp();
			}
			return super.get(key);
		}
	}

	@Override
	public synchronized V remove(Object key) {
		V val = super.remove(key);
		ExpireInfo info = expires.remove(key);
		if (info != null) {
			orderedKeys.remove(key);
		}
		return val;
	}

	/*
	 * Background thread to check for TTL expiration events
	 */
	public void run() {
		running = true;
		while (running) {
			// Remove the expired object from list
			if (!expires.isEmpty()) {
				if(expires.size() > MAX_ITEMS_INFINITE) {
					List<K> keys;
					synchronized (this) {
						keys = new ArrayList<K>(expires.keySet());
					}
					for (K key : keys) {
						ExpireInfo info = expires.get(key);
						if (info != null && info.expired()) {
							if(log.isDebugEnabled()) log.debug("Entry expired: " + key);
							// We set this to false if the listener decides that
							// this value is still in use.
							boolean expire = true;
							// The listener may keep the entry. It is then given a fresh full
							// duration from now.
							if(listener != null) {
								V obj = super.get(key);
								expire = !listener.extend(obj);
								if(!expire) {
									info.nextExpire = System.currentTimeMillis() + info.duration;
									if(log.isDebugEnabled()) log.debug("Extended object: " + obj + " (" + obj.getClass().getName());
								}
							}
							if(expire) {
								// Locks on this, the same monitor that get uses.
								synchronized (this) {
									expires.remove(key);
									orderedKeys.remove(key);
									super.remove(key);
								}
							}
						}
					}
				}
			}
			synchronized (thread) {
				try {
					// Sweeps run at most every 5 seconds, so an entry may outlive its duration by
					// up to that much. stop() wakes the thread early.
					thread.wait(5000);
				} catch (InterruptedException ignore) {
					// Ignore interrupts
				}
			}
			// The thread field is cleared so that the next put starts a new sweep thread.
			synchronized (this) {
				if (isEmpty()) {
					running = false;
					thread = null;
				}
			}
		}
	}

	/**
	 * Empties the timers and the eviction order with the entries.
	 */
	@Override
	public synchronized void clear() {
		super.clear();
		expires.clear();
		orderedKeys.clear();
	}

	/**
	 * Needs the sweep thread to exist, because synchronizing on a null thread field throws
	 * NullPointerException.
	 */
	public void stop() {
		clear();
		running = false;
		synchronized (thread) {
			thread.notify();
		}
		log.debug("Cleaned up Expiring Hashmap: " + threadName);
	}

	/** Track the expiration info per entry. */
	public class ExpireInfo {

		private long nextExpire;
		private final long duration;

		public ExpireInfo(long expireAfterMillis) {
			duration = expireAfterMillis;
			stamp();
		}

		public void stamp() {
			nextExpire = System.currentTimeMillis() + duration;
		}

		/**
		 * A duration of NEVER_EXPIRE never expires.
		 */
		public boolean expired() {
			// -1 indicates that it never expires
			if(duration == NEVER_EXPIRE) return false;
			else
				return System.currentTimeMillis() > nextExpire;
		}

	}
}

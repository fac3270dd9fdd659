/*
 * Keeps up to maxSize idle objects for reuse. takeInstance hands out the oldest pooled object, or
 * builds one through the subclass's newInstance when none are pooled. returnInstance resets
 * Reusable objects and keeps them only while the pool holds fewer than maxSize. prime fills the
 * pool by creating instances and passing them to returnInstance.
 */
package ca.pelvirex.java.collection.pool;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implementation of a pool.  Subclasses must define the newInstance() method.
 */
public abstract class PoolImpl implements Pool {

    private static final Logger log = Logger.getLogger(PoolImpl.class);

    public static final int DEFAULT_MAX_SIZE = 5;

    protected int maxSize = DEFAULT_MAX_SIZE;
    protected List<Object> items = new Vector<Object>();

    public PoolImpl() {
    }

    /**
     * Primes during construction, so newInstance runs before any subclass constructor body has set
     * its fields.
     */
    public PoolImpl(int prime) {
        prime(prime);
    }

    @Override
    public void prime(int prime) {
        try {
            // Instances beyond maxSize are created and dropped: prime(8) with the default maximum
            // of 5 pools 5 and discards 3; zero or a negative count does nothing.
            for (int i = 0; i < prime; i++)
                returnInstance(newInstance());
        } catch (InstantiationException e) {
            throw new RuntimeException("Error priming pool", e);
        }
    }

    @Override
    public void setMaxSize(int size) {
        // Lowering the maximum does not trim items already pooled; it only stops later returns
        // once the count reaches it.
        maxSize = size;
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public Object takeInstance()
            throws InstantiationException {
        // Locking items makes the empty check and the removal one step, so two callers never take
        // the same object; taking index 0 gives first-in, first-out order.
        synchronized (items) {
            if (!items.isEmpty()) {
                Object result = items.remove(0);
                if (log.isDebugEnabled())
                    log.debug("Taking " + result.getClass().getName() + " from pool.  Now " + items.size() + " items left.");
                return result;
            }
            Object result = newInstance();
            if (log.isDebugEnabled())
                log.debug("Created new " + result.getClass().getName());
            return result;
        }
    }

    @Override
    public Object takeInstanceQuiet() {
        try {
            return takeInstance();
        } catch (InstantiationException e) {
            log.error("Error getting instance.  Dieing.", e);
            throw new RuntimeException("Error getting instance", e);
        }
    }

    /**
     * Generate a new instance of an object for this pool
     *
     * @return the generated object
     */
    protected abstract Object newInstance()
            throws InstantiationException;

    @Override
    public void returnInstance(Object instance) {
        if (instance != null) {
            if (instance instanceof Reusable) {
                ((Reusable) instance).reset();
            }
            // A full pool drops the instance after it has already been reset.
            if (items.size() < maxSize) {
                items.add(instance);
                log.debug("Returned " + instance.getClass().getName() + ".  Now " + items.size() + " in pool.");
            }
        }
    }

    public List<Object> getPooled() {
        // Returns the live list itself, so changes through it affect the pool.
        return items;
    }
}

package ca.pelvirex.java.collection.pool;

/**
 * A pool of objects that can be resused.
 */
public interface Pool
{

    /**
     * Discard all pooled items
     */
    void clear();

    /**
     * Restrict the maximum number of items that the pool can contain
     *
     * @param size the maximum size of this pool
     */
    void setMaxSize(int size);

    /**
     * Get the maximum size of this pool
     *
     * @return the max size value
     */
    int getMaxSize();

    /**
     * Take the next instance from the pool, creating one if the pool is empty.
     *
     * @return the instance
     */
    Object takeInstance()
            throws InstantiationException;

    /**
     * Return an instance to the pool so that it may be reused
     *
     * @param instance the instance to return
     */
    void returnInstance(Object instance);

    /**
     * Take an instance, wrapping instantiation errors in a runtime exception
     *
     * @return the instance
     */
    Object takeInstanceQuiet();

    /**
     * Prime (create instances of) this pool
     *
     * @param size to prime with
     */
    void prime(int size);
}

/*
 * Builds pooled objects by reflection on pooledClass through ReflectionCache, passing the
 * useAccessibility flag to each construct call.
 */
package ca.pelvirex.java.collection.pool;

import ca.pelvirex.java.reflect.ReflectionCache;

/**
 * A pool that uses reflection for maximum flexibility
 */
public class ReflectivePool extends PoolImpl {

    private Class<?> pooledClass;
    private boolean useAccessibility;

    public ReflectivePool(Class<?> pooledClass, boolean useAccessibility) {
        this(pooledClass);
        this.useAccessibility = useAccessibility;
    }

    public ReflectivePool(Class<?> pooledClass) {
        useAccessibility = false;
        this.pooledClass = pooledClass;

    }

    protected Object newInstance()
            throws InstantiationException {
        return ReflectionCache.getCache(pooledClass).construct(useAccessibility);
    }

    /**
     * Builds a new object from the given constructor argument types and values; it neither takes
     * from nor adds to the pool.
     */
    public Object getInstance(Class<?>[] classes, Object[] objects)
            throws InstantiationException {
        return ReflectionCache.getCache(pooledClass).construct(classes, objects, useAccessibility);
    }

}

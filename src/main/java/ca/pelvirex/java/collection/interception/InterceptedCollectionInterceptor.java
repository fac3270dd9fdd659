/*
 * Records what is added to and removed from a proxied collection. Each mutator handler first runs
 * the collection's own method through cglib's MethodProxy.invokeSuper, then appends the argument
 * or removed element to the added or removed list when the call reports a change. takeAdded and
 * takeRemoved hand over a list and start a fresh one, reset clears both, and isChanged reports
 * whether either holds anything. The builder creates one interceptor per proxy, so these two lists
 * are that proxy's state.
 */
package ca.pelvirex.java.collection.interception;

import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

public class InterceptedCollectionInterceptor extends CustomInterceptor {

    /**
     * Handed whole to the caller by takeAdded, which then replaces the field; reset clears
     * whichever list is current, leaving lists already taken untouched.
     */
    private List<Object> added = new ArrayList<Object>();
    private List<Object> removed = new ArrayList<Object>();

    @Override
    protected void define() {
        // Passes the Collection and List add and remove methods, plus the InterceptedCollection
        // interface, to implement; each has a handler below with the same name, taking the
        // intercepted parameters followed by the proxy and method proxy.
        ReflectionCache<Collection> collCache = ReflectionCache.getCache(Collection.class);
        ReflectionCache<List> listCache = ReflectionCache.getCache(List.class);
        try {
            Method m = collCache.getMethod("add", new Class[]{Object.class});
            implement(m);
            m = collCache.getMethod("addAll", new Class[]{Collection.class});
            implement(m);
            m = listCache.getMethod("addAll", new Class[]{int.class, Collection.class});
            implement(m);
            m = listCache.getMethod("add", new Class[]{int.class, Object.class});
            implement(m);

            m = collCache.getMethod("remove", new Class[]{Object.class});
            implement(m);
            m = collCache.getMethod("removeAll", new Class[]{Collection.class});
            implement(m);
            m = listCache.getMethod("remove", new Class[]{int.class});
            implement(m);
            implement(InterceptedCollection.class);
        } catch (NoSuchMethodException e) {
            // These signatures are declared on Collection and List, so a lookup failure is treated
            // as unexpected and rethrown unchecked.
            throw new RuntimeException("Unexpected", e);
        }
    }

    public List<?> takeAdded(Proxy proxy, MethodProxy mProxy) {
        List<?> taken = added;
        added = new ArrayList<Object>();
        return taken;
    }

    public List<?> takeRemoved(Proxy proxy, MethodProxy mProxy) {
        List<?> taken = removed;
        removed = new ArrayList<Object>();
        return taken;
    }

    public boolean isChanged(Proxy proxy, MethodProxy mProxy) {
        return !added.isEmpty() || !removed.isEmpty();
    }

    public void reset(Proxy proxy, MethodProxy mProxy) {
        added.clear();
        removed.clear();
    }

    public boolean add(Object toAdd, Proxy proxy, MethodProxy mProxy) throws Throwable {
        // The super call's result decides recording: adding an element a set already holds returns
        // false and nothing is recorded.
        boolean wasAdded = (Boolean) mProxy.invokeSuper(proxy, new Object[]{toAdd});
        if (wasAdded)
            added.add(toAdd);
        return wasAdded;
    }

    public boolean addAll(Collection<?> toAdd, Proxy proxy, MethodProxy mProxy) throws Throwable {
        boolean wasAdded = (Boolean) mProxy.invokeSuper(proxy, new Object[]{toAdd});
        // The whole argument is recorded when the call returns true, e.g. addAll([a, b]) on a set
        // already holding a records both a and b.
        if (wasAdded)
            added.addAll(toAdd);
        return wasAdded;
    }

    public boolean addAll(int pos, Collection<?> toAdd, Proxy proxy, MethodProxy mProxy) throws Throwable {
        boolean wasAdded = (Boolean) mProxy.invokeSuper(proxy, new Object[]{pos, toAdd});
        if (wasAdded)
            added.addAll(toAdd);
        return wasAdded;
    }

    public void add(int pos, Object toAdd, Proxy proxy, MethodProxy mProxy) throws Throwable {
        // List.add(int, Object) returns nothing; it adds or throws.
        mProxy.invokeSuper(proxy, new Object[]{pos, toAdd});
        // An exception from the super call leaves this line unreached, so only completed inserts
        // are recorded.
        added.add(toAdd);
    }

    public boolean remove(Object toRemove, Proxy proxy, MethodProxy mProxy) throws Throwable {
        boolean wasRemoved = (Boolean) mProxy.invokeSuper(proxy, new Object[]{toRemove});
        if (wasRemoved)
            removed.add(toRemove);
        return wasRemoved;
    }

    public boolean removeAll(Collection<?> toRemove, Proxy proxy, MethodProxy mProxy) throws Throwable {
        boolean wasRemoved = (Boolean) mProxy.invokeSuper(proxy, new Object[]{toRemove});
        if (wasRemoved)
            removed.addAll(toRemove);
        return wasRemoved;
    }

    public Object remove(int pos, Proxy proxy, MethodProxy mProxy) throws Throwable {
        Object obj = mProxy.invokeSuper(proxy, new Object[]{pos});
        // The removed element comes from the return value; removing a null element from a list
        // returns null, so nothing is recorded.
        if (obj != null)
            removed.add(obj);
        return obj;
    }

}

package ca.pelvirex.java.collection.interception;

import ca.pelvirex.java.proxy.ProxyBuilder;

import java.util.Collection;

/**
 * A builder for producing intercepted collection objects
 */
public class InterceptedCollectionBuilder {

    private final Collection<?> object;

    public InterceptedCollectionBuilder(Collection<?> instance) {
        this.object = instance;
    }

    public InterceptedCollection<?> build() {
        ProxyBuilder builder = null;
        InterceptedCollection<?> result = null;
        // An instance that is already intercepted is returned as is, so building twice never
        // stacks a second interceptor on one collection.
        if (object instanceof InterceptedCollection) {
            result = (InterceptedCollection<?>) object;
        } else {
            builder = new ProxyBuilder(object);
            builder.addInterceptor(new InterceptedCollectionInterceptor());
        }
        if (builder != null) {
            result = (InterceptedCollection<?>) builder.build();
            // The fields of java.* collections are not copied to the proxy, so when it came out
            // empty the items are added again and the record of those adds cleared.
            if (result.isEmpty()) {
                ((Collection<Object>) result).addAll(object);
                result.reset();
            }
        }
        return result;
    }

}

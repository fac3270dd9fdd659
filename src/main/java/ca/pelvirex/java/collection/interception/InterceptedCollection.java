package ca.pelvirex.java.collection.interception;

import java.util.Collection;
import java.util.List;

/**
 * A Collection that is capable of tracking it's own changes
 */
public interface InterceptedCollection<S> extends Collection<S> {

    /**
     * @return a list of added components.
     */
    List<S> takeAdded();

    /**
     * @return a list of removed components
     */
    List<S> takeRemoved();

    /**
     * @return true if changed
     */
    boolean isChanged();

    /**
     * Resets added/removed data
     */
    void reset();
}

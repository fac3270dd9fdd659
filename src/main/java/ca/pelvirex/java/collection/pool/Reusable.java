package ca.pelvirex.java.collection.pool;

/**
 * Implementers of this interface support safe reuse, via the reset()
 */
public interface Reusable {

    /**
     * Reset resets the object to an initial stage.  Eg. Clear lists etc.
     */
    void reset();
}

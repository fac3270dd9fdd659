package ca.pelvirex.java.config;

import ca.pelvirex.java.annotations.Register;

/**
 * An object that has configuration information that may need to be refreshed, replaced as a whole.
 */
@Register
public interface Configurable {
    /**
     * Check the configuration for completeness and validity.  If anything is missing, return false.
     *
     * @return if configuration is valid.
     */
    boolean isComplete();

    /**
     * @return the configuration URI of this object
     */
    String getConfigURI();

    /**
     * Whether the named item is allowed while configuration is in progress.
     *
     * @param name the name to check
     * @return true if allowed
     */
    boolean allowDuringConfiguration(String name);
}

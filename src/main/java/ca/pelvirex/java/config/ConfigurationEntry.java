package ca.pelvirex.java.config;

import ca.pelvirex.java.config.entry.ConfigurationEntryValidator;

import java.util.List;

/**
 * A configurable entry.  Specifies what is configurable from within the code.
 */
public interface ConfigurationEntry {
    /**
     * @return the description of this entry
     */
    String getDescription();

    /**
     * The ordinal rises from Obscure to Required in declaration order, so reordering the constants
     * changes any ordinal comparison.
     */
    enum Relevance {
        Obscure, Advanced, Common, Required
    }

    /**
     * Get the type of this entry's value.
     *
     * @return the class
     */
    Class<?> getType();

    void setDefaultValue(Object value);

    /**
     * Get the object that this entry specifies.
     *
     * @return the object
     * @throws ConfigurationException if there is an error obtaining the value
     */
    Object getValue() throws ConfigurationException;

    /**
     * @return whether a value has been assigned to this entry
     */
    boolean assigned();

    /**
     * Gets whether this configuration is valid for usage.
     * See getValidator() for details.
     *
     * @return if this config is valid
     */
    boolean isValid();

    /**
     * Gets whether the value of this entry is the default
     *
     * @return if default is taken
     */
    boolean isDefault();

    ConfigurationEntryValidator getValidator();

    Relevance getLevel();

    List<?> getValues();

    /**
     * Sets a single value; setValues takes a list of values.
     */
    void setValue(Object value);

    void setValues(List<?> values);

    /**
     * @return the string form of this entry
     */
    String toString();

    /**
     * @return the global name of this entry
     */
    String getName();

    /**
     * @return the unqualified name of this entry
     */
    String getSimpleName();

    /**
     * @return the location of this entry's value
     */
    String getLocation();

    /**
     * @return the reference to this entry
     */
    public String reference();

    /**
     * Set the handler notified when a referred entry changes.
     *
     * @param handler to notify about changing dependencies
     */
    void setReferredChangeHander(ReferredChangeHandler handler);

    /**
     * Get the class that declared this entry
     *
     * @return the declaring class
     */
    Class<?> getDeclaringClass();

    /**
     * Get a relevant name for display
     *
     * @return the displayName
     */
    String getDisplayName();

    Relevance getRelevance();

    boolean requiresChangePermission();

    boolean canChange();
}

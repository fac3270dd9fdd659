package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

import java.util.List;

/**
 * Performs an arbitrary validation on a configuration entry value.  Multiple validators may be chained 
 * together for a particular ConfigurationEntry.  The reason this is not a single validator is because 
 * some of the validation may be application specific eg, Binding Keys must be <path> <code>':' <host> <code>':'</code> <port> </code>.
 * @see #isValid(ConfigurationEntry)
 */
public interface ConfigurationEntryValidator {
  /**
   * @return true iff the <code>e</code> is valid.  Null valued <code>e</code> is valid.
   */
  boolean isValid(ConfigurationEntry e);

  /**
   * Revalidates the ConfigurationEntry, including any values and default value and returns a list of warnings.
   * @param toValidate
   * @return - the messages describing why validation failed.  Will be zero if the entry is valid.
   */
  List<String> getValidationMessages(ConfigurationEntry toValidate);

  /**
   * Return a list of values that the configuaration entry may have
   * @return - an list of allowed values for this entry or <code>null</code> if this is not known.
   */
  List<Object> getValidValues(ConfigurationEntry entry);
}

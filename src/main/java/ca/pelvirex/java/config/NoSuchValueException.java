/*
 * A ConfigurationException built from an entry, which is named in a fixed no-value-or-default
 * message, or from a plain message.
 */
package ca.pelvirex.java.config;

public class NoSuchValueException extends ConfigurationException {
  public NoSuchValueException(ConfigurationEntry entry) {
    super("The entry: " + entry + " has not been assigned a value or default.");
  }

  public NoSuchValueException(String msg) {
    super(msg);
  }
}

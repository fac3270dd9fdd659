/*
 * Checked exception that carries only a message; it extends Exception directly rather than
 * ConfigurationException.
 */
package ca.pelvirex.java.config;

public class NoSuchEntryException extends Exception {
  private static final long serialVersionUID = 1L;

  public NoSuchEntryException(String msg) {
    super(msg);
  }
}

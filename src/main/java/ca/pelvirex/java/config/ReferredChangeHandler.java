package ca.pelvirex.java.config;

/**
 * Notified when an entry changes, with the referrer given when a resolution caused the change.
 */
public interface ReferredChangeHandler {
  /**
   * @param changed - the entry which has changed
   * @param changing - if changing was caused by a resolution, then this is the referrer
   */
  void onChange(ConfigurationEntry changed, ConfigurationEntry changing);
}

package ca.pelvirex.java.config;

import ca.pelvirex.java.notify.event.Event;

/**
 * Event signalling change in a configuration entry.
 */
public class ConfigurationEntryChangeEvent extends Event {

    /**
     * Configuration's listener reads this field to persist the entry and to notify the entries
     * that depend on it.
     */
    public ConfigurationEntry changed;

    public ConfigurationEntryChangeEvent(ConfigurationEntry changed) {
        this.changed = changed;
    }
}

/*
 * Static registry of configuration entries keyed by full name, plus the persister that stores
 * their values. Static initialization runs in textual order. The persister class comes from a
 * system property, defaulting to the XML persister and falling back to the properties persister;
 * the persister is then initialized and a MessageBus listener for entry change events is
 * subscribed. startupDir is computed before CFG_ROOT_DIR, which receives it. Entries arrive
 * through onDeclare, getEntry loads a declaring class to make its entries appear, and
 * addDependancy records which entries the listener notifies when another changes.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.persist.PropertiesConfigurationPersister;
import ca.pelvirex.java.config.persist.XMLConfigurationPersister;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Main configuration accessing class
 */
public class Configuration {

    private static final Logger log = Logger.getLogger(Configuration.class);
    /**
     * Declared entries by full name, in sorted order; onDeclare fills it and getEntry reads it.
     */
    private static Map<String, ConfigurationEntry> entryByName = new TreeMap<String, ConfigurationEntry>();
    private static Map<ConfigurationEntry, ConfigurationEntry> xDependsOnY = new HashMap<ConfigurationEntry, ConfigurationEntry>();
    private static Map<ConfigurationEntry, List<ConfigurationEntry>> yIsDependentOfX = new HashMap<ConfigurationEntry, List<ConfigurationEntry>>();

    /**
     * Read from the property ca.pelvirex.java.config.Configuration.persisterClass; when it is
     * unset, the next block picks the XML persister.
     */
    private static String PERSISTER_CLASS = System.getProperty(Configuration.class.getName() + ".persisterClass");

    static {
        if (PERSISTER_CLASS == null)
            PERSISTER_CLASS = XMLConfigurationPersister.class.getName();
    }

    private static ConfigurationPersister persister = null;

    public static List<String> getClassesWithEntries() {
        return ConfigurationScanner.getClassesWithEntries();
    }

    static {
        Class<?> pclass;
        try {
            pclass = Class.forName(PERSISTER_CLASS);
        } catch (ClassNotFoundException e) {
            pclass = PropertiesConfigurationPersister.class;
        }
        try {
            persister = (ConfigurationPersister) ReflectionCache.getCache(pclass).construct();
        } catch (InstantiationException e) {
            log.error("Error instantiating persister: " + pclass + ".  Using properties persister.", e);
            persister = new PropertiesConfigurationPersister();
        }

        persister.init();

        log.info("Using configuration persister: " + persister.getClass().getName() + " at source: " + persister.getSource());

        Listener listener = new Listener() {
            public boolean onEvent(Object notifier, Event event) {
                ConfigurationEntryChangeEvent cece = (ConfigurationEntryChangeEvent) event;
                if (log.isDebugEnabled())
                    log.debug("Entry changed: " + cece);
                // The changed entry is persisted first. Then each entry registered through
                // addDependancy as depending on it is told via onDependentChange; entries with no
                // dependents stop after persisting.
                persister.onChange(cece.changed);
                List<ConfigurationEntry> children = yIsDependentOfX.get(cece.changed);
                if (children != null)
                    for (ConfigurationEntry toNotify : children) {
                        ((ConfigurationEntryImpl) toNotify).onDependentChange(cece.changed);
                    }
                return true;
            }

            @Override
            public String toString() {
                return "configChangeHandler";
            }
        };

        MessageBus.subscribe(ConfigurationEntryChangeEvent.class, listener);
    }

    public static List<ConfigurationEntry> getEntries(String startingWith) {
        // This local map shadows the static registry, which is not consulted; it keeps one entry
        // per name, the last one the scanner returns, and the result has HashMap order.
        Map<String, ConfigurationEntry> entryByName = new HashMap<String, ConfigurationEntry>();
        List<ConfigurationEntry> aes = ConfigurationScanner.getEntries(startingWith);
        for (ConfigurationEntry c : aes) {
            entryByName.put(c.getName(), c);
        }
        return new ArrayList<ConfigurationEntry>(entryByName.values());
    }

    public static List<ConfigurationEntry> searchEntries(String toFind) {
        return ConfigurationScanner.searchEntries(toFind);
    }

    /**
     * Persists directly through onChange without publishing a change event, so dependents are not
     * notified.
     */
    public static void write(ConfigurationEntry c) {
        persister.onChange(c);
    }

    /**
     * Requires the active persister to be a ConfigurationPersisterImpl, otherwise the cast throws
     * ClassCastException; hasOverridenValue below has the same requirement.
     */
    public static void setOverridenValue(ConfigurationEntry entry) {
        ((ConfigurationPersisterImpl) persister).setOverridenValue(entry);
    }

    public static void flush() {
        persister.flush();
    }

    public static List<ConfigurationEntry> getAllEntries() {
        return ConfigurationScanner.getAllEntries();
    }

    public static ConfigurationEntry getEntry(Class<?> declaredIn, String name)
            throws NoSuchEntryException {
        // Full names join the class name and entry name with a dot, e.g. Configuration and rootDir
        // give ca.pelvirex.java.config.Configuration.rootDir.
        return getEntry(declaredIn.getName() + "." + name);
    }

    public static ConfigurationEntry getEntry(String fullName)
            throws NoSuchEntryException {
        ConfigurationEntry entry = entryByName.get(fullName);
        if (entry != null)
            return entry;

        // initializing the declaring class declares its entries
        Class<?> configClass = null;
        // Everything before the last dot is taken as the declaring class: for a.b.C.x it loads
        // a.b.C with initialization, so its static entries are declared into the map. A class
        // already initialized is not initialized again, and a name without a dot skips loading.
        int pos = fullName.lastIndexOf(".");
        if (pos > -1) {
            String cn = fullName.substring(0, pos);
            try {
                configClass = Class.forName(cn, true, Configuration.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                log.warn("Could not find entry class: " + cn);
            } catch (NoClassDefFoundError e) {
                log.error("Could not find class definition: " + cn + ".  Check classpath.");
            }
        }

        entry = entryByName.get(fullName);

        // Load failures are only logged, so the caller sees them as NoSuchEntryException.
        if (entry == null)
            throw new NoSuchEntryException("No entry with name: " + fullName);
        return entry;
    }

    public static void addDependancy(ConfigurationEntryImpl child, ConfigurationEntry parent) {
        xDependsOnY.put(child, parent);
        List<ConfigurationEntry> children = yIsDependentOfX.get(parent);
        if (children == null) {
            children = new ArrayList<ConfigurationEntry>();
            yIsDependentOfX.put(parent, children);
        }
        if (!children.contains(child))
            children.add(child);
    }

    static void onDeclare(ConfigurationEntry entry) {
        // The persisted override is applied before the entry is registered; a second entry with
        // the same name replaces the first.
        getPersister().setOverridenValue(entry);
        entryByName.put(entry.getName(), entry);
    }

    public static ConfigurationPersister getPersister() {
        return persister;
    }

    private static String startupDir;

    static {
        startupDir = new File(".").getAbsolutePath();
        // The absolute path of "." ends in a separator and a dot, which are cut off: /opt/app/.
        // becomes /opt/app.
        startupDir = startupDir.substring(0, startupDir.length() - 2);
    }

    public static boolean hasOverridenValue(ConfigurationEntryImpl entry) {
        return ((ConfigurationPersisterImpl) persister).hasOverridenValue(entry);
    }

    //Standard Config Entries

    public static FileConfigurationEntry CFG_ROOT_DIR = new FileConfigurationEntry("rootDir", startupDir, "Root directory");

}

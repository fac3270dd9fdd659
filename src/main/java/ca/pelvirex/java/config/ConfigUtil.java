/*
 * Command-line tool that searches, lists or extracts configuration entries, acting on the first
 * provided of --search, --list and --extract. Search and list print each entry as a padded name
 * and its description. Extract writes one named entry through the persister and prints where it
 * went.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.TextUtil;

import java.util.List;

/**
 * Application to manage configuration
 */
public class ConfigUtil extends Application {

    static {
        mainClass = ConfigUtil.class;
    }

    private Argument searchArg;

    private Argument extractArg;

    private Argument listArg;

    public ConfigUtil() {
        super("Manages Configuration");
    }

    @Override
    protected void specifyArguments(ArgumentSpecification spec) {
        searchArg = spec.specArg("--search", "Search entries for a specific term.");
        searchArg.setIsOptional();
        extractArg = spec.specArg("--extract", "Extract the named entry so that it may be set.");
        extractArg.setIsOptional();
        listArg = spec.specArg("--list", "List known configuration entries");
        listArg.setIsOptional();
        listArg.setIsSingleton();
    }

    @Override
    protected void run(ArgumentContext ctx) throws Throwable {
        // With none of the three arguments the help is shown and the JVM exits with status 0, so
        // nothing below runs.
        if (!searchArg.isProvided(ctx) && !extractArg.isProvided(ctx) && !listArg.isProvided(ctx)) {
            System.out.println("Expected an argument");
            showHelp();
            System.exit(0);
        }

        System.out.println("Using classpath:\n" + System.getProperty("java.class.path"));

        List<ConfigurationEntry> entries = null;
        if (searchArg.isProvided(ctx)) {
            String term = searchArg.getStringValue(ctx);
            entries = ConfigurationScanner.searchEntries(term);
        } else if (listArg.isProvided(ctx)) {
            entries = ConfigurationScanner.getAllEntries();
        } else if (extractArg.isProvided(ctx)) {
            // An unknown name makes getEntry throw NoSuchEntryException, which leaves run since
            // run declares Throwable.
            ConfigurationEntry entry = Configuration.getEntry(extractArg.getStringValue(ctx));
            ConfigurationPersister p = Configuration.getPersister();
            p.write(entry);
            System.out.println("Extracted entry to: " + p.getSource());
        }

        // Stays null after an extract, so nothing is printed for it.
        if (entries != null) {
            // The longest name sets the width passed to TextUtil.pad; names of lengths 3 and 5
            // give 5.
            int maxLen = 0;
            for (ConfigurationEntry e : entries) {
                if (e.getName().length() > maxLen)
                    maxLen = e.getName().length();
            }
            for (ConfigurationEntry e : entries) {
                System.out.println(TextUtil.pad(e.getName(), maxLen) + ": " + e.getDescription());
            }
        }

    }
}

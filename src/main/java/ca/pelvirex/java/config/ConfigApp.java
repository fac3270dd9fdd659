/*
 * Command-line tool that acts on the first of its optional arguments it finds, in the order
 * --search, --prefix, --extract. When none is given, it lists the classes that declare
 * configuration entries. Results come from ConfigurationScanner or Configuration and are printed
 * one per line with name, optional description and value type.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.util.List;

public class ConfigApp extends Application {

    static {
        mainClass = ConfigApp.class;
    }

    public ConfigApp() {
        super("Explores and extracts configuration");
    }

    private Argument extractArg;

    private Argument searchArg;

    private Argument prefixArg;

    @Override
    protected void specifyArguments(ArgumentSpecification spec) {
        extractArg = spec.specArg("--extract", "Extracts the given entry to etc/config/");
        extractArg.setIsOptional();
        searchArg = spec.specArg("--search", "Searches entry for given term");
        searchArg.setIsOptional();
        prefixArg = spec.specArg("--prefix", "Show entries with given prefix");
        prefixArg.setIsOptional();
    }

    @Override
    protected void run(ArgumentContext ctx) throws Throwable {
        // Only one branch runs: with both --search and --extract given, only the search is done.
        if (searchArg.isProvided(ctx)) {
            System.out.println("Entries with term: " + searchArg.getStringValue(ctx));
            List<ConfigurationEntry> results = ConfigurationScanner.searchEntries(searchArg.getStringValue(ctx));
            if (results.isEmpty())
                System.out.println("\tNo matches found.");
            else
                for (ConfigurationEntry e : results)
                    System.out.println("\t" + e.getName() + (e.getDescription() != null ? ": " + e.getDescription() : "") + " (" + e.getType().getName() + ")");
        } else if (prefixArg.isProvided(ctx)) {
            // Configuration.getEntries keeps one entry per name, in HashMap order, while the
            // search branch prints the scanner's list as returned.
            List<ConfigurationEntry> es = Configuration.getEntries(prefixArg.getStringValue(ctx));
            System.out.println("Entries within: " + prefixArg.getStringValue(ctx));
            for (ConfigurationEntry c : es)
                System.out.println("\t" + c.getName() + (c.getDescription() == null ? "" : ": " + c.getDescription()) + " (" + c.getType().getName() + ")");
        } else if (extractArg.isProvided(ctx)) {
            List<ConfigurationEntry> es = ConfigurationScanner.getEntries(extractArg.getStringValue(ctx));
            // Each entry is passed to the persister's onChange; the reported count is the number
            // of entries written.
            for (ConfigurationEntry c : es)
                Configuration.write(c);
            System.out.println("Extracted " + es.size() + " entries to: " + Configuration.getPersister().getSource());
        } else {
            List<String> es = ConfigurationScanner.getClassesWithEntries();
            System.out.println("Classes with configuration entries: ");
            for (String c : es)
                System.out.println("\t" + c);
        }
    }
}

/*
 * Loads logging, fetches the resource entries from ResourceManager and prints each one followed by
 * the chain of entries reached through getOverriden, indenting one step deeper per link.
 */
package test.ca.pelvirex.packager.resource;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.TextUtil;

import java.io.IOException;
import java.util.List;

public class ResourceManagerTester {

    public static void main(String[] args) {
        try {
            // Logging is loaded first so it is set up before ResourceManager is called.
            LogManager.loadLogging();
            List<ResourceEntry> resources = ResourceManager.getResourceEntries();
            System.out.println("Fetched " + resources.size() + " resources");
            for (ResourceEntry curr : resources) {
                dumpResource(curr, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one entry, then recurses into the entry returned by getOverriden until that returns
     * null.
     */
    private static void dumpResource(ResourceEntry curr, int depth) {
        // Indent grows by four per level: depth 2 asks for 8 spaces.
        String indent = TextUtil.repeat(" ", depth*4);
        System.out.println(indent + curr);
        ResourceEntry child = curr.getOverriden();
        if (child != null) {
            dumpResource(child, depth+1);
        }        
    }

}

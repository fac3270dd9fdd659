/*
 * Minimal view of a packaged resource: its name and path.
 */
package ca.pelvirex.java.packager.resource;

public interface ResourceItem
{
    String getName();

    String getPath();
}

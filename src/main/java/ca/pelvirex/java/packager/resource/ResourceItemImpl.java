/*
 * Wraps a path string: getPath and toString return it exactly as given, while getName returns only
 * its last element, as java.io.File splits it.
 */
package ca.pelvirex.java.packager.resource;

import java.io.File;

public class ResourceItemImpl implements ResourceItem
{
    String path;

    public ResourceItemImpl(String path)
    {
        this.path = path;
    }

    public String getName()
    {
        return new File(path).getName();
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return path;
    }
}

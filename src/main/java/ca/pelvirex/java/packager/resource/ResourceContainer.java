/*
 * Resource item for a path that holds other items, listed afresh through ResourceManager on each
 * getContained call.
 */
package ca.pelvirex.java.packager.resource;

import java.io.IOException;
import java.util.List;

public class ResourceContainer extends ResourceItemImpl
{
    public ResourceContainer(String path)
    {
        super(path);
    }

    public List<ResourceItem> getContained() throws IOException
    {
        return ResourceManager.getResourceItems(path);
    }
}

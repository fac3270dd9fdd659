/*
 * Resource item for a single file. It stores a path, length, modification time, URL location and a
 * MIME type taken from the path or file, using text/plain when none can be found. Length and
 * modification time are read live from the location when it names an existing file, and the stored
 * values are used otherwise. An entry can hold a link to another entry that overrides it; here the
 * link is only stored and returned.
 */
package ca.pelvirex.java.packager.resource;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;

public class ResourceEntry extends ResourceItemImpl
{
    public static final long LENGTH_UNKNOWN = -1L;
    private static Logger log = Logger.getLogger(ResourceEntry.class);
    private URL location;
    private final long modified;
    private final long length;
    private MimeType type;
    private ResourceEntry override;

    public ResourceEntry(String path, long length, long modified, URL location)
    {
        super(path);
        this.modified = modified;
        this.location = location;
        this.length = length;
        try
        {
            // The MIME type comes from the path's name alone; when it can't be found, text/plain
            // is used without a log message.
            type = MimeTypeManager.getMimeTypeFor(path);
        }
        catch (CouldNotDivineMimeTypeException e)
        {
            type = MimeType.TEXT_PLAIN;
        }
    }

    /**
     * Builds an entry whose path is the given resource path and whose data, size and time come
     * from overrideFile, all read once at construction.
     */
    public ResourceEntry(String path, File overrideFile)
    {
        super(path);
        this.modified = overrideFile.lastModified();
        this.length = overrideFile.length();
        try
        {
            this.location = overrideFile.toURL();
        }
        catch (MalformedURLException e1)
        {
            throw new RuntimeException("Unexpected error", e1);
        }
        try
        {
            type = MimeTypeManager.getMimeTypeFor(overrideFile);
        }
        catch (CouldNotDivineMimeTypeException e)
        {
            log.warn("Error getting mime type for: " + location + " using text/plain");
            type = MimeType.TEXT_PLAIN;
        }
    }

    @Override
    public String getName()
    {
        return new File(path).getName();
    }

    public long lastModified()
    {
        // A jar URL's file part, such as "file:/x/a.jar!/r.txt", names no existing file, so the
        // stored time is returned.
        File asFile = new File(location.getFile());
        if (asFile.exists())
        {
            return asFile.lastModified();
        }
        else
        {
            return modified;
        }
    }

    @Override
    public String getPath()
    {
        return path;
    }

    public URL getLocation()
    {
        return location;
    }

    public void setOverriden(ResourceEntry override)
    {
        this.override = override;
    }

    @Override
    public String toString()
    {
        return "Resource: " + path + " modified: " + new Date(modified) + " length: " + length + " bytes mime-type: " + type + " from: " + location;
    }

    public long length()
    {
        File asFile = new File(location.getFile());
        if (asFile.exists())
        {
            return asFile.length();
        }
        else
        {
            return length;
        }
    }

    public MimeType mimeType()
    {
        return type;
    }

    public boolean isLocal()
    {
        try
        {
            String t = getLocation().getFile();
            String p = new File(".").getCanonicalPath();
            // True only when the URL's file part starts with the working directory's canonical
            // path and isn't inside a jar; with working directory /work, file:/work/res/a.txt is
            // local.
            return (!t.contains(".jar!") && t.startsWith(p));
        }
        catch (IOException e)
        {
            log.warn("Unexpected err", e);
        }
        return false;
    }

    public ResourceEntry getOverriden()
    {
        return override;
    }

    public InputStream getStream()
    {
        try
        {
            // IOException is rethrown unchecked, so callers don't need to declare it.
            return new BufferedInputStream(ResourcePkgrHandler.openUncached(getLocation()));
        }
        catch (IOException e)
        {
            throw new RuntimeException("IOException opening: " + getLocation(), e);
        }
    }
}

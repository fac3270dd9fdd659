/*
 * Holds one process-wide manifest. On first use it is loaded from etc/manifest.mf if that file
 * exists, or else starts empty, and Manifest-Version and Required-Version are set to 1.0 when the
 * basis lacks them. Callers add attributes such as Main-Class through put, and then write saves
 * the manifest as MANIFEST.MF in a chosen or default directory.
 */
package ca.pelvirex.java.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Builds up a manifest for inclusion in the build output.
 * This can leverage a lower order `etc/manifest.mf` as a basis,
 * but stuff like ManifestVersion is generated (if not provided) by this class.
 *
 */
public class ManifestBuilder
{
	private final static Logger log = Logger.getLogger(ManifestBuilder.class);
	public static final String MAIN_CLASS = "Main-Class";
	public static final String VERSION = "Manifest-Version";
	public static final String REQUIRED_VERSION = "Required-Version";

	private static Manifest _manifest;
	/**
	 * Every put sets this flag, including the version defaults that getManifest adds, so
	 * hasManifest can turn true from a basis that lacks those keys.
	 */
	private static boolean _manifestChanged = false;


	public static void setMainClass(Class<?> mainClass)
	{
		put(MAIN_CLASS, mainClass.getName());
	}
	
	private static void put(String tag, String value)
	{
		getManifest().getMainAttributes().put(new Attributes.Name(tag), value);
		_manifestChanged = true;
	}

	public static void write() throws IOException
	{		
		write(getDefaultOutputDirectory());
	}

	public static File getDefaultOutputDirectory()
	{
		// A buildOutputDir property is used as given; only the fallback gets META-INF appended,
		// giving build/java/META-INF or build/META-INF.
		String specifiedDefault = System.getProperty("buildOutputDir");
		File outDir;
		if(specifiedDefault != null)
		{
			outDir = new File(specifiedDefault);
		}
		else
		{
			outDir = new File("build/java");
			if(!outDir.exists()) outDir = new File("build");
			outDir = new File(outDir, "META-INF");
		}
		if(!outDir.exists())
		{
			outDir.mkdirs();
		}
		return outDir;
	}

	public static void write(String toDir) throws IOException
	{
		write(new File(toDir));
	}
	public static void write(File toDir) throws IOException
	{
		if(!toDir.exists()) toDir.mkdirs();
		File manifestFile = new File(toDir, "MANIFEST.MF");
		FileOutputStream fos = new FileOutputStream(manifestFile);
		try
		{
			getManifest().write(fos);	
		}
		finally
		{
			fos.close();
		}
		log.info("Wrote manifest to: " + manifestFile.getAbsolutePath());
	}
	
	public static boolean hasManifest()
	{
		return _manifestChanged;
	}

	private static Manifest getManifest()
	{
		if(_manifest == null)
		{
			File existing = new File("etc/manifest.mf");
			if(existing.exists())
			{
				try
				{
					_manifest = new Manifest(new FileInputStream(existing));
				}
				catch(Exception e)
				{
					// A basis that can't be read or parsed becomes an unchecked error that names
					// its path.
					throw new RuntimeException("Error loading basis manifest: " + existing.getAbsolutePath());
				}
			}
			else
			{
				_manifest = new Manifest();
			}
			// _manifest must be assigned before these puts, because put calls getManifest again
			// and would recurse without end while it is still null.
			Attributes attrs = _manifest.getMainAttributes();
			if(!attrs.containsKey(new Attributes.Name(VERSION)))
			{
				put(VERSION, "1.0");
			}
			if(!attrs.containsKey(new Attributes.Name(REQUIRED_VERSION)))
			{
				put(REQUIRED_VERSION, "1.0");
			}
		}
		return _manifest;
	}
}

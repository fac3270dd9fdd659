/*
 * Saves configuration entries to a Java properties file and reads overridden values back from it.
 * loadProperties reads the file once and caches the Properties object; reads and writes all use
 * that cache, and each write stores the whole set back to disk. A multi-valued entry is kept as
 * one comma-separated line with quotes around any comma inside a value, which getOverridenValue
 * splits again. When the file exists but fails to load, storeProperties refuses to write so a
 * partial set does not replace it.
 */
package ca.pelvirex.java.config.persist;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationEntryImpl;
import ca.pelvirex.java.config.ConfigurationPersisterImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The Class PropertiesConfigurationPersister.
 */
public class PropertiesConfigurationPersister extends ConfigurationPersisterImpl {
	private static final Logger log = Logger.getLogger(PropertiesConfigurationPersister.class);
  
  /** The properties file. */
  private final File propertiesFile = new File("etc/config.properties");
  
  /** The properties read from the file. */
  private Properties properties;

  /** Set when the file is there but could not be read, so that it is not written over. */
  private boolean unreadable;
  
  /* (non-Javadoc)
   * @see ca.pelvirex.java.config.ConfigurationPersisterImpl#write(java.util.Vector)
   */
  @Override
  public void write(Vector<ConfigurationEntry> toWrite) {
    Properties p = loadProperties();
    // Creates the parent directory before the store, since FileOutputStream cannot create it.
    if(!propertiesFile.exists()) propertiesFile.getParentFile().mkdirs();
    String loc;
    try {
			// Each written entry records the file's URL as its location, falling back to the
			// absolute path.
			loc = ""+propertiesFile.toURI().toURL();
		} catch (MalformedURLException e1) {
			loc = propertiesFile.getAbsolutePath();
		}
		for(ConfigurationEntry c : toWrite) {
      p.setProperty(c.getName(), toCSV(c));
      ((ConfigurationEntryImpl)c).isDefault = false;
      if(c instanceof ConfigurationEntryImpl) ((ConfigurationEntryImpl)c).setLocation(loc);
    }
    // The whole batch is stored once, after every entry has been set.
    storeProperties(p);
  }
	
	@Override
	protected void doWrite(ConfigurationEntry toWrite) {
		  // Unlike write, this single-entry path leaves the entry's default flag and location
		  // unchanged.
		  Properties p = loadProperties();
		  if(!propertiesFile.exists()) propertiesFile.getParentFile().mkdirs();
		  p.setProperty(toWrite.getName(), toCSV(toWrite));
		  storeProperties(p);

	}

	private void storeProperties(Properties p) {
		// The unreadable flag is set only during loading; a skipped write is only logged and the
		// caller is not told.
		if (unreadable) {
			log.warn("Not writing over: " + propertiesFile.getAbsolutePath() + ", which could not be read");
			return;
		}
		try {
      // Properties.store escapes keys and values in properties format and writes the comment line
      // plus a timestamp line.
      p.store(new BufferedOutputStream(new FileOutputStream(propertiesFile)), "Application configuration");
    } catch (IOException e) {
      log.warn("Error writing properties", e);
    }
	}

  // Lazily loads and caches the properties file
  private Properties loadProperties() {
    // Once cached, later changes to the file on disk are not seen.
    if(properties == null) {
      properties = new Properties();
      if(propertiesFile.exists()) {
        try {
          properties.load(new BufferedInputStream(new FileInputStream(propertiesFile)));
        } catch(Exception e) {
          // Any exception, not only IOException, marks the file unreadable, and nothing clears the
          // flag.
          unreadable = true;
          log.warn("Error reading properties from: "+ propertiesFile.getAbsolutePath(), e);
        }
      }
    }
    return properties;
  }

  /* (non-Javadoc)
   * @see ca.pelvirex.java.config.ConfigurationPersisterImpl#getOverridenValue(ca.pelvirex.java.config.ConfigurationEntry)
   */
  @Override
  protected Object getOverridenValue(ConfigurationEntry entry) {
    Properties p = loadProperties();
    // Null when the file has no such key; several values come back as a list.
    String v = p.getProperty(entry.getName());
    if(v == null) return null;
    List<String> values = new ArrayList<String>();
    String curr = "";
    boolean quoted = false;
    // Quotes toggle quoted mode and are dropped, and commas outside quotes split: a,"b,c",d gives
    // ["a","b,c","d"].
    for(char c : v.toCharArray()) {
      if(c == '"') quoted = !quoted;
      else if(c == ',' && !quoted) { values.add(curr); curr = ""; }
      else curr += c;
    }
    values.add(curr);
    // One value comes back as a String, so an empty property gives "", not an empty list.
    return values.size() == 1 ? values.get(0) : values;
  }

  /**
   * The raw values, unresolved, as the CSV that toCSVString writes: a value holding a comma is
   * quoted.
   */
  private static String toCSV(ConfigurationEntry entry) {
    String csv = ((ConfigurationEntryImpl)entry).getRawValuesAsCSV();
    // A null CSV is stored as an empty string, which reads back as "".
    return csv == null ? "" : csv;
  }
  
	/* (non-Javadoc)
	 * @see ca.pelvirex.java.config.ConfigurationPersister#getSource()
	 */
	@Override
	public String getSource() {
		return propertiesFile.getAbsolutePath();
	}
  
  /* (non-Javadoc)
   * @see ca.pelvirex.java.config.ConfigurationPersisterImpl#hasOverridenValue(ca.pelvirex.java.config.ConfigurationEntryImpl)
   */
  @Override
  public boolean hasOverridenValue(ConfigurationEntryImpl entry) {
    Properties p = loadProperties();
    // True whenever the key exists, even with an empty value.
    return p.keySet().contains(entry.getName());
  }
}

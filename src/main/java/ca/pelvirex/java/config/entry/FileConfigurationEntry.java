/*
 * Stores file paths as absolute path strings and checks them against optional rules. A path may be
 * required to exist, required to be a directory, or created as a directory when it is read.
 * mustExist, mustBeDirectory and createIfRequired switch the rules on after construction. setValue
 * checks them when a value is written, and getValue and getValues check them again on each read.
 * getFileValue and getFileValues turn the stored strings back into File objects.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FileConfigurationEntry extends StringConfigurationEntry {
  /**
   * Named flags for the mustExist constructor argument.
   */
  public static final boolean MUST_EXIST = true;
  public static final boolean MAY_NOT_EXIST = false;
  private static final Logger log = Logger.getLogger(FileConfigurationEntry.class);

  private boolean mustExist = MAY_NOT_EXIST;
  private boolean mustBeDirectory = false;

  /**
   * Consulted only together with mustBeDirectory, in which case a missing path is created with
   * mkdirs when it is read.
   */
  private boolean createIfRequired;

  protected FileConfigurationEntry() {
    super(File.class);
  }

  public FileConfigurationEntry(String name, File defaultValue, boolean mustExist, String description) {
    super(name, File.class, defaultValue != null ? defaultValue.getAbsolutePath() : null, description);
    // Only turns the rule on; passing false leaves the field at MAY_NOT_EXIST.
    if (mustExist) {
      mustExist();
    }
  }

  public FileConfigurationEntry(String name, String defaultValue, boolean mustExist, String desc) {
    super(name, File.class, defaultValue, desc);
    if (mustExist) {
      mustExist();
    }
  }

  public FileConfigurationEntry(String name, List<?> defaultValue, boolean mustExist, String description) {
    super(name, File.class, defaultValue, description);
    if (mustExist) {
      mustExist();
    }
  }

  @Override
  public void setValue(Object value) {
    if (value != null) {
      File asFile;
      if (value instanceof File) {
        asFile = (File) value;
      } else {
        // Any non-File value is stringified into a path, so a relative "logs" is later resolved
        // against the working directory.
        asFile = new File("" + value);
      }
      if (mustExist && !asFile.exists()) {
        throw new ConfigurationException("File must exist and does not");
      }
      // The directory rule is enforced here only together with mustExist, so a missing path is
      // accepted when only mustBeDirectory is set.
      if (mustExist && mustBeDirectory && !asFile.isDirectory()) {
        throw new ConfigurationException("File must be a directory and is not");
      }
      // Storing the absolute path fixes a relative value to the working directory at the time it
      // is set.
      super.setValue(asFile.getAbsolutePath());
    } else {
      super.setValue(null);
    }
  }

  @Override
  public FileConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (FileConfigurationEntry) super.setLevel(level);
  }

  public FileConfigurationEntry(String name, String defaultValue, String description) {
    super(name, File.class, defaultValue, description);
  }

  public void mustExist() {
    mustExist = true;
  }

  protected void assertHasValue() {
    // An entry without the mustExist rule may stay unassigned.
    if (mustExist) {
      assertValueCondition(this.assigned(), this + " is not assigned and requires a value");
    }
  }

  @Override
  public Object getValue() {
    Object value = super.getValue();
    if (value == null) {
      // With no value, either rule being set makes its assertion fail, and the message then prints
      // the value as null.
      assertValueCondition(!mustExist,
          "The file: " + value + " for the configuration entry: " + this + " must exist, and doesn't.");
      assertValueCondition(!mustBeDirectory,
          "The file: " + value + " for the configuration entry: " + this + " must be a directory and isn't.");
      return null;
    }
    File result = new File("" + value);
    // The directory is created before the existence checks below, so with createIfRequired a
    // missing directory is made and then passes them.
    if(mustBeDirectory && !result.exists() && createIfRequired) {
      result.mkdirs();
    }
    if (mustExist) {
      assertValueCondition(result.exists(),
          "The file: " + value + " for the configuration entry: " + this + " must exist, and doesn't.");
    }
    if (mustExist && mustBeDirectory) {
      assertValueCondition(result.isDirectory(),
          "The file: " + value + " for the configuration entry: " + this + " must be a directory and isn't.");
    }
    return result.getAbsolutePath();
  }

  @Override
  public List<Object> getValues() {
    List<Object> results = new ArrayList<Object>();
    List<?> values = super.getValues();
    for (Iterator<?> i = values.iterator(); i.hasNext();) {
      String value = "" + i.next();
      File currFile = new File(value);
      if(mustBeDirectory && !currFile.exists() && createIfRequired) {
        currFile.mkdirs();
      }
      if (mustExist) {
        assertValueCondition(currFile.exists(),
            "The file: " + value + " for the configuration entry: " + this + " must exist, and doesn't.");
      }
      // Unlike getValue, the directory rule here applies to any path that exists, even without
      // mustExist.
      if (currFile.exists() && mustBeDirectory) {
        assertValueCondition(currFile.isDirectory(),
            "The file: " + value + " for the configuration entry: " + this + " must be a directory and isn't.");
      }
      // Values come back as absolute path strings, not File objects.
      results.add(currFile.getAbsolutePath());
    }
    return results;
  }

  public File getFileValue() throws ConfigurationException {
    String asStr = getStringValue();
    if (asStr != null) {
      return new File(asStr);
    }
    return null;
  }

  public List<File> getFileValues() throws ConfigurationException {
    List<File> files = new ArrayList<File>();
    for (Iterator<String> i = super.getStringValues().iterator(); i.hasNext();) {
      files.add(new File(i.next()));
    }
    return files;
  }

  public void mustBeDirectory() {
    mustBeDirectory = true;
  }

  /**
   * Returns this for chaining, unlike mustExist and mustBeDirectory.
   */
  public FileConfigurationEntry createIfRequired() {
    this.createIfRequired = true;
    return this;
  }
}

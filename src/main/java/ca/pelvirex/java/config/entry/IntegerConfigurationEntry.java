/*
 * Integer-valued configuration entry that keeps its default as decimal text in the string entry
 * base and parses it when read. getIntValue is lenient: it trims the text, and a blank or
 * unparseable value gives null (with a logged warning for the unparseable case). getIntValues is
 * strict: the first element that does not parse throws a ConfigurationException.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.util.List;

import org.apache.log4j.Logger;

public class IntegerConfigurationEntry extends StringConfigurationEntry {
  private static final Logger log = Logger.getLogger(IntegerConfigurationEntry.class);
  protected IntegerConfigurationEntry(){super(Integer.class);}
  public IntegerConfigurationEntry(String name, int defaultVal, String desc) {
    // The int default is stored as its decimal text, so 42 becomes "42" and reads back through
    // getIntValue as 42.
    super(name, Integer.class, ""+defaultVal, desc);
  }
  
  public IntegerConfigurationEntry(String name, Integer defaultVal, String description) {
    // A null default is passed on as null rather than turned into the text "null", which would
    // never parse.
    super(name, Integer.class, defaultVal != null ? ""+defaultVal : null, description);
  }
  public IntegerConfigurationEntry(String name, Integer defaultVal,
      String description, ConfigurationEntry.Relevance relevance) {
    super(name, Integer.class, defaultVal != null ? ""+defaultVal : null, description, relevance);
  }
  @Override
  public IntegerConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (IntegerConfigurationEntry)super.setLevel(level);
  }
  public Integer getIntValue() {
    String value = getStringValue();
    if(value != null) value = value.trim();
    // Whitespace-only text counts as unset, and trimming lets " 7 " parse to 7.
    if(value == null || value.length() == 0) return null;
    try {
       return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      log.warn("Error parsing integer, as expected, from: " + getStringValue() + " for entry: " + this);
      return null;
    }
  }
  public int[] getIntValues() {
    List<?> values = getValues();
    int[] result = new int[values.size()];
    for(int i = 0;i<values.size();i++) {
      try {
        // No trimming happens here, so " 7" throws where getIntValue would accept it, and a null
        // element becomes "null" and also throws.
        result[i] = Integer.parseInt("" + values.get(i));
      } catch (NumberFormatException e) {
        throw new ConfigurationException("Error parsing integer, as expected, from: " + values.get(i) + " for entry: " + this);
      }
    }
    return result;
  }
}

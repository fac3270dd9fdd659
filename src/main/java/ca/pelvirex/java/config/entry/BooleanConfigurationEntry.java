/*
 * Stores a boolean entry as the text "true" or "false" on top of StringConfigurationEntry and
 * reads it back by first letter. getBooleanValue and getBooleanValues apply the same test: a value
 * counts as true when its upper-cased form starts with T or Y.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

import java.util.List;

public class BooleanConfigurationEntry extends StringConfigurationEntry {

  protected BooleanConfigurationEntry() {
    super(Boolean.class);
  }

  public BooleanConfigurationEntry(String name, boolean defaultVal, String desc) {
    super(name, Boolean.class, defaultVal ? "true" : "false", desc);
  }

  public BooleanConfigurationEntry(String name, boolean defaultVal, String desc, ConfigurationEntry.Relevance relevance) {
    super(name, Boolean.class, defaultVal ? "true" : "false", desc, relevance);
  }

  public boolean getBooleanValue() {
    // Case does not matter: "yes" becomes "YES" and gives true, while "1" or "on" gives false.
    String value = getStringValue().toUpperCase();
    return value.startsWith("T") || value.startsWith("Y");
  }
  
  @Override
  public BooleanConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    // Narrows the return type so setLevel can be chained on this type.
    return (BooleanConfigurationEntry)super.setLevel(level);
  }


  public boolean[] getBooleanValues() {
    List<?> values = getValues();
    boolean[] result = new boolean[values.size()];
    for (int i = 0; i < values.size(); i++) {
      // A null element concatenates to "null", which starts with N and so reads as false.
      String value = ("" + values.get(i)).toUpperCase();
      result[i] = value.startsWith("T") || value.startsWith("Y");
    }
    return result;
  }
  @Override
  public Object getValue() {
    return super.getValue() == null ? "false" : super.getValue();
  }
}

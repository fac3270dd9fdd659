/*
 * Wraps a double-valued entry whose values are kept as text and parsed with Double.parseDouble on
 * each read. A parse failure, whether for the single value or for any element of the list, becomes
 * a ConfigurationException that names the entry.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.util.Iterator;
import java.util.List;

public class DoubleConfigurationEntry extends StringConfigurationEntry {
  protected DoubleConfigurationEntry() {
    super(Double.class);
  }

  public DoubleConfigurationEntry(String name, double defaultVal, String description) {
    // The default is stored in Double's string form: 2.5 becomes "2.5" and 1 becomes "1.0".
    super(name, Double.class, "" + defaultVal, description);
  }

  @Override
  public DoubleConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (DoubleConfigurationEntry) super.setLevel(level);
  }
  
  public double getDoubleValue() {
    try {
      return Double.parseDouble(getStringValue());
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Error parsing double, as expected, from: " + getStringValue() + " for entry: " + this);
    }
  }
  public double[] getFloatValues() {
   List<String> values = getStringValues();
   Iterator<String> it = values.iterator();
   double [] result = new double[values.size()];
   int i = 0;
   // The iterator and the index advance together, and the first unparsable element ends the loop
   // with an exception, so no partial array is returned.
   while (i < values.size()) {
    try {
      result[i] = Double.parseDouble(it.next());
      i++;
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Error parsing integer, as expected, from: " + getStringValue() + " for entry: " + this);
    }
   }
   return result;
  }
  @Override
  public Object getValue() {
    // When the superclass holds no value, the text "false" is returned, so getValue never yields
    // null here.
    return super.getValue() == null ? "false" : super.getValue();
  }
  
}

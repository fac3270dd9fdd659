/*
 * Wraps a float-valued entry whose values are kept as text and parsed with Float.parseFloat on
 * each read. A parse failure, whether for the single value or for any element of the list, becomes
 * a ConfigurationException that names the entry.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.util.Iterator;
import java.util.List;

public class FloatConfigurationEntry extends StringConfigurationEntry {
  protected FloatConfigurationEntry() {
    super(Float.class);
  }
  public FloatConfigurationEntry(String name, float defaultVal, String description) {
    // The default is stored in Float's string form: 0.5f becomes "0.5" and 3f becomes "3.0".
    super(name, Float.class, "" + defaultVal, description);
  }
  
  @Override
  public FloatConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (FloatConfigurationEntry) super.setLevel(level);
  }
  
  public float getFloatValue() {
    try {
      return Float.parseFloat(getStringValue());
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Error parsing integer, as expected, from: " + getStringValue() + " for entry: " + this);
    }
  }
  public float[] getFloatValues() {
   List<String> values = getStringValues();
   Iterator<String> it = values.iterator();
   float [] result = new float[values.size()];
   int i = 0;
   // The iterator and the index advance together, and the first unparsable element ends the loop
   // with an exception, so no partial array is returned.
   while (i < values.size()) {
    try {
      result[i] = Float.parseFloat(it.next());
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

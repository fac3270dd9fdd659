/*
 * Configuration entry whose string values each encode one key and a comma-separated list, as in
 * "hosts:a,b". getStringMap parses all values into a key-to-list map on its first call and caches
 * that map. After that it returns the cached map without parsing again, so the map reflects the
 * values as they stood on that first call. The private map constructor runs the reverse conversion
 * through mapToStr.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationEntryImpl;
import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringMapConfigurationEntry extends ConfigurationEntryImpl {
  /**
   * Filled on the first getStringMap call and returned as is by later calls.
   */
  private Map<String, List<String>> stringMap = null;
  public StringMapConfigurationEntry() {
    super(String.class);
  }
  public StringMapConfigurationEntry(String configKey, String defaultValue) {
    super(configKey, String.class, defaultValue);
  }

  public StringMapConfigurationEntry(String configKey, String defaultValue, String description) {
    super(configKey, String.class, defaultValue, description);
  }

  @Override
	public StringMapConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
		return (StringMapConfigurationEntry)super.setLevel(level);
	}
	public StringMapConfigurationEntry(String configKey, List<?> defaultValues, String description) {
    super(configKey, String.class, defaultValues, description);
  }
  private StringMapConfigurationEntry(String configKey, Map<?, ?> defaultValues,
      String description) {
    super(configKey, String.class, mapToStr(defaultValues), description);
  }

  private static List<String> mapToStr(Map<?, ?> defaultValues) {
    List<String> strs  = new ArrayList<String>();
    for(Object key : defaultValues.keySet()) {
      Object val = defaultValues.get(key);
      // For {"hosts": ["a","b"]} this builds "hosts:a,b"; a plain value such as port 8080 gives
      // "port:8080"; output order follows the map's key set.
      String result = ""+key +":";
      if(val instanceof Collection) {
        for(Iterator<?>cv = ((Collection<?>)val).iterator();cv.hasNext();) {
          result+=cv.next();
          if(cv.hasNext()) result+= ",";
        }
      } else {
        result += val;
      }
      strs.add(result);
    }
    return strs;
  }
  public Map<String, List<String>> getStringMap() {
    if(stringMap == null) {
      stringMap = new HashMap<String, List<String>>();
      Iterator<String> i = getStringValues().iterator();
      while(i.hasNext()){
        String curr = i.next();
        int pos = curr.indexOf(":");
        List<String> val = new ArrayList<String>();
        // The key must be non-empty: ":a" has pos 0, so key "" maps to an empty list, and "x" with
        // no colon maps "x" to an empty list.
        if(pos > 0) {
          val = TextUtil.csvToList(curr.substring(pos+1));
        }
        // A later value with the same key replaces the earlier one.
        stringMap.put(pos == -1 ? curr : curr.substring(0,pos), val);
      }
    }
    return stringMap;
  }
  public String getStringValue() {
    // The value is cast, not converted, so a non-String value throws ClassCastException.
    return (String)getValue();
  }
  public List<String> getStringValues() {
    List<String> strings = new ArrayList<String>();
    // Unlike the string entry's version there is no blank-value check, and a null element becomes
    // the text "null".
    for (Object o : getValues()) {
      strings.add(o+"");
    }
    return strings;
  }
  public String [] getStringArray() {
    return getStringValues().toArray(new String[0]);
  }

}

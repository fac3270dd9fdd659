/*
 * String-backed configuration entry that reads its value or values from ConfigurationEntryImpl as
 * text and adds lookups over "key,value" pairs. getStringValues feeds getStringArray and both
 * mapped-value lookups, so they all share its rule that a blank single value means no values at
 * all. The password flag is only recorded here and read back by isPassword.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationEntryImpl;
import ca.pelvirex.java.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringConfigurationEntry extends ConfigurationEntryImpl {
  /**
   * Serialized as an XML attribute, and null means never set, which isPassword reads as false.
   */
  @XMLNodeType("attribute")
  private Boolean isPassword;
  protected StringConfigurationEntry(){super(String.class);}
  /**
   * Instantiates a new configuration entry.
   * 
   * @param type the type
   */
  protected StringConfigurationEntry(Class<?> type) {
    super(type);
  }
  /**
   * Instantiates a new configuration entry.
   * 
   * @param configKey the config key
   * @param description the description, used for automated generation of configuration options
   */
  protected StringConfigurationEntry(String configKey, Class<?> type, String defaultValue, String description) {
    super(configKey, type, defaultValue, description);
  }
  public StringConfigurationEntry(String configKey, String defaultValue, String description) {
    super(configKey, String.class, defaultValue, description);
  }
  public StringConfigurationEntry(String configKey, List<?> defaultValues, String description) {		
    super(configKey, String.class, defaultValues, description);
  }
  protected StringConfigurationEntry(String configKey, Class<?>type, List<?> defaultValues, String description) {
    super(configKey, type, defaultValues, description);
  }
  public StringConfigurationEntry(String configKey, String defaultValue, String description, ConfigurationEntry.Relevance relevance) {
  	super(configKey, String.class, defaultValue, description, relevance);
  }
	protected StringConfigurationEntry(String configKey, Class<?>type, String defaultValue, String description, ConfigurationEntry.Relevance relevance) {
		super(configKey, type, defaultValue, description, relevance);
	}
  public String getStringValue() {
  	Object val= getValue();
  	if(val == null) return null;
    // Any non-string value is turned into text through its toString.
    return val + ""; 
  }
  public List<String> getStringValues() {
    List<String> strings = new ArrayList<String>();
		// The test uses getValue(), not getValues(): a value such as "  " gives an empty list, but
		// a null value becomes the text "null" and is not treated as blank.
		if(("" + getValue()).trim().length() == 0) return strings;
  	for(Object curr : getValues()) {
  		strings.add(curr +"");
  	}
    return strings; 
  }
  public String [] getStringArray() {
    List<String> vals = getStringValues();
    String [] result = new String[vals.size()];
    for(int i=0;i<result.length;i++) {
      // The list already holds strings, so appending "" leaves each element unchanged.
      result[i] = vals.get(i)+"";
    }
    return result;
  }

  @Override
  public StringConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (StringConfigurationEntry)super.setLevel(level);
  }
  /**
   * Returns the mapped value assuming the pattern key,mapped value.
   * 
   * Throws a ConfigurationException if no value is mapped for the key.
   * 
   * @param key
   * @return the part after "key,"
   */
  public String getMappedValue(String key) {
	  Iterator<String> i = getStringValues().iterator();
	  while(i.hasNext()){
	  	String curr = i.next();
	  	// The comma must follow the key directly, so key "a" matches "a,1" but not "ab,3"; the
	  	// first match in list order wins, and "a,1,2" gives "1,2".
	  	if(curr.startsWith(key+",")) {
	  		return curr.substring(key.length()+1);
	  	}
	  }
	  throw new ConfigurationException("No such mapped entry '" + key + "' within " + this);
  }

	
	public String getMappedValue(String k, String defaultValue) {
		try {
			// Only the no-match ConfigurationException falls back to defaultValue.
			return getMappedValue(k);
		}catch(ConfigurationException e) {
			return defaultValue;
		}
	}
	public List<String> getMappedValues(String key)  {
	  List<String> results = new ArrayList<String>();
	  Iterator<String> i = getStringValues().iterator();
	  while(i.hasNext()){
	  	String curr = i.next();
	  	int pos = curr.indexOf(",");
	  	// With a null key, values that hold no comma are returned whole; key+"," is then "null,",
	  	// so values starting that way also match below.
	  	if(pos == -1 && key == null) {results.add(curr);continue;}
	  	// Every match is kept in order: for ["a,1","b,2","a,3"] and key "a" the result is
	  	// ["1","3"].
	  	if(curr.startsWith(key+",")) {
	  		results.add(curr.substring(key.length()+1));
	  	}
	  }
		return results;
	}
  
  public void setIsPassword() {
  	isPassword = true;
  }
  public boolean isPassword() {
		return isPassword != null && isPassword;
	}

}

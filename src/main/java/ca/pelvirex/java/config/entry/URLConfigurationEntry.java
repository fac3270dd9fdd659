/*
 * URL-typed configuration entry on top of the string entry, whose values may be held as text or as
 * URL objects and are turned into java.net.URL when read. Malformed text is reported as a
 * ConfigurationException.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class URLConfigurationEntry extends StringConfigurationEntry {
	protected URLConfigurationEntry(){super(URL.class);}
	public URLConfigurationEntry(String configKey, String defaultValue, String description) {
		super(configKey, URL.class, defaultValue, description);	}
	public URLConfigurationEntry(String configKey, List<String>defaultValue, String description) {
		super(configKey, URL.class, defaultValue, description);
	}
	@Override
	public URLConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
		return (URLConfigurationEntry)super.setLevel(level);
	}
  public URL getURLValue() throws ConfigurationException {
  	Object val = getValue();
  	if(val == null) return null;
  	// Strings are parsed; any other non-null value is cast, so a value of another type throws
  	// ClassCastException.
  	if(val instanceof String) {
  		try{
  			return new URL((String)val);
  		}catch(MalformedURLException e){
  			throw new ConfigurationException("Invalid url: "+val+" for entry: " + getName());
  		}
  	}
  	return (URL)val;
  }

  public List<URL> getURLValues() throws ConfigurationException {
  	List<URL> resolved = new ArrayList<URL>();
		for (Object o : getValues()) {
			try {
				// Each value is parsed from its text form, so strings and URL objects both work;
				// the first malformed value stops the whole list.
				resolved.add(new URL("" + o));
			} catch (MalformedURLException e) {
				throw new ConfigurationException("Malformed url: " + getValue() + " for value within entry: " + this);
			}
		}
		return resolved;
	}
}

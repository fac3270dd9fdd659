/*
 * Holds one or more class names as strings and turns them into loaded Class objects or new
 * instances. Constructors and setters convert Class arguments to their names with getName, so
 * stored values stay textual. getClassValue, getClassValues and getMappedClassValues load the
 * names with Class.forName. When ofBaseClass is set, they reject any class that is not assignable
 * to it. getInstance and getInstances then build objects through ReflectionCache from the given
 * parameter types and values, and wrap construction failures in ConfigurationException.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassConfigurationEntry extends StringConfigurationEntry {
  private static final Logger log = Logger.getLogger(ClassConfigurationEntry.class);
  private final Class<?> value = null;
  private final List<Class<?>> values = null;

  /** If set, ensures any classes provided for have this base */
  private Class<?> ofBaseClass = null;

  protected ClassConfigurationEntry() {
    super(Class.class);
  }

  public ClassConfigurationEntry(String name, Class<?> defaultValue, String description) {
    super(name, Class.class, defaultValue != null ? defaultValue.getName() : null, description);
  }

  public ClassConfigurationEntry(String name, Class<?> defaultValue, Class<?> ofBaseClass, String desc) {
    super(name, Class.class, defaultValue != null ? defaultValue.getName() : null, desc);
    this.ofBaseClass = ofBaseClass;
  }

  public ClassConfigurationEntry(String name, List<Class<?>> defaultValue, Class<?> ofBaseClass, String description) {
    super(name, Class.class, ClassConfigurationEntry.classesToStrings(defaultValue), description);
    this.ofBaseClass = ofBaseClass;
  }

  public ClassConfigurationEntry(String name, String defaultClassName, String description) {
    super(name, Class.class, defaultClassName, description);
  }

  public ClassConfigurationEntry(String name, String defaultClassName, Class<?> ofBaseClass, String description) {
    super(name, Class.class, defaultClassName, description);
    this.ofBaseClass = ofBaseClass;
  }

  @Override
  public void addValue(Object value) {
    if (value instanceof String) {
      super.addValue(value);
    } else {
      super.addValue(value);
    }
  }

  public void setDefaultValue(Class<?> defaultValue) {
    // Stores the name, not the Class, and defaultValue must not be null because getName is called
    // on it.
    super.setDefaultValue(defaultValue.getName());
  }

  @Override
  public ClassConfigurationEntry setLevel(ConfigurationEntry.Relevance level) {
    return (ClassConfigurationEntry) super.setLevel(level);
  }

  /**
   * Converts the Class<?> list to list of Strings
   */
  private static List<String> classesToStrings(List<Class<?>> defaultValue) {
    List<String> stringDefs = new ArrayList<String>();
    Iterator<Class<?>> i = defaultValue.iterator();
    while (i.hasNext()) {
      stringDefs.add(i.next().getName());
    }
    return stringDefs;
  }

  /**
   * Returns null if the current value is null.
   */
  public Class<?> getClassValue() throws ConfigurationException, ClassNotFoundException {
    // Unlike loadClass, the name goes to Class.forName as it is, so a "class " prefix is not
    // stripped here and a missing class surfaces as a checked ClassNotFoundException.
    String className = super.getStringValue();
    if (className == null) {
      return null;
    }
    Class<?> result = Class.forName(className);
    // With ofBaseClass java.lang.Number, the value java.lang.Integer passes while java.lang.String
    // throws.
    if (ofBaseClass != null && !ofBaseClass.isAssignableFrom(result)) {
      throw new ConfigurationException(
          "Class:" + result + " must be a:" + ofBaseClass.getName() + " or descendant in entry:" + this);
    }
    return result;
  }

  public List<Class<?>> getClassValues() throws ConfigurationException {
    List<Class<?>> resolved = new ArrayList<Class<?>>();
    // getStringValues is overridden below, so any stored Class objects arrive here as their names.
    Iterator<String> i = getStringValues().iterator();
    while (i.hasNext()) {
      String currClassStr = i.next().trim();
      // Blank entries and the literal "null" are skipped, so the values "java.lang.String", " "
      // and "null" yield a single class.
      if (currClassStr == null || currClassStr.length() <= 0 || currClassStr.equals("null")) {
        continue;
      }
      Class<?> currClass = loadClass(currClassStr);
      resolved.add(currClass);
    }
    return resolved;
  }

  private Class<?> loadClass(String currClassStr) {
    // Accepts the form produced by Class.toString: "class java.util.Date" loses its 6-character
    // prefix and becomes "java.util.Date".
    if (currClassStr.startsWith("class ")) {
      currClassStr = currClassStr.substring(6);
    }
    Class<?> result = null;
    try {
      result = Class.forName(currClassStr);
    } catch (ClassNotFoundException e) {
      log.warn("class not found", e);
      throw new ConfigurationException("ClassNotFoundException.\n  class: " + currClassStr + "\n  in entry: " + this);
    }
    if (ofBaseClass != null && !ofBaseClass.isAssignableFrom(result)) {
      throw new ConfigurationException(
          "Class:" + result + "\nmust be a:" + ofBaseClass.getName() + " or descendant\nin entry:" + this);
    }
    return result;
  }

  public Object newInstance() throws ConfigurationException, ClassNotFoundException {
    // Empty parameter type and value arrays ask ReflectionCache for a construction with no
    // arguments.
    return getInstance(new Class<?>[0], new Object[0]);
  }

  public Object getInstance(Class<?>[] paramClasses, Object[] paramValues)
      throws ConfigurationException, ClassNotFoundException {
    try {
      Class<?> valueClass = getClassValue();
      // When no class is set, the result is null instead of a failure. InstantiationException from
      // construct is wrapped, while ClassNotFoundException passes through to the caller.
      if (valueClass == null) {
        return null;
      }
      return ReflectionCache.getCache(valueClass).construct(paramClasses, paramValues);
    } catch (InstantiationException e) {
      throw new ConfigurationException("Error constructing class: " + getStringValue() + " for entry: " + this, e);
    }
  }

  public List<Object> getInstances() throws ConfigurationException {
    return getInstances(new Class<?>[0], new Object[0]);
  }

  public List<Object> getInstances(Class<?>[] paramClasses, Object[] paramValues) throws ConfigurationException {
    try {
      List<Object> results = new ArrayList<Object>();
      Iterator<Class<?>> i = getClassValues().iterator();
      while (i.hasNext()) {
        // Every instance is built with the same parameter types and values, so each listed class
        // must accept that signature.
        results.add(ReflectionCache.getCache(i.next()).construct(paramClasses, paramValues));
      }
      return results;
    } catch (InstantiationException e) {
      throw new ConfigurationException("Error constructing a Class<?> value for entry: " + this, e);
    }
  }

  @Override
  public List<String> getStringValues() {
    List<String> strings = new ArrayList<String>();
    for (Object next : getValues()) {
      // Class objects are reduced with getName rather than toString, so they carry no "class "
      // prefix. Any other value is stringified, and null becomes "null", which getClassValues then
      // skips.
      if (next instanceof Class) {
        strings.add(((Class) next).getName());
      } else {
        strings.add("" + next);
      }
    }
    return strings;
  }

  public List<Class<?>> getMappedClassValues(String key) {
    List<Class<?>> result = new ArrayList<Class<?>>();
    List<String> vals = getMappedValues(key);
    Iterator<String> i = vals.iterator();
    while (i.hasNext()) {
      // Mapped values go straight to loadClass without the blank and "null" filtering that
      // getClassValues applies.
      result.add(loadClass(i.next()));
    }
    return result;
  }

  /**
   * True when the entry has a class to give, from any source.
   */
  public boolean isAssigned() {
    return getValue() != null;
  }

  public void setValue(Class<?> value) {
    // value must not be null, because getName is called on it.
    super.setValue(value.getName());
  }

  public void setValues(Class[] values) {
    // Builds a raw list of names for the list overload of setValues, so the stored values stay
    // strings.
    List valueStrs = new ArrayList();
    for (int i = 0; i < values.length; i++) {
      valueStrs.add(values[i].getName());
    }
    setValues(valueStrs);
  }

  /**
   * See {@link #newInstance()}
   * 
   * @throws ClassNotFoundException
   * @throws ConfigurationException
   */
  public Object getInstance() throws ConfigurationException, ClassNotFoundException {
    return getInstance(new Class<?>[0], new Object[0]);
  }

  public Object newInstanceQuiet() {
    try {
      return newInstance();
    } catch (ClassNotFoundException e) {
      // Only ClassNotFoundException is converted here; a ConfigurationException from construction
      // passes through unchanged.
      throw new ConfigurationException("ClassNotFound: " + getStringValue(), e);
    }
  }
}

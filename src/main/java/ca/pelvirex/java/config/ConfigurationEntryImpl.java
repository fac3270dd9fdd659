/*
 * Holds one configuration value together with its declared default and the values set over it, and
 * works out the value in effect. Each constructor records the type, name and default, then calls
 * init, which finds the declaring class from the call stack and registers the entry through
 * Configuration.onDeclare. Read methods combine a system property named by getName(), the values
 * list, a persister override and the default. String values containing "{$Class.field}" tokens are
 * expanded by resolveValuesIn, which records each referenced entry through
 * Configuration.addDependancy. Some mutators post a ConfigurationEntryChangeEvent on MessageBus,
 * while the Quiet and raw setters only change the list, and change permission is checked through a
 * Security class looked up by reflection.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.config.entry.ConfigurationEntryValidator;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.util.TextUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base entry class.
 *
 */
public abstract class ConfigurationEntryImpl  implements ConfigurationEntry{
	private final static Logger log = Logger.getLogger(ConfigurationEntryImpl.class);
	
	/**
	 * Ordered override values: index 0 is the single value returned by getValue and getRawValue,
	 * and while the list is non-empty the default is ignored.
	 */
	@GetMethod("getMultiValues")
	private final List<Object> values = new ArrayList<Object>();
	private transient String simpleName;
	/**
	 * getValue returns this field when a persister override leaves more than one value in the
	 * list.
	 */
	@GetMethod("getSoloValue")
	private Object value;
	/**
	 * True after setDefaultValue. Adding, removing or persisting values sets it false, and
	 * ConfigurationPersisterImpl writes it directly.
	 */
	@XMLNodeType("attribute")
	public boolean isDefault = true;
	/**
	 * May be a Collection, which marks the entry as multiple; getRawValue, getSoloValue and
	 * assigned treat a List default as a list of values.
	 */
	private transient Object defaultValue;
	
	@XMLNodeType("attribute")
	private Class<?> valueType = Object.class;
	private String description = null;
	private Relevance relevance = Relevance.Advanced;
	
	private transient ConfigurationEntryValidator validator = null;
	
	@XMLNodeType("attribute")
	@GetMethod("getName")
	private String name;
	/**
	 * Set by init from the stack or by setClassInfo. getName dereferences it, so the full name,
	 * toString and the system property key all depend on it.
	 */
	transient Class<?> declaringClass;
	private transient String location;
	private transient boolean isOverrideTested = false;
	private transient String probableDecl;
	transient long resolveId;
	
	private ReferredChangeHandler referredChangeHandler = null;

	@XMLNodeType("attribute")
	private boolean isMultiple = false;
	@XMLNodeType("attribute")
	private String displayName;
	/**
	 * When non-null, setDefaultValue requires the default to be a member; setValue checks only
	 * when the list is also non-empty.
	 */
	private List<?> possibleValues;
	private boolean requireChangePermission;

	
	/**
	 * Creates an unnamed entry of the given type
	 * @param type
	 */
	protected ConfigurationEntryImpl(Class<?> type) {
		this.valueType = type;
		init();
	}
	

	/**
	 * @param name
	 * @param type
	 * @param defaultValue
	 */
	protected ConfigurationEntryImpl(String name, Class<?> type, Object defaultValue) {
		this(name, type, defaultValue, null);
	}

	/**
	 * Does not run init, so the copy is not declared with Configuration and gets no name or
	 * declaring class; only type, description, default and values carry over.
	 */
	public ConfigurationEntryImpl(ConfigurationEntryImpl curr) {
		this.valueType = curr.getType();
		assignFrom(curr);
	}

	/**
	 * used to add a new entry
	 * @param name
	 * @param defaultValue
	 */
	public ConfigurationEntryImpl(String name, Class<?> type, Object defaultValue, String description, Relevance relevance) {
		this.relevance = relevance;
		this.simpleName = name;
		this.valueType = type;
		// possibleValues is still null during construction, so the membership check in
		// setDefaultValue cannot refuse this default.
		setDefaultValue(defaultValue);
		setDescription(description);
		
		// Runs last because it reads the name and description set above and hands the fully set
		// entry to Configuration.onDeclare.
		init();
	}
	
	public ConfigurationEntryImpl(String name, Class<?> type, Object defaultValue, String description) {
		this(name, type, defaultValue, description, Relevance.Advanced);
	}

	/**
	 * Scans the stack from the top, skipping frames in the config packages (this class and its
	 * subclasses included) and java.lang.Thread, except that Configuration itself stops the scan.
	 * The first loadable class becomes declaringClass, so an entry built in a field initializer of
	 * com.x.Foo gets declaringClass Foo and probableDecl like "com.x.Foo.<clinit>(Foo.java:12)". A
	 * frame whose class cannot be loaded is logged and the scan moves on.
	 */
	private void init() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for(StackTraceElement ste: stack){
			if(ste.getClassName().startsWith("org.pelvirex.java.config.entry") || ste.getClassName().startsWith("ca.pelvirex.java.config") || ste.getClassName().startsWith("java.lang.Thread")){
				if(!ste.getClassName().equals("ca.pelvirex.java.config.Configuration")){
					continue;
				}
			}
			try {
				probableDecl = ste.toString();
				declaringClass = Class.forName(ste.getClassName());
				break;
			} catch (ClassNotFoundException e) {
				log.warn("No class: "+ste.getClassName(), e);
			}
		}
		
		if(simpleName == null){
			log.warn("Given null name.  Fix declaration at: "+probableDecl);
		}else{
			displayName = TextUtil.separateUpcases(simpleName, " ");
			// Upper-cases a lower-case first character, so a display name starting "max" becomes
			// "Max".
			String firstChar = displayName.charAt(0)+"";
			if(firstChar.toLowerCase().equals(firstChar)){
				displayName = firstChar.toUpperCase() + displayName.substring(1);
			}
		}
		
		if(description == null){
			log.warn("No description given for entry.  Fix declaration at: "+probableDecl);
		}else if(description.equals("configuration entry")){
			log.warn("Bad description given for entry.  Fix declaration at: "+probableDecl);
		}
		Configuration.onDeclare(this);
		
	}

	public void setRelevance(Relevance relevance) {
		this.relevance = relevance;
	}
	
	public Relevance getRelevance() {
		return this.relevance;
	}
	
	public String toString(){
		return getName();
	}
	
	public String getDeclarationLocation(){
		return probableDecl;
	}

	void setClassInfo(Class<?> declaringClass, String fieldName) {
		this.simpleName = fieldName;
		this.declaringClass = declaringClass;
		
	}
	
	public void setLocation(String loc){
		this.location = loc;
	}
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	@Override
	public String getDisplayName(){
		return displayName;
	}
	public String getSimpleName(){
		return simpleName;
	}

	/**
	 * For declaring class com.x.Foo and simple name timeout this gives "com.x.Foo.timeout", which
	 * is also the system property key and the token that reference() builds.
	 */
	public String getName() { 
		return declaringClass.getName()+"." + simpleName; 
	}

	public String getLocation() {
		return location;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@SuppressWarnings("unchecked")
	public void setDefaultValue(Object defaultValue) {
		if(possibleValues != null){
			if(!possibleValues.contains(defaultValue)){
				throw new ConfigurationException("Incorrect assignment.  Value: "+defaultValue+" is not one of: "+getPossibleValuesString());
			}
		}
		this.defaultValue = defaultValue;
		// isMultiple is only ever set here, never cleared, so a later non-collection default
		// leaves it true.
		if(defaultValue instanceof Collection){
			isMultiple = true;			
		}
		isDefault = true;
	}
	
	/**
	 * Clears first, then addValues appends without duplicate removal and posts one change event
	 * even for an empty list. Unlike setValue, it makes no permission or possibleValues check.
	 */
	public void setValues(List<?> values) {
		this.values.clear();	
		addValues(values);
		log.info("Value now: "+this.values);
	}
	
		
	/**
	 * Replaces the current values with the given value.
	 * A null value clears the values and notifies
	 * listeners of the change.
	 */
	public void setValue(Object value) {
		this.assertChangePermission();
		// Checked before the values are cleared, so a refused value leaves them as they were.
		if(possibleValues != null && !possibleValues.isEmpty()){
			if(!possibleValues.contains(value)){
				throw new ConfigurationException("Incorrect assignment.  Value: "+value+" is not one of: "+getPossibleValuesString());
			}
		}
		// A non-null value goes through addValue, which posts the event because the cleared list
		// cannot already contain it; a null value posts the event here instead.
		values.clear();
		if(value != null){
			addValue(value);
		}else{
			isDefault = false;
			MessageBus.notify(this, new ConfigurationEntryChangeEvent(this));
		}
	}
	
	private void assertChangePermission(){
		if(requireChangePermission){
			assertPermission("change");
		}
	}

	/**
	 * Security is looked up by reflection, so that library is needed only at run time. Any other
	 * failure is wrapped in a SecurityException. The permission is the one declarePermission
	 * declares: the entry's full name and the action, on the declaring class.
	 */
	private void assertPermission(String name){
		try {
			Class<?> securityClass = Class.forName("org.pelvirex.security.Security");		
			Method assertPermission = securityClass.getMethod("assertPermission", Class.class, String.class);		
			// The method is static, so the receiver passed to invoke is ignored; for entry
			// com.x.Foo.timeout the permission name is "com.x.Foo.timeout.change".
			assertPermission.invoke(securityClass, this.getDeclaringClass(), getName()+"."+name);		
			return;
		} catch (ClassNotFoundException e) {
			throw new SecurityException("pelvirex-security.jar must be on the classpath to assert security");
		}catch(SecurityException e){
				throw e;
		} catch (Exception e) {
			throw new SecurityException("Error asserting permission", e);
		}
	}
	
	/**
	 * Fetches the administrator from the static getAdministrator, then calls declarePermission on
	 * that instance's own class. Every failure, including a missing library, surfaces as a
	 * SecurityException.
	 */
	private void declarePermission(String name){
		try {
			Class<?> securityClass = Class.forName("org.pelvirex.security.Security");		
			Method getAdministrator = securityClass.getMethod("getAdministrator");	
			Object secAdmin = getAdministrator.invoke(securityClass);
			Method declarePermission = secAdmin.getClass().getMethod("declarePermission", Class.class, String.class);
			declarePermission.invoke(secAdmin, this.getDeclaringClass(), getName()+"."+name);		
		} catch (ClassNotFoundException e) {
			throw new SecurityException("pelvirex-security.jar must be on the classpath to assert security");
		} catch (Exception e) {
			throw new SecurityException("Error declaring permission", e);
		}
	}
	
	/**
	 * Gives "" for no list and otherwise e.g. "[a,b,c]", used in the assignment error messages.
	 */
	public String getPossibleValuesString(){
		if(possibleValues == null) return "";
		String msg = "[";
		for(int i=0; i<possibleValues.size(); i++){
			Object curr = possibleValues.get(i);
			msg += curr;
			if(i+1 < possibleValues.size()){
				msg+= ",";
			}
		}
		msg += "]";
		return msg;
	}
	
	public List<?> getPossibleValues(){
		return possibleValues;
	}
	
	/**
	 * Resolves the value: a system property, then an
	 * overridden value, then the default.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Object getValue(){
		// Order of precedence: system property named by getName(), then the values set on the
		// entry (the persister's are set when it is declared), then the persister override, then
		// the default. With no override values the result stays null. With several override
		// values the solo field is returned.
		Object value =  System.getProperty(this.toString());
		if(value == null && !values.isEmpty()){
			value = values.get(0);
		}else if(value == null && Configuration.hasOverridenValue(this)){
			// The persister copies its override into the values list, so later calls take the
			// values branch above instead of asking it again.
			Configuration.setOverridenValue(this);
			if(values.size()==1){
				value = values.get(0);
			}
			else if(values.size() > 1){
				value = this.value;
			}
			isDefault = false;
		}else if(value == null){
			value = defaultValue;
			isDefault = true;	
		}
		// Tokens are expanded after precedence is decided, so a system property or a default can
		// refer to other entries too.
		if(value != null && value.toString().contains("{$")){
			value = resolveValuesIn(value);
		}
		return value;
	}
	
	/**
	 * An unassigned entry is only logged at debug level, and an empty list is still returned.
	 */
	public List<Object> getValues(){
		if(!assigned()){
			String msg = "Possible configuration problem\n--- \n" 
				+ "	Configuration entry requires a value.\n"
				+ "	entry: "+this+"\n"
				+ "	type: "+this.getType().getName()+"\n"
				+ (description != null ? "	description: "+this.getDescription()+"\n" : "")					
				+ "---";
			log.debug(msg);
		}
		List<Object> values = new ArrayList<Object>();
		// A system property yields a one-element list and is not split on commas.
		Object tmp = System.getProperty(this.toString());
		if(tmp != null){
			values.add(tmp);
		}else{
			values = getRawValues();
		}
		// Always a new list, so changing the result leaves the entry's values and default
		// untouched.
		List<Object> resolved = new ArrayList<Object>();
		for(Iterator<Object> i  = values.iterator(); i.hasNext(); ){
			Object value = i.next();
			if(value != null && value.toString().contains("{$")){
				resolved.add(resolveValuesIn(value));
			}else{
				resolved.add(value);
			}	
		}
		return resolved;
	}
	
	/**
	 * Non-strings pass through unchanged. For "a{$com.x.Foo.port}b" with that entry at 8080:
	 * result starts "a", the token gives class com.x.Foo and name port, the system property
	 * "com.x.Foo.port" is tried before the entry, then "b" is appended to give "a8080b". A token
	 * without a dot is looked up on java.lang.Object.
	 */
	protected Object resolveValuesIn(Object toResolve) {
		if(!(toResolve instanceof String)){
			return toResolve;
		}
		String result = null;
		final String text = (String) toResolve;
		int pos = text.indexOf("{$");
		if(pos > -1){
			result = text.substring(0, pos);
			while( (pos > -1) ){
				int endPos = text.indexOf("}", pos);
				// Refuses a "{$" with no closing brace after it, or one at the very end of the
				// text.
				if(endPos <= -1 || ((pos+2) >= text.length())){
					throw new ConfigurationException("Could not find termination for variable within: "+toResolve);
				}
				String fullName = text.substring(pos+2, endPos);
				int dotPos = fullName.lastIndexOf(".");
				try {
					Class<?> declaredIn;
					if(dotPos < 0){
						declaredIn = Object.class;
					}else{
						declaredIn = Class.forName(fullName.substring(0, dotPos));
					}
					String name = fullName.substring(dotPos+1);
					try{
						String value = System.getProperty(declaredIn.getName()+"."+name);
						if(value == null){ 
							ConfigurationEntry entry = Configuration.getEntry(declaredIn, name);
							// The referenced entry's getValue expands its own tokens, so
							// references chain; a null value becomes the text "null".
							value = entry.getValue()+"";
							// Records that this entry depends on the referenced one, which is how
							// a change there can reach onDependentChange.
							Configuration.addDependancy(this, entry);
						}
						result += value;
					}catch(NoSuchEntryException e){
						throw new ConfigurationException("Could not resolve internal referece "+declaredIn+"."+name+" within value: "+toResolve+" ("+this.getRawValue()+")", e);
					}
				} catch (ClassNotFoundException e) {
					throw new ConfigurationException("Could not resolve class: "+fullName.substring(0, dotPos)+" as specfied in: "+toResolve+", the value for: "+this);
				}
				// Append the literal text up to the next reference, or the rest of the text
				int newPos = text.indexOf("{$", endPos);
				if(newPos == -1){
					if(endPos > -1){
						result += text.substring(endPos+1);
					}else{
						result += text.substring(pos+1);
					}
				}else{
					result += text.substring(endPos+1, newPos);
				}
				pos = newPos;
			}
		}else{
			result = text;
		}
		return result;
	}

	public Class<?> getType() {
		return valueType;
	}
	
	public void setType(Class<?> toType){
		this.valueType = toType;
	}
	
	/**
	 * Equal values are ignored with no event, so the list stays free of duplicates added through
	 * this path.
	 */
	public void addValue(Object value){
		if(!values.contains(value)){
			this.values.add(value);
			isDefault = false;
			MessageBus.notify(this, new ConfigurationEntryChangeEvent(this));
		}
	}

	/**
	 * Appends even a duplicate, and posts no event.
	 */
	public void addValueQuiet(Object value){
		this.values.add(value);
		isDefault = false;
	}

	public void addValues(Collection<?> collection){
		this.values.addAll(collection);
		MessageBus.notify(this, new ConfigurationEntryChangeEvent(this));
		isDefault = false;
	}
	
	/**
	 * isDefault becomes false even when the value was not present and no event was posted.
	 */
	public void removeValue(Object value){
		if(this.values.remove(value)){
			MessageBus.notify(this, new ConfigurationEntryChangeEvent(this));
		}
		isDefault = false;
	}
	
	/**
	 * Appends without clearing, posting an event or changing isDefault.
	 */
	public void setRawValue(Object multiValue) {
		this.values.add(multiValue);
	}

	public void setRawValues(Collection<?> entries) {
		if(entries.size() > 0){
			this.values.addAll(entries);
		}
	}

	/**
	 * Get the raw value.  If a value is set,
	 * then that is the value that is returned.  If no
	 * value is set, then the declaration default
	 * will be returned.
	 * 
	 * @return
	 */
	public final Object getRawValue() throws ConfigurationException {
		// With an empty list, a List default yields its first element or NoSuchValueException when
		// empty; any other default, null included, is returned as is.
		Object result;
		if(!this.values.isEmpty()){
			result = values.get(0);
		}else if(defaultValue instanceof List){
			if(((List<?>)defaultValue).isEmpty()){
				throw new NoSuchValueException("Expected value for: "+this);
			}else{
				result = ((List<?>)defaultValue).get(0);
			}
		}else{
			result = defaultValue;
		}
		return result;
	}

	public void setSoloValue(Object object) {
		this.values.add(object);
	}

	/**
	 * Paired with getMultiValues: exactly one value is returned as text (a class by its name),
	 * several values give null here and a list there.
	 */
	public Object getSoloValue() {
		if(values.size()==1){
			Object obj = values.get(0);
			if(obj instanceof Class<?>){
				return ((Class<?>)obj).getName();
			}else{
				return obj +"";
			}
		}
		else if(values.isEmpty()){
			if(defaultValue instanceof List){
				return null;
			}
			else{
				// Unlike the single-value case, the default is returned without being turned into
				// text.
				return defaultValue;
			}		
		}
		else{
			return null;
		}
	}

	public final List<Object> getRawValues() {
		return getRawValuesQuiet();
	}

	/**
	 * Returns the live values list or the default ArrayList itself rather than copies; any other
	 * default is wrapped as a one-element list.
	 */
	private List<Object> getRawValuesQuiet() {
		if(values.isEmpty() && defaultValue!=null){
			if(defaultValue instanceof ArrayList<?>){
				return (ArrayList<Object>)defaultValue;
			}else{
				List<Object> objs = new ArrayList<Object>();
				objs.add(defaultValue);
				return objs;
			}
		}else{
			return values;
		}
	}

	public List<Object> getMultiValues() {
		List<Object> vals = getRawValuesQuiet();
		if(vals.size()>1){
			return vals; 
		}
		else{
			return null;
		}
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Determine if a value has been assigned 
	 * to an entry.
	 */
	public boolean assigned() {
		// A List default counts as assigned only while non-empty; any other default, null
		// included, counts whenever isDefault is true.
		boolean defVal = isDefault;
		if(defaultValue instanceof List){
			defVal &= !((List<?>)defaultValue).isEmpty();
		}
		return !this.values.isEmpty() || defVal || System.getProperty(this.toString()) != null;
	}

	public boolean isDefault(){
		return isDefault;
	}
	
	public void clear() {
		this.values.clear();
	}


	public void setValuesQuiet(List<Object> rawValues) {
		this.values.clear();
		this.values.addAll(rawValues);
		
	}

	public void assignFrom(ConfigurationEntryImpl entry){
		this.description = entry.description;
		this.defaultValue = entry.defaultValue;
		// An empty source list leaves this entry's current values in place.
		if(!entry.values.isEmpty()){
			setValuesQuiet(entry.values);
		}
	}
	public String getRawValuesAsCSV() {
		return toCSVString(getRawValues());
	}
	
	public static String toCSVString(List<?> fromList) {
		return toString(fromList, ',');
	}
	/**
	 * Gives null for an empty list, writes a null element as an empty field and quotes elements
	 * containing a comma, so ["a","b,c",null] becomes a,"b,c", with the final field empty.
	 */
	public static String toString(List<?> fromList, char delim) {
		if(fromList.isEmpty()){
			return null;
		}
		String result = "";
		for(Iterator<?> i = fromList.iterator(); i.hasNext(); ){
			Object curr = i.next();
			final String currStr = curr + "";
			if(curr != null){
				if(currStr.contains(",")){
					result += "\""+currStr+"\"";
				}else{
					result += currStr;
				}
			}
			if(i.hasNext()){
				result += delim;
			}
		}
		log.debug("To csv: "+result);
		return result;
	}
	
	public Relevance getLevel() {
		return relevance;
	}
	
	public ConfigurationEntryValidator getValidator(){
		return validator;
	}
	
	/**
	 * Sets the same field as setRelevance but returns this for chaining.
	 */
	public ConfigurationEntryImpl setLevel(Relevance level) {
		this.relevance = level;
		return this;
	}

	public void setValidator(ConfigurationEntryValidator validator) {
		this.validator = validator;
	}

	public boolean isValid() {
		// With no validator every entry counts as valid.
		return validator == null ? true : validator.isValid(this);
	}

	public void setValuesAsStrings(List<String> values) {
		// Replaces the list through setValueQuiet, with no event, permission check or
		// possibleValues check.
		setValueQuiet(values);
		
	}

	public void setValueAsString(String value) {
		// "a,b" becomes ["a","b"] without quote handling. Only the single-value path checks
		// possibleValues and notifies; both check the change permission.
		if(value != null && value.contains(",")){
			this.assertChangePermission();
			String[] split = value.split(",");
			List<String> strings = new ArrayList<String>();
			for(String c : split){
				strings.add(c);
			}
			setValuesAsStrings(strings);
		}else{
			setValue(value);
		}
	}

	/**
	 * Unlike toCSVString, elements are not quoted and a null prints as "null", so values
	 * containing commas cannot be told apart afterwards.
	 */
	public String getValuesAsCSV() {
		List<Object> vs = getValues();
		String result ="";
		for(Iterator<Object> vsi = vs.iterator(); vsi.hasNext(); ){
			result += vsi.next();
			if(vsi.hasNext()){
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Only logs the failed condition under the entry's name; nothing is thrown.
	 */
	protected void assertValueCondition(boolean condition, String string) {
		if(!condition){
			log.warn(getName()+": "+string);
		}
	}


	public void setValueQuiet(Object value) {
		this.values.clear();
		if(value != null){
			if(value instanceof Collection){
				this.values.addAll((Collection)value);
			}else{
				this.values.add(value);
			}	
		}
	}


	/**
	 * Builds the token resolveValuesIn parses, e.g. "{$com.x.Foo.port}".
	 */
	public String reference() {
		return "{$"+this.getName()+"}";
	}


	public void setReferredChangeHander(ReferredChangeHandler handler) {
		this.referredChangeHandler  = handler;
	}
	
	void onDependentChange(ConfigurationEntry changed) {
		// Cleared so the override for this entry is looked at again after something it refers to
		// changes.
		this.isOverrideTested = false;
		if(this.referredChangeHandler != null){
			referredChangeHandler.onChange(this, changed);
		}else{
			log.info("Change in depending configuration entry: "+changed.getName()+".  Add change handler to: "+getName()+" to handle");
		}		
	}





	public Class<?> getDeclaringClass() {
		return declaringClass;
	}





	public void setPossibleValues(List<?> possibleValues) {
		this.possibleValues = possibleValues;
		
	}

	public void setRequireChangePermission(){
		// Declares before setting the flag, so if declaring throws the entry still needs no
		// permission.
		this.declarePermission("change");
		this.requireChangePermission = true;
	}

	public boolean requiresChangePermission() {
		return this.requireChangePermission;
	}

	/**
	 * Asks hasPermission with the same name assertPermission uses; without the flag it returns
	 * true and never looks for the security library.
	 */
	public boolean canChange() {
		if(requireChangePermission){
			try {
				Class<?> securityClass = Class.forName("org.pelvirex.security.Security");		
				Method hasPermission = securityClass.getMethod("hasPermission", Class.class, String.class);	
				String permName = getName()+".change";
				return ((Boolean)hasPermission.invoke(securityClass, this.getDeclaringClass(), permName)).booleanValue();		
			} catch (ClassNotFoundException e) {
				throw new SecurityException("pelvirex-security.jar must be on the classpath to assert security");
			}catch(SecurityException e){
				throw e;
			} catch (Exception e) {
				throw new SecurityException("Error asserting permission", e);
			}
		}else{
			return true;
		}
	}

	
}

/*
 * Maps one Java field of an owner class so it can be read, written and filled from strings by
 * reflection. After construction with an owner and a Field, init must run first. It resolves the
 * type name and class, looks up getter, setter and adder methods through the owner's
 * ReflectionCache, flags collections, arrays and maps, and for collections resolves the element
 * class. Afterwards get calls the getter when a getter name is set and otherwise reads the field,
 * while set prefers the setter, adds single values into collections, and otherwise assigns the
 * field. The type string, the cached Class and the method names are shared state: names, not
 * Method objects, decide whether accessors are used, and getTypeAsClass re-derives the class from
 * the type string when its cache is empty or Object.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.reflect.Reflection;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;
import ca.pelvirex.java.util.ClassUtil;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldMappingImpl implements FieldMapping {

	private static final Logger log = Logger.getLogger(FieldMappingImpl.class);

	/**
	 * the field component is transient and so can be lost when travelling down
	 * the wire.
	 */

	protected transient Field field;

	/**
	 * established at construction time.
	 */
	protected transient ClassMapping owner;

	/**
	 * When this class is itself mapped, loadGetMethodName and loadSetMethodName read these
	 * annotations, so name is written and read as an attribute through getName and setName.
	 */
	@XMLNodeType("attribute")
	@GetMethod("getName")
	@SetMethod("setName")
	protected String name;

	/**
	 * Always null; the persisted value comes from getIsDirect, which derives directness from the
	 * method names.
	 */
	@XMLNodeType("attribute")
	@GetMethod("getIsDirect")
	@SetMethod("setIsDirect")
	private final Boolean direct = null;

	/**
	 * declared type.
	 * 
	 */
	@XMLNodeType("attribute")
	@GetMethod("getTypeAsString")
	@SetMethod("setType")
	protected String type;

	/**
	 * index position within parent node.
	 */
	@XMLNodeType("attribute")
	Integer position = null;

	/**
	 * Persisted through getSetMethodName, which prefers the resolved Method's own name;
	 * setSetMethodName stores only a name, and getSetMethod looks the Method up lazily from it.
	 */
	@SetMethod("setSetMethodName")
	@GetMethod("getSetMethodName")
	@XMLNodeType("attribute")
	protected Method setMethod = null;
	/**
	 * A non-null name is what makes set and hasSetMethod use the setter; validateMethods clears it
	 * when the lookup fails.
	 */
	protected transient String setMethodName = null;

	/**
	 * Filled lazily by getAddMethod, which tries the element class and then the field's declared
	 * type as the parameter.
	 */
	@SetMethod("setAddMethodName")
	@GetMethod("getAddMethodName")
	@XMLNodeType("attribute")
	protected Method addMethod = null;
	/**
	 * When non-null, set routes a single value for a collection field through the adder instead of
	 * adding it to the collection returned by get.
	 */
	protected transient String addMethodName = null;

	@SetMethod("setGetMethodName")
	@GetMethod("getGetMethodName")
	@XMLNodeType("attribute")
	protected Method getMethod = null;
	/**
	 * When non-null, get calls the getter instead of reading the field; validateMethods clears it
	 * when the getter cannot be found.
	 */
	protected transient String getMethodName = null;

	/**
	 * the resolved class of the field type, or the collection element class
	 * for collections.
	 */
	protected transient Class<?> typeAsClass;

	/**
	 * Any non-null value marks the field as a collection; init stores "collection" when the field
	 * type is a Collection or List.
	 */
	@XMLNodeType("attribute")
	protected String collection = null; // type of collection
	/**
	 * Set only by resolveCollectionClass, and only when the element class was not taken from the
	 * owner's collection type override.
	 */
	protected boolean isInterface;

	protected boolean isAbstract;
	/**
	 * Stays null until init finds an array type; isArray reads null as false.
	 */
	private Boolean isArray;
	/**
	 * Set by init only when the type is neither a collection nor an array and its class eventually
	 * implements Map.
	 */
	private boolean isMap;

	/**
	 * Leaves owner and field unset; an owner and a name must be supplied before getField or
	 * getFullName can work.
	 */
	protected FieldMappingImpl() {
	}

	/**
	 * Name-only mapping: the Field is looked up from the owner's class by this name on the first
	 * getField call.
	 */
	public FieldMappingImpl(ClassMapping owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * A null Field leaves name null as well, so getName returns null until a name is set.
	 */
	protected FieldMappingImpl(ClassMapping owner, Field forField) {
		this.owner = owner;
		this.field = forField;
		if (this.field != null)
			this.name = this.field.getName();
	}

	/**
	 * Requires the Field to be set, since it is read directly here rather than through getField.
	 * Returns true whenever it completes; failures surface as exceptions.
	 */
	public boolean init() {
		if (this.field.isAnnotationPresent(TypeOverride.class)) {
			this.type = this.field.getAnnotation(TypeOverride.class).value();
		} else
			this.type = this.field.getType().getName();

		// Class.forName fails for primitive names such as "int", leaving typeAsClass null;
		// getTypeAsClass later maps such names to wrapper classes. An error in a static
		// initialiser is rethrown with its cause.
		if (type != null) {
			try {
				this.typeAsClass = Class.forName(type);
			} catch (java.lang.ExceptionInInitializerError e) {
				throw new RuntimeException("Error initializing: " + type,
						e.getCause());
			} catch (ClassNotFoundException e) {
			}
		}

		if (this.field.isAnnotationPresent(Position.class))
			this.position = this.field.getAnnotation(Position.class).value();

		// Runs before collection detection, so any getter or setter type it writes into type is
		// later replaced for collections.
		validateMethods();

		// getTypeAsClass returns the class cached above from the declared type, not from a getter
		// type chosen by validateMethods, unless that cache is empty or Object.
		if (type != null
				&& (Collection.class.isAssignableFrom(getTypeAsClass()) || List.class
						.isAssignableFrom(getTypeAsClass())))
			this.collection = "collection";
		else if (this.field.getType().isArray()) {
			// Arrays are flagged but keep their array type name; only collections have their type
			// replaced by the element class.
			this.isArray = true;
		} else if (this.type != null
				&& ReflectionCache.getCache(getTypeAsClass())
						.eventuallyImplements(Map.class))
			this.isMap = true;
		// resolve the element class of a collection.
		if (isCollection()) {

			// Cleared first so that a failed element lookup leaves the type null for runtime
			// discovery.
			this.type = null;
			resolveCollectionClass();
		}

		// An Object type carries no information, so it is treated as unknown; getTypeAsClass then
		// answers Object.class.
		if (java.lang.Object.class.getName().equals(type))
			this.type = null;
		// Applied again last so the annotation wins over getter, setter and collection element
		// types.
		if (this.field.isAnnotationPresent(TypeOverride.class))
			this.type = this.field.getAnnotation(TypeOverride.class).value();

		return true;
	}

	public boolean isMap() {
		return this.isMap;
	}

	public boolean isArray() {
		return this.isArray != null && this.isArray;
	}

	/**
	 * Resolves the get, set and add methods of the field.
	 * 
	 * Where methods are found, their types override the declared field type.
	 */
	protected void validateMethods() {
		// Each stays null when its accessor is absent, which decides the type override further
		// down.
		Class<?> getMethodType = null;
		Class<?> setMethodType = null;
		ReflectionCache<?> fieldOwnerCache = ReflectionCache.getCache(this.owner
				.getForClass());
		// An annotated name is looked up among any methods by name alone; a failed lookup is
		// logged as an error and the name cleared, so the field is then read directly.
		String tryGetMethodName = loadGetMethodName();
		if (tryGetMethodName != null) {
			try {
				this.getMethod = fieldOwnerCache
						.getAnyFirstNamedMethod(tryGetMethodName);
				this.getMethod.setAccessible(true);
				getMethodType = getMethod.getReturnType();
				this.getMethodName = tryGetMethodName;
			} catch (NoSuchMethodException e) {
				log.error(
						"No such get method: "
								+ tryGetMethodName
								+ " as indicated with @GetMethod for field:"
								+ getFullName(), e);
				this.getMethodName = null;
			}

		} else {
			// Without an annotation the getter name is bean style, e.g. field "count" gives
			// "getCount", and it must be a declared no-argument method; its absence is silent.
			String fn = getField().getName();
			tryGetMethodName = "get" + fn.substring(0, 1).toUpperCase()
					+ fn.substring(1);
			try {
				this.getMethod = fieldOwnerCache.getDeclaredMethod(
						tryGetMethodName, new Class<?>[] {});
				this.getMethod.setAccessible(true);
				getMethodType = this.getMethod.getReturnType();
				this.getMethodName = tryGetMethodName;
			} catch (NoSuchMethodException e) {
				// if no such method, dont set.
				this.getMethodName = null;
			}

		}

		// For an annotated setter the return type, not the parameter type, becomes setMethodType,
		// so a void setter does not take part in the override below.
		String trySetMethodName = loadSetMethodName();
		if (trySetMethodName != null) {
			try {
				this.setMethod = fieldOwnerCache
						.getAnyFirstNamedMethod(trySetMethodName);
				this.setMethod.setAccessible(true);
				setMethodType = this.setMethod.getReturnType();
				this.setMethodName = trySetMethodName;
			} catch (NoSuchMethodException e) {
				log.error(
						"No such set method: "
								+ trySetMethodName
								+ " as indicated with @SetMethod on field:"
								+ getFullName(), e);
				this.setMethodName = null;
			}

		} else {
			// Bean-style setter name, e.g. "setCount", found by name among any methods; its first
			// parameter type, when present, is the candidate type.
			String fn = getField().getName();
			trySetMethodName = "set" + fn.substring(0, 1).toUpperCase()
					+ fn.substring(1);
			try {
				this.setMethod = fieldOwnerCache
						.getAnyFirstNamedMethod(trySetMethodName);
				this.setMethod.setAccessible(true);
				if (setMethod.getParameterTypes().length > 0)
					setMethodType = setMethod.getParameterTypes()[0];

				this.setMethodName = trySetMethodName;
			} catch (NoSuchMethodException e) {
				// if no such method, dont set.
				this.setMethodName = null;
			}

		}

		// Only the adder's existence and parameter count are checked here; the Method itself is
		// resolved and kept later by getAddMethod.
		this.addMethodName = loadAddMethodName();

		if (this.addMethodName != null) {
			try {
				Method addMethod = fieldOwnerCache
						.getAnyFirstNamedMethod(addMethodName);
				// An adder without parameters cannot receive an element, so it is rejected.
				if (addMethod.getParameterTypes().length == 0)
					throw new MappingException(
							"Expected a parameter for set method: "
									+ this.owner.getForClass()
									+ "."
									+ this.setMethodName);
			} catch (NoSuchMethodException e) {
				log.error(
						"No such add method: " + this.field.getName() + "."
								+ this.addMethodName, e);
				this.addMethodName = null;
			}

		}

		// When reached from init the collection flag is not yet set unless already assigned, so
		// this runs for every field there. The getter type wins over the setter type, e.g. field
		// Number n with getter Integer getN() gets type java.lang.Integer.
		if (!isCollection()) {
			if (getMethodType != null && setMethodType != null) {
				if (!this.field.getType().equals(getMethodType)) {
					this.type = getMethodType.getName();
					log.debug("Overriding field type to get method type\n"
							+ "  field: " + getFullName() + "\n"
							+ "  declared field type:"
							+ this.field.getType().getName() + "\n"
							+ "  changed to get method type: "
							+ getMethodType.getName());
				}
			} else if (getMethodType != null) {
				if (!this.field.getType().equals(getMethodType)) {
					this.type = getMethodType.getName();
					log.debug("Overriding field type to get method type\n"
							+ "  field: " + getFullName() + "\n"
							+ "  declared field type:"
							+ this.field.getType().getName() + "\n"
							+ "  changed to get method type: "
							+ getMethodType.getName());
				}
			} else if (setMethodType != null
					&& !setMethodType.equals(java.lang.Void.TYPE)) {
				// A non-void setter type is used only when there is no getter.
				if (!this.field.getType().equals(setMethodType)) {
					this.type = setMethodType.getName();
					log.debug("Overriding field type to set method type\n"
							+ "  field: " + getFullName() + "\n"
							+ "  declared field type:"
							+ this.field.getType().getName() + "\n"
							+ "  changed to get method type: "
							+ setMethodType.getName());
				}
			}
			// The adder name is kept despite the warning, so hasAddMethod still reports it.
			if (this.addMethodName != null) {
				log.warn("Add method specified for non-collection field: "
						+ getFullName() + ".  Ignoring.");
			}

		}

	}

	/**
	 * Null means no annotation; validateMethods then falls back to a bean-style name, while no
	 * such fallback exists for adders.
	 */
	protected String loadSetMethodName() {
		if (this.field.isAnnotationPresent(SetMethod.class)) {
			return this.field.getAnnotation(SetMethod.class).value();
		} else
			return null;
	}

	protected String loadAddMethodName() {
		if (this.field.isAnnotationPresent(AddMethod.class)) {
			return this.field.getAnnotation(AddMethod.class).value();
		} else
			return null;
	}

	protected String loadGetMethodName() {
		if (this.field.isAnnotationPresent(GetMethod.class)) {
			return this.field.getAnnotation(GetMethod.class).value();
		} else
			return null;
	}

	public boolean isCollection() {
		return this.collection != null;
	}

	/**
	 * Direct means neither accessor name is set, so get and set use the Field itself.
	 */
	protected boolean getIsDirect() {
		return this.getMethodName == null && this.setMethodName == null;
	}

	/**
	 * Directness is derived from the method names, so a value read back has nothing to update.
	 */
	private void setIsDirect(boolean direct) {
	}

	/**
	 * Uses various tricks to find the correct collection class.
	 * 
	 */
	protected void resolveCollectionClass() {
		// An override supplied by the owner mapping wins outright; in that case the interface and
		// abstract flags are left untouched.
		Class<?> collectionClass = ((ClassMappingImpl) this.owner)
				.getCollectionTypeOverride(getName());
		if (collectionClass == null) {
			try {
				// The getter's generic return type is tried first; a missing getter throws
				// NoSuchMethodException and falls through to the field's generic type.
				collectionClass = Reflection.getGenericReturnClass(getGetMethod());
			} catch (NoSuchMethodException e1) {
			}
			if (collectionClass == null)
				try {
					collectionClass = Reflection.getGenericClass(getField());
				} catch (java.lang.NoClassDefFoundError e) {
					// A class missing behind the generic signature is logged and rethrown rather
					// than swallowed.
					log.warn("Error resolving generic class for field: "
							+ getFullName());
					log.warn("Ensure containing jar is present and up to date.");
					throw e;
				}
			// Cannot create instances for generics signified by interfaces and
			// abstract classes, so check for them.
			if (collectionClass != null
					&& (collectionClass.isInterface() || java.lang.reflect.Modifier
							.isAbstract(collectionClass.getModifiers()))) {
				// An interface or abstract element class is replaced by the field's generic class,
				// which can be the same class again.
				collectionClass = Reflection.getGenericClass(getField());
			}
			if (collectionClass != null) {
				if (collectionClass.isInterface())
					this.isInterface = true;
				else if (java.lang.reflect.Modifier.isAbstract(collectionClass
						.getModifiers()))
					this.isAbstract = true;
			}
		}

		// type and typeAsClass now describe the element, e.g. a field of java.util.List<Item> gets
		// Item, not List.
		if (collectionClass != null) { // gotit.
			log.debug("Collection class for: " + getFullName() + " is: "
					+ collectionClass.getName());
			this.type = collectionClass.getName();
			this.typeAsClass = collectionClass;
		} else {
			log.warn("No collection class could be determined for: "
					+ getFullName());
			this.type = null; // allow late runtime discovery.
			this.typeAsClass = null;
		}
	}

	/**
	 * Appends "Impl" to the interface name, e.g. com.a.Shape gives com.a.ShapeImpl; returns null
	 * when that class is abstract and lets ClassNotFoundException propagate when it is absent.
	 */
	public static Class<?> guessImplementationClass(Class<?> interfaceClass)
			throws ClassNotFoundException {
		Class<?> impl = Class.forName(interfaceClass.getName() + "Impl");
		if (Modifier.isAbstract(impl.getModifiers())) {
			log.warn("Skipped guess class: " + impl.getName()
					+ " as is abstract.");
			return null;
		} else {
			log.info("Guessed interface of : " + interfaceClass.getName()
					+ " as:" + impl.getName());
			return impl;
		}

	}

	/**
	 * Prefers the stored name, falling back to the Field's name; null when neither is known.
	 */
	public String getName() {
		return this.name != null ? this.name : this.field != null ? this.field
				.getName() : null;
	}

	public boolean hasField() {
		return this.field != null;
	}

	/**
	 * Resolves the Field lazily by name from the owner's class; any lookup failure is wrapped in a
	 * RuntimeException naming the field.
	 */
	public Field getField() {
		if (this.field == null) {
			try {
				this.field = ReflectionCache.getCache(this.owner.getForClass())
						.getField(this.name);
			} catch (Exception e) {
				throw new RuntimeException("Error getting field: "
						+ getFullName(), e);
			}
		}
		// Accessibility is set on every call so private fields can be read and written.
		if (this.field != null)
			this.field.setAccessible(true);
		return this.field;
	}

	/**
	 * Fails fast instead of returning null, since callers go straight on to getForClass.
	 */
	public ClassMapping getOwner() {
		if (this.owner == null)
			throw new RuntimeException(
					"Owner has not yet been set, perhaps roll back operation to a later time.");
		return this.owner;
	}

	public void setOwner(ClassMapping owner) {
		this.owner = owner;
	}

	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Throws when no type is known, e.g. a collection whose element class could not be resolved;
	 * getTypeQuiet returns null instead.
	 */
	public String getType() {
		String result = getTypeQuiet();
		if (result == null)
			throw new RuntimeException("No type for field: " + getFullName());
		if (log.isDebugEnabled())
			log.debug("Type of: " + getFullName() + "->" + result);

		return result;
	}

	protected String getTypeQuiet() {
		return this.type;
	}

	/**
	 * e.g. owner class com.a.Order and name "items" give "com.a.Order.items"; without an owner it
	 * throws, and so do the messages and toString that use it.
	 */
	public String getFullName() {
		if (this.owner == null)
			throw new NotBloodyLikelyException("expected non-null owner");
		return this.owner.getForClass().getName() + "." + this.getName();
	}

	private void setType(String typeName) {

		this.type = typeName;
	}

	private String getTypeAsString() {
		return getTypeQuiet();
	}

	/**
	 * @param instance
	 *            - for field
	 * @param value
	 *            - for field
	 * @throws MappingException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public void setFromString(Object instance, String value)
			throws MappingException, IllegalArgumentException,
			IllegalAccessException {
		// Types with no known conversion yield null here and receive the raw string, so set then
		// needs a field that can hold a String.
		Object val = getTypeValueFromString(getTypeAsClass(), value);
		if (val == null)
			val = value;
		set(instance, val);
	}

	/**
	 * Converts a string value to the given field type.
	 * 
	 * @param fieldType
	 * @param value
	 * @return the converted value, or null where no conversion is known
	 */
	public static Object getTypeValueFromString(Class<?> fieldType,
			String value) {
		// Boolean and the numeric types are handled before the null check. Long, Integer, Double
		// and Float map null or empty to zero, and a non-numeric string throws NumberFormatException.
		if (fieldType.equals(String.class))
			return value;
		Object val = null;
		// Only "on", "true" and "yes" in any case give true; any other text, including "", gives
		// false, and a null value fails at toUpperCase.
		if (fieldType.equals(Boolean.class) || fieldType.equals(Boolean.TYPE)) {
			if (!"ON".equals(value.toUpperCase())
					&& !"TRUE".equals(value.toUpperCase())
					&& !"YES".equals(value.toUpperCase())) {
				val = false;
			} else
				val = true;
		} else if (fieldType.equals(Long.class) || fieldType.equals(Long.TYPE)) {
			// e.g. "42" gives 42L, while "" or null gives 0L.
			if (value != null && !value.isEmpty())
				val = Long.valueOf(value);
			else
				val = 0l;
		} else if (fieldType.equals(Integer.class)
				|| fieldType.equals(Integer.TYPE)) {
			if (value != null && !value.isEmpty())
				val = Integer.valueOf(value);
			else
				val = 0;
		} else if (fieldType.equals(Double.class)
				|| fieldType.equals(Double.TYPE)) {
			if (value != null && !value.isEmpty())
				val = Double.valueOf(value);
			else
				val = 0.0d;
		} else if (fieldType.equals(Float.class)
				|| fieldType.equals(Float.TYPE)) {
			if (value != null && !value.isEmpty())
				val = Float.valueOf(value);
			else
				val = 0.0f;
		} else if (value == null) {
			// Types from here on need a non-null value; null yields null.
			return null;
		} else if (fieldType.equals(URL.class)) {
			try {
				// A malformed URL is reported as IllegalArgumentException naming the value.
				val = new URL(value);
			} catch (MalformedURLException e) {
				throw new java.lang.IllegalArgumentException("Bad url: "
						+ value);
			}
		} else if (fieldType.equals(Class.class)) {
			try {
				// Loaded with Class.forName, so the value must be a binary class name such as
				// java.util.Date.
				val = Class.forName(value);
			} catch (ClassNotFoundException e) {
				throw new MappingException("Could not find class of name: "
						+ value, e);
			}
		} else if (fieldType.equals(File.class)) {
			val = new File(value);
		} else if (fieldType.isEnum()) {
			// Matches each constant's string form exactly, case included, e.g. "RED" but not
			// "red".
			for (int i = 0; i < fieldType.getEnumConstants().length; i++) {
				if (value.equals("" + fieldType.getEnumConstants()[i])) {
					val = fieldType.getEnumConstants()[i];
					break;
				}
			}
			// The error lists every constant, e.g. "Expected one of [RED,GREEN]".
			if (val == null) {
				String msg = "";
				for (int i = 0; i < fieldType.getEnumConstants().length; i++) {
					if (msg.length() > 0)
						msg += ",";
					msg += fieldType.getEnumConstants()[i];
				}
				throw new MappingException("The value: " + value
						+ " is not a valid enum value of type: "
						+ fieldType.getName() + ".  Expected one of [" + msg
						+ "]");
			}
		}
		// Types not listed above give null.
		return val;
	}

	/**
	 * Constructs new value for field, assigns to field and returns.
	 * 
	 * relies on parameterless constructor of the field type; collections get a
	 * new list.
	 * 
	 * @param instance
	 * @return the created value
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public Object constructInstanceValue(Object instance)
			throws InstantiationException, IllegalArgumentException,
			IllegalAccessException {
		Object created;
		// A collection field receives a new ArrayList; since that value is itself a Collection,
		// set assigns it rather than adding it to the current collection.
		if (!isCollection()) {
			// Simple types, as decided by isComplex, are rejected because they are meant to be set
			// from strings.
			if (!isComplex())
				// not complex, so the value should be set from a string instead
				throw new java.lang.RuntimeException(
						"Hmm, I'm guessing that you should be calling setFromString, as is simple type: "
								+ getTypeAsString());
			// Built by the type's ReflectionCache, relying on a parameterless constructor.
			created = ReflectionCache.getCache(getTypeAsClass()).construct();
		} else
			created = new ArrayList<Object>();

		set(instance, created);
		// getType throws here when type is null, after the new value has already been assigned.
		log.debug("Created and assigned new internal object of type: "
				+ getType() + " for field: " + getName());
		return created;
	}

	public Class<?> getTypeAsClass() throws MappingException {
		// Re-resolves whenever the cache is empty or holds Object, so an Object class can be
		// replaced once a type string is known.
		if (this.typeAsClass == null
				|| java.lang.Object.class.equals(this.typeAsClass)) {

			// A null type gives Object.class, which is checked again on every later call.
			if (type == null)
				typeAsClass = Object.class;
			else {
				// Lowercase short names map to wrapper classes, e.g. "int" gives Integer.class and
				// "string" gives String.class.
				if (this.type.equals("int"))
					typeAsClass = Integer.class;
				if (this.type.equals("long"))
					typeAsClass = Long.class;
				if (this.type.equals("double"))
					typeAsClass = Double.class;
				if (this.type.equals("string"))
					typeAsClass = String.class;
				if (this.type.equals("boolean"))
					typeAsClass = Boolean.class;
				if (this.type.equals("float"))
					typeAsClass = Float.class;
				// Reached when no lowercase name matched, also over an Object resolved earlier.
				if (this.typeAsClass == null
						|| java.lang.Object.class.equals(this.typeAsClass)) {
					try {
						this.typeAsClass = Class.forName(this.type);
					} catch (ClassNotFoundException e) {
						// An unloadable name caches Unknown.class, which is neither null nor
						// Object, so the load is not retried.
						this.typeAsClass = Unknown.class;
					}
				}
			}
		}
		return this.typeAsClass;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FieldMappingImpl))
			return false;
		FieldMappingImpl fObj = (FieldMappingImpl) obj;
		// Equal when names and owners are each both null or equal; type and methods take no part.
		return (fObj.name == null && this.name == null || fObj.name != null
				&& fObj.name.equals(this.name))
				&& (fObj.owner == null && this.owner == null || fObj.owner != null
						&& fObj.owner.equals(this.owner));
	}

	public boolean isComplex() {
		// For a failed class load this is Unknown.class, which counts as complex.
		Class<?> type = getTypeAsClass();
		if (type == null)
			return false;

		return isComplex(type);
	}

	/**
	 * Primitives, Boolean, Long, Integer, Double and String are simple; every other class, Float
	 * and URL included, counts as complex.
	 */
	protected boolean isComplex(Class<?> type) {
		return !(type.isPrimitive() || type.equals(Boolean.class)
				|| type.equals(Long.class) || type.equals(Integer.class)
				|| type.equals(Double.class) || type.equals(String.class));
	}

	// Methods used for direct access and fields that cant be directly
	// modelled (complexly referenced).
	// keep this base method here, and override accordingly.
	protected void setSetMethodName(String setMethodName)
			throws MappingException {
		// Only the name changes; a Method already resolved stays and still supplies
		// getSetMethodName's answer.
		this.setMethodName = setMethodName;
	}

	public String getSetMethodName() {
		return this.setMethod != null ? this.setMethod.getName()
				: this.setMethodName;
	}

	public void setAddMethodName(String addMethodName) throws MappingException {
		this.addMethodName = addMethodName;
	}

	public String getAddMethodName() {
		return this.addMethod != null ? this.addMethod.getName()
				: this.addMethodName;
	}

	public void setGetMethodName(String getMethodName) throws MappingException {
		this.getMethodName = getMethodName;
	}

	/**
	 * Stores the Method without a name; get keeps reading the field until a getter name is set,
	 * since the name gates its use.
	 */
	public void setGetMethod(Method method) {
		this.getMethod = method;
	}

	public String getGetMethodName() {
		return this.getMethod != null ? this.getMethod.getName()
				: this.getMethodName;
	}

	/**
	 * The name is the gate. When only the name was assigned, the method is found by it and kept.
	 */
	public Method getSetMethod() throws NoSuchMethodException {
		if (this.setMethodName == null)
			throw new NoSuchMethodException("No setMethod for field: "
					+ this.name);
		if (this.setMethod == null)
			this.setMethod = ReflectionCache.getCache(getOwner().getForClass())
					.getAnyFirstNamedMethod(this.setMethodName);
		return this.setMethod;
	}

	public Method getAddMethod() throws NoSuchMethodException {
		if (this.addMethodName == null) {
			throw new NoSuchMethodException("No addMethod for field: "
					+ this.name);

		}
		if (this.addMethod == null) {
			try {
				// A miss with the element class is swallowed so the declared field type can be
				// tried next.
				this.addMethod = ReflectionCache.getCache(
						getOwner().getForClass()).getDeclaredMethod(
						this.addMethodName, getTypeAsClass());
			} catch (NoSuchMethodException e) {
				// tried again with the field's declared type below.
			}
			if (this.addMethod == null) {
				this.addMethod = ReflectionCache.getCache(
						getOwner().getForClass()).getDeclaredMethod(
						this.addMethodName, this.field.getType());
			}
			if (this.addMethod == null) {
				// The message uses the element-typed signature and is also printed to standard
				// error.
				String msg = "No such add method: "
						+ ClassUtil.createMethodSignature(getOwner()
								.getForClass(), this.addMethodName,
								getTypeAsClass());
				System.err.println(msg);
				throw new java.lang.NoSuchMethodException(msg);
			}
			// Made accessible once, when first resolved, and then kept.
			this.addMethod.setAccessible(true);
		}
		return this.addMethod;
	}

	public void setSetMethod(Method method) {
		this.setMethod = method;
	}

	public Method getGetMethod() throws NoSuchMethodException {
		if (this.getMethodName == null)
			throw new NoSuchMethodException("No getMethod for field: "
					+ this.name);
		if (this.getMethod == null)
			this.getMethod = ReflectionCache.getCache(getOwner().getForClass())
					.getAnyFirstNamedMethod(this.getMethodName);
		return this.getMethod;

	}

	/**
	 * Null reads as 0; a value of another class raises ClassCastException.
	 */
	public int getInt(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		Integer v = (Integer) get(src);
		if (v == null)
			v = 0;
		return v;
	}

	protected Object getMethodInvoke(Object src) {
		try {
			// A missing getter and any invocation failure both surface as RuntimeException naming
			// the owner class and getter.
			return getGetMethod().invoke(src);
		} catch (Exception e) {
			throw new RuntimeException("Error invoking get method: "
					+ this.owner.getForClass().getName() + "."
					+ this.getMethodName, e);
		}

	}

	public Object get(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		// The getter name, not the Method, decides; the Method is then resolved lazily by
		// getGetMethod.
		if (this.getMethodName != null)
			return getMethodInvoke(src);
		else
			return getFieldVal(src);
	}

	protected Object getFieldVal(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		return getField().get(src);
	}

	public long getLong(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		Long v = (Long) get(src);
		if (v == null)
			v = 0l;
		return v;
	}

	public boolean getBoolean(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		Boolean v = (Boolean) get(src);
		return v != null ? v : false;
	}

	/**
	 * set field value(not meta data).
	 * 
	 * @param src
	 *            - instance of ownern class that holds this field
	 * @param val
	 *            - new value.
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public void set(Object src, Object val) throws IllegalArgumentException,
			IllegalAccessException {
		// The setter wins whenever its name is set, collections included.
		if (this.setMethodName != null) {
			setMethodInvoke(src, val);
		} else {

			// A single value for a collection field is added, through the adder or into the
			// collection returned by get, which must already exist; a Collection value replaces
			// the field instead. Failures, a null collection included, are wrapped as "Unexpected
			// error".
			if (!(val instanceof Collection<?>) && isCollection())
				try {
					if (this.addMethodName != null) {
						Method am = getAddMethod();
						am.invoke(src, val);
					} else
						((Collection<Object>) get(src)).add(val);
				} catch (Exception e) {
					throw new java.lang.RuntimeException("Unexpected error", e);
				}
			else
				setFieldValue(src, val);
		}
	}

	protected void setFieldValue(Object src, Object val)
			throws IllegalArgumentException, IllegalAccessException {
		// Goes through getField so a transient Field that was lost is found again by name.
		Field f = getField();
		f.set(src, val);
	}

	private Object setMethodInvoke(Object src, Object val) {
		// Setting on a null instance is skipped with a warning and returns null without error.
		if (src == null) {
			log.warn("Tried to set field: " + getFullName()
					+ " on null instance.  Not gonna happen.");
			return null;
		}
		Method sm = null;
		try {
			// A missing setter is reported as NullPointerException naming the setter and field.
			sm = getSetMethod();
		} catch (NoSuchMethodException e1) {
			throw new java.lang.NullPointerException("Set method not found: "
					+ getSetMethodName() + " for: " + getFullName());
		}
		try {
			// The logged signature uses val's runtime class, or null for a null value.
			if (log.isDebugEnabled())
				log.debug("Invoking set method: "
						+ ClassUtil.createMethodSignature(src.getClass(),
								this.setMethodName, new Class<?>[] { val == null ? null
										: val.getClass() }));

			// Returns the setter's own result, null for void setters; set ignores it.
			return sm.invoke(src, val);
		} catch (Exception e) {
			log.error("Cause: " + e.getClass().getName(), e);
			throw new RuntimeException("Error invoking set method: "
					+ ClassUtil.createMethodSignature(sm), e);
		}
	}

	public boolean hasGetMethod() {
		return this.getMethodName != null;
	}

	public boolean hasSetMethod() {
		return this.setMethodName != null;
	}

	public boolean hasAddMethod() {
		return this.addMethodName != null;
	}

	/**
	 * Unconditionally true for this implementation.
	 */
	public boolean isSettable() {
		return true;
	}

	public double getDouble(Object src) throws IllegalArgumentException,
			IllegalAccessException {
		Double v = (Double) get(src);
		if (v == null)
			v = 0d;
		return v;
	}

	public String toString() {
		// Omits the type when it resolves to Object and shows accessor names only for non-direct
		// fields; throws without an owner because of getFullName.
		return "name: "
				+ getFullName()
				+ (java.lang.Object.class.equals(getTypeAsClass()) ? ""
						: " type:" + getTypeAsClass().getName()) + " direct:"
				+ getIsDirect()
				+ " "
				+ (!getIsDirect() ? " getMethod:" + this.getGetMethodName()
						+ " setMethod:" + this.getSetMethodName() : "");
	}

	/**
	 * Read by init both before and after method and collection resolution, so its value is the
	 * final type string.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface TypeOverride {

		/**
		 * @return type overriding 'getType()' in {@link FieldMapping}
		 */
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface CollectionTypeOverride {

		String value();

	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface Position {

		/**
		 * Copied into position by init; no range check is made.
		 */
		int value();
	}
}

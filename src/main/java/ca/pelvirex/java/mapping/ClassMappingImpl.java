/*
 * Builds the field mappings for one Java class, and is itself annotated so the mapping can be
 * written to and read back from XML. A subclass supplies constructFieldMapping. init must run
 * after forClass is set: it creates the MapTo, parses the CollectionTypeOverride annotation,
 * gathers fields superclass first in position order, and turns each field into a mapping. Each
 * mapping is initialised and stored both in an insertion-ordered list and in a by-name map where
 * the first mapping of a name wins. Any collection type override is then applied to it.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class ClassMappingImpl implements ClassMapping {

	private static final Logger log = Logger.getLogger(ClassMappingImpl.class);

	/**
	 * Stored in XML as the class name in attribute name, converted through getForClassAsString and
	 * setForClass.
	 */
	@XMLNodeType("attribute")
	@XMLNodeName("name")
	@GetMethod(value = "getForClassAsString")
	@SetMethod(value = "setForClass")
	protected Class<?> forClass;

	/**
	 * Set only from an extends attribute through setSuperClassName; when unset, the getter yields
	 * null.
	 */
	@XMLNodeType("attribute")
	@GetMethod(value = "getSuperClassName")
	@SetMethod(value = "setSuperClassName")
	@XMLNodeName("extends")
	protected Class<?> superClass = null; // populated upon load.

	protected transient PackageMapping pkgMapping;

	/**
	 * Keyed by mapping name in HashMap order, so getFieldPaths and toString list mappings in no
	 * fixed order.
	 */
	protected transient Map<String, FieldMapping> fieldMappingByName = new HashMap<String, FieldMapping>();

	/**
	 * fields in the order they were added
	 */
	@XMLNodeName("field")
	@GetMethod(value = "getFields")
	@SetMethod(value = "addFieldMapping")
	protected Collection<FieldMapping> fields = new ArrayList<FieldMapping>();

	protected MapTo mapTo;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Flatten {
		boolean value() default true;
	}

	/**
	 * Maps a field name to its replacement type, filled once per init from the class annotation.
	 */
	private transient final Map<String, Class<?>> collectionTypeOverridesByFieldName = new HashMap<String, Class<?>>();
	/**
	 * Raw annotation text, kept only for error messages.
	 */
	private transient String collOverrideStr;

	/**
	 * Leaves forClass null; setForClass must supply it before init, or getForClass throws.
	 */
	protected ClassMappingImpl() {
	}

	private Collection<FieldMapping> getFields() {
		return fields;
	}

	/**
	 * Used to create a new mapping for the provided class.
	 * 
	 * @param pkgMapping
	 * @param forClass
	 */
	protected ClassMappingImpl(final PackageMapping pkgMapping, Class<?> forClass) {
		log.debug("Creating class mapping for: " + forClass.getName());
		this.forClass = forClass;
		this.pkgMapping = pkgMapping;
	}

	public void init() {
		// Overrides are read before any field mapping exists because afterCreateFieldMapping
		// consults them as each mapping is made.
		mapTo = new MapTo(forClass);
		loadCollectionTypeOverrides();
		beforeFieldLoad();
		loadFieldMappings();
		afterFieldLoad();
	}


	protected void afterFieldLoad() {
		
	}

	private void loadCollectionTypeOverrides() {
		if (forClass
				.isAnnotationPresent(FieldMappingImpl.CollectionTypeOverride.class)) {
			collOverrideStr = forClass
					.getAnnotation(
							FieldMappingImpl.CollectionTypeOverride.class)
					.value();
			// For "items:ArrayList,tags:java.util.HashSet", parts are split on commas and then on
			// colons with no trimming, so a space after a comma becomes part of the next field
			// name and its lookup fails.
			String[] perField = collOverrideStr.split(",");
			for (int i = 0; i < perField.length; i++) {
				String[] parts = perField[i].split(":");
				if (parts.length == 2) {
					Field field = getFieldInHierarchy(forClass, parts[0]);
					if (field == null) {
						System.err.println("Could not find field:" + parts[0]
								+ " in @CollectionTypeOverride");
						throw new MappingException("Could not find field\n"
								+ "named:" + parts[0] + "\n"
								+ "as declared in CollectionTypeOverride:"
								+ collOverrideStr + "\n" + "within:"
								+ forClass.getName());
					}
					Class<?> overrideClass;
					try {
						overrideClass = Class.forName(parts[1]);
					} catch (ClassNotFoundException e) {
						// try again with the package name of the overridden
						// class..
						try {
							// A name that does not resolve as given is retried inside forClass's
							// package, so ArrayList declared in a class of package a.b is tried as
							// a.b.ArrayList.
							overrideClass = Class.forName(forClass.getPackage()
									.getName()
									+ "." + parts[1]);
						} catch (ClassNotFoundException e1) {
							throw new MappingException(
									"Could not resolve override class named: "
											+ parts[1] + "\n" + "override for field:" + parts[0] + "\n" +
											"in CollectionTypeOverride for class:" + forClass.getName()
											);
						}
					}
					// An override naming the declared type is only warned about and not recorded.
					if (!field.getType().equals(overrideClass)) {
						collectionTypeOverridesByFieldName.put(parts[0],
								overrideClass);
						log.debug("Added override: " + parts[0] + ":"
								+ overrideClass.getName());
					} else
						log.warn("Unnessary override for field: "
										+ field.getName() + " in "
										+ forClass.getName());
				} else
					throw new MappingException(
							"Expected a field name and class name for each part in the CollectionTypeOverride\n"
									+ "in part:"
									+ perField[i]
									+ ".\n"
									+ "Invalid CollectionTypeOverride: "
									+ collOverrideStr
									+ "\n"
									+ "in: "
									+ forClass.getName()
									+ "\n"
									+ "Usage CollectionTypeOverride(\"fieldName:OverrideType[,fieldName2:OverrideType2[,...]]\")");
			}
		}

	}

	/**
	 * Searches declared fields from inClass upward and returns the nearest match, or null past the
	 * top; a SecurityException is printed and the search continues in the superclass.
	 */
	private Field getFieldInHierarchy(Class<?> inClass, String name) {
		Field result = null;
		try {
			result = inClass.getDeclaredField(name);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			result = null;
		}
		if (result != null)
			return result;
		else if (inClass.getSuperclass() != null)
			return getFieldInHierarchy(inClass.getSuperclass(), name);
		return null;
	}

	private void loadFieldMappings() {
		// TreeMap iterates keys in ascending order, so @Position values below 100 come before
		// unannotated fields and larger ones may fall among them.
		Map<Integer, Field> fieldsByPosition = new TreeMap<Integer, Field>();
		getFields(fieldsByPosition, forClass);
		Iterator<Integer> i = fieldsByPosition.keySet().iterator();
		while (i.hasNext())
			createFieldMapping(fieldsByPosition.get(i.next()));
	}

	/**
	 * False for null and for packages whose name starts with java.; javax packages pass because
	 * the fifth character differs.
	 */
	protected boolean validateSuperClass(Class<?> sup) {
		if (sup == null)
			return false;
		boolean inJavaPackage = sup.getPackage().getName().indexOf("java.") == 0;
		if (inJavaPackage)
			return false;
		return true;
	}

	private String getSuperClassName() {
		return this.superClass == null ? null : this.superClass.getName();
	}

	private void setSuperClassName(String name) throws ClassNotFoundException {
		if (name == null)
			return;
		superClass = Class.forName(name);
	}

	private void getFields(Map<Integer, Field> fieldsByPosition, Class<?> currClass) {
		getFields(fieldsByPosition, currClass, new ArrayList<String>());
	}
	
	private void getFields(Map<Integer, Field> fieldsByPosition, Class<?> currClass, List<String> loadedFields) {
		// Recursing first gives ancestor fields the lower automatic keys: A declaring x and y gets
		// 100 and 101, then B extends A adds z at 102.
		if (currClass.getSuperclass() != null) {
			getFields(fieldsByPosition, currClass.getSuperclass(), loadedFields);
		}
		Field[] ary = currClass.getDeclaredFields();
		for (int i = 0; i < ary.length; i++) {
			Field curr = ary[i];
			// Names, not Field objects, are tracked, so a subclass field hiding an ancestor field
			// of the same name is skipped and the ancestor's field is kept.
			if (loadedFields.contains(curr.getName())){
				log.warn("Duplicate field: " + currClass.getName() + "." + curr.getName() + ", ignoring.");
				continue;
			}
			if (acceptField(curr)) {
				// The key is 100 plus the entries so far; a field whose key is already taken,
				// automatic or from @Position, replaces the earlier field in the map.
				Integer key = 100 + fieldsByPosition.size();
				if (curr.isAnnotationPresent(FieldMappingImpl.Position.class))
					key = curr.getAnnotation(FieldMappingImpl.Position.class)
							.value();
				fieldsByPosition.put(key, curr);
				loadedFields.add(curr.getName());
			}
		}
	}

	/**
	 * Leaves out static fields and any name containing a dollar sign; subclasses may override this
	 * to change which fields are mapped.
	 */
	protected boolean acceptField(Field curr) {
		return !(curr.getName().contains("$") || Modifier.isStatic(curr
				.getModifiers()));
	}

	protected void beforeFieldLoad() {
		
	}

	private void setForClass(String name) throws ClassNotFoundException {
		try {
			log.debug("Loading class: " + name);
			// Resolves through the class loader of the concrete mapping class, and any Throwable,
			// including linkage errors, is reported as ClassNotFoundException.
			forClass = getClass().getClassLoader().loadClass(name);
		} catch (Throwable t) {
			log.error("Caught error", t);
			throw new ClassNotFoundException(
					"Could not find Class from name given in mapping: <class name='"
							+ name + "'>...");
		}
	}

	public String getForClassAsString() {
		return forClass.getName();
	}

	/**
	 * If duplicate names exist, only the first added mapping can be found.
	 */
	public FieldMapping getFieldMapping(String name) throws NoSuchFieldError {
		FieldMapping result = fieldMappingByName.get(name);
		// Reports a missing name with NoSuchFieldError, an Error rather than a checked exception.
		if (result == null)
			throw new NoSuchFieldError("NoSuchField\n" + "Named: " + name
					+ "\n" + "Class:" + forClass.getName());
		log.debug("Found field " + name + " in class: " + forClass.getName());
		return result;
	}

	/**
	 * Null when there is no mapping of that name.
	 */
	@Deprecated
	public FieldMapping getFieldMappingQuiet(String name) {
		return fieldMappingByName.get(name);
	}

	/**
	 * If a mapping with the same name already exists, the new one is ignored.
	 */
	public void addFieldMapping(FieldMapping mapping) {
		String key = mapping.getName();
		if (key == null) {
			throw new RuntimeException("Field must have a name!\n" + "type:"
					+ mapping.getType() + "\n" + "in class:"
					+ this.getForClassAsString());
		}
		
		// A duplicate is logged at debug with a stack trace and all known full names, and neither
		// collection changes.
		if (!fieldMappingByName.containsKey(key)) {
			fieldMappingByName.put(key, mapping);
			fields.add(mapping);
		} else {
			String known = "";
			Iterator<FieldMapping> i = fields.iterator();
			while (i.hasNext()){
				known += "\t" + i.next().getFullName();
				if (i.hasNext())
					known += ",\n";
			}
			log.debug("Dupe: " + mapping.getFullName() + "\nin: " + getForClassAsString() + "\nKnown fields:\n" + known, new RuntimeException("here")); 
		}
	}

	public FieldMapping createFieldMapping(Field forField) {
		if (log.isDebugEnabled()) {
			log.debug("Creating mapping for: " + forField.getName());
		}
		FieldMappingImpl mapping = constructFieldMapping(forField);
		
		if (mapping != null) {
			if (log.isDebugEnabled())
				log.debug("Created mapping for: " + forField.getName());
			// The owner is set before init runs; if init returns false, the mapping is dropped and
			// null is returned without it being added.
			mapping.setOwner(this);
			if (!mapping.init())
				return null;	
			addFieldMapping(mapping);
			if (log.isDebugEnabled())
				log.debug("Added field mapping: " + mapping);
			// Reached for duplicates too: addFieldMapping may have ignored the mapping, yet it
			// still gets its override and is returned.
			afterCreateFieldMapping(mapping);
		}
		return mapping;
	}

	protected void afterCreateFieldMapping(FieldMappingImpl mapping) {
		// Replaces both the type name and the class after init, so the override wins over any
		// value set earlier; a non-collection field named in the annotation is an error.
		Class<?> override = collectionTypeOverridesByFieldName.get(mapping
				.getName());
		if (override != null) {
			if (!mapping.isCollection()) {
				throw new MappingException(
						"Field is not a collection: "
								+ mapping.getName()
								+ "\n"
								+ "as specified in CollectionTypeOverride: "
								+ this.collOverrideStr
								+ "\n"
								+ "in class:"
								+ this.forClass.getName()
								+ "\n"
								+ "Only overriding of collection field types is supported with this tag.");
			}
			String oldType = mapping.type;
			mapping.type = override.getName();
			mapping.typeAsClass = override;
			log.info(new StringBuilder().append("Applying type override to field:").
					append(mapping.getFullName()).append("\n").
					append("was:").append(oldType).append("\n").
					append("now:").append(override.getName()).
					toString()
					);
		}
	}

	/**
	 * Returning null skips the field: createFieldMapping then adds nothing and returns null.
	 */
	protected abstract FieldMappingImpl constructFieldMapping(Field forField);

	public Class<?> getForClass() {
		if (forClass == null)
			throw new RuntimeException("forClass not set (yet?)");
		return forClass;
	}

	@SuppressWarnings("unchecked")
	public Object createInstance() throws InstantiationException {
		return ReflectionCache.getCache(this.getForClass()).construct(true);
	}

	@SuppressWarnings("unchecked")
	public Collection<FieldMapping> getFieldMappings(Class ofClass) {
		Collection<FieldMapping> result = new ArrayList<FieldMapping>();
		Iterator<FieldMapping> i;
		boolean isInterface = ofClass.isInterface();
		i = this.getFieldMappings().iterator();
		while (i.hasNext()) {
			FieldMapping currMapping = i.next();
			Class currType = currMapping.getTypeAsClass();
			if (currType.equals(ofClass)) {
				result.add(currMapping);
			} else {
				if (isInterface) {
					ReflectionCache cache = ReflectionCache.getCache(currType);
					if (cache.eventuallyImplements(ofClass)) {
						result.add(currMapping);
					}
				}
			}
		}
		return result;
	}

	public List<String> getFieldPaths() {
		return getFieldPaths(null);
	}

	private List<String> getFieldPaths(String currPrefix) {
		List<String> results = new ArrayList<String>();

		// A null prefix yields bare names; prefix a yields a.name entries.
		if (currPrefix == null)
			currPrefix = "";
		else
			currPrefix += ".";

		Iterator<String> i = fieldMappingByName.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			FieldMapping curr = fieldMappingByName.get(key);
			results.add(currPrefix + curr.getName());
		}
		return results;
	}
	
	public Collection<FieldMapping> getFieldMappings() {
		return fields;
	}

	public Class<?> getCollectionTypeOverride(String name) {
		return collectionTypeOverridesByFieldName.get(name);
	}

	public MapTo getMapTo() {
		return mapTo;
	}

	protected static String getShortName(Class<?> forClass) {
		String tName = forClass.getName();
		int dotPos = tName.lastIndexOf(".");
		if (dotPos > -1)
			tName = tName.substring(dotPos + 1);
		// a.b.OrderImpl becomes orderImpl and then order; the impl test ignores case, and nested
		// names keep their dollar sign, as in outer$Inner.
		tName = ("" + tName.charAt(0)).toLowerCase() + tName.substring(1);
		if (tName.toLowerCase().endsWith("impl"))
			tName = tName.substring(0, tName.length() - 4);
		return tName;
	}

	@Override
	public String toString() {
		String result = getClass().getName() + ": class: "
				+ forClass.getName() + " mapTo:(" + mapTo + ") fieldMappings:";
		if (fieldMappingByName.size() > 0) {
			result += "\n";
			Iterator<FieldMapping> i = fieldMappingByName.values().iterator();
			while (i.hasNext()) {
				result += "\t" + i.next();
				if (i.hasNext()) {
					result += "\n";
				}
			}
		} else {
			result += "none!";
		}
		return result;
	}

	/**
	 * Logs a warning and returns 0 for any pair.
	 */
	public int compare(Object from, Object to) {
		log.warn("!!! compare not implemented, versioning not working !!!");
		return 0;
	}

}

/*
 * Turns a source object into an ArgumentContext by checking each Argument of a specification
 * against a flat name-to-value map that subclasses fill through populateParameterMap. parse walks
 * the arguments in order and takes one of four paths for each: a flag with no type, a simple value
 * converted from its string form, a complex object built from XML or from prefixed fields by
 * reflection, or a collection or array gathered from a string array, an XML list or numbered "_N"
 * entries. Every type named by the input goes through allowed, which admits only simple types or
 * subtypes of the declared type. The XML factory and the per-thread date format are static, so all
 * parser instances share them.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ArgumentContextParserImpl implements ArgumentContextParser {

	private static final Logger log = Logger.getLogger(ArgumentContextParserImpl.class);
	/**
	 * Shared by every parser instance and thread; the static block below sets it up once, when the
	 * class loads, before any builder is made from it.
	 */
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	static {
		// keep supplied xml from pulling in external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.warn("Could not disable external xml entities: " + e.getMessage());
		}
		factory.setXIncludeAware(false);
	}
	/**
	 * Day name, day, month name, four-digit year, 24-hour time and a numeric zone offset; Date
	 * arguments are first tried against this pattern.
	 */
	private static final String JS_DATE_PARSER_STR = "EEE, dd MMM yyyy HH:mm:ss Z";
	// One per thread, as a SimpleDateFormat must not parse on two threads at once.
	private static final ThreadLocal<SimpleDateFormat> JS_DATE_PARSER = ThreadLocal.withInitial(
			() -> new SimpleDateFormat(JS_DATE_PARSER_STR));

	/**
	 * A source is accepted only if its class is exactly this one; see canParseFrom.
	 */
	private final transient Class<?> acceptedClass;

	protected boolean enforceMissing = true;
	/**
	 * When true, Boolean arguments missing from the parameters are recorded as false instead of
	 * being left out; only provideMissingPrimatives() sets it, and nothing here sets it back.
	 */
	private boolean provideMissingPrimatives = false;

	public ArgumentContextParserImpl(Class<?> accepted) {
		this.acceptedClass = accepted;
	}

	@Override
	public boolean canParseFrom(Object source) {
		// Uses class equality rather than instanceof, so an instance of a subclass of
		// acceptedClass is rejected, and null is never accepted.
		return (source != null && source.getClass().equals(acceptedClass));
	}

	/**
	 * "&" is replaced first, so the ampersands that later rows add (as in "&lt;") are not escaped
	 * a second time; for example "a<b" becomes "a&lt;b".
	 */
	private static String[][] xmlEscapes = {{"&", "&#38;"}, {">", "&gt;"}, 
											{"<", "&lt;"}, {"\"", "&quot;"}, 
											{"&nbsp;", "&#160;"}};
	/**
	 * Used to put specification text into error messages; null in gives null out, and any other
	 * string runs through every row of xmlEscapes in order.
	 */
	public static String escape(String inStr) {
		if (inStr == null) {
			return null;
		}
		String result = inStr;
		for (int probStrNum = 0; probStrNum < xmlEscapes.length; probStrNum++)
			result = result.replace(xmlEscapes[probStrNum][0], xmlEscapes[probStrNum][1]);
		return result;
	}

	@Override
	public ArgumentContext parse(ArgumentSpecification spec, Object source)
			throws SpecificationError {
		// A missing spec or source yields an empty context, not an error.
		if (spec == null || source == null) {
			return new ArgumentContext(spec);
		}
		// A source of the wrong class is an error rather than being skipped.
		if (!canParseFrom(source)) {
			throw new SpecificationError("Could not parse source of type: "
					+ source.getClass().getName());
		}
		log.debug("Parsing arguments for: " + spec);
		ArgumentContext ctx = createArgumentContext(spec);
		// Filled by the subclass; values may be String, String[] or other objects, which is why
		// later code checks the class of each value.
		Map<String, Object> params = new HashMap<String, Object>();
		populateParameterMap(spec, source, params);

		Iterator<Argument> args = spec.getArguments().iterator();
		while (args.hasNext()) {
			Argument currArg = args.next();
			Class<?> argType = currArg.getType();
			// A "<primary>_type" parameter overrides the declared type; when it arrives as a
			// String[], only the first element is used.
			Object typeName = params.get(currArg.getPrimaryName() + "_type");

			if (typeName != null) {
				if (typeName.getClass().equals(String[].class)
						&& Array.getLength(typeName) > 0) {
					typeName = Array.get(typeName, 0);
				}

				// Resolution order: the name as given, then with "java.lang." in front, then the
				// keywords int, long and double mapped to their wrappers. For example "Integer"
				// fails first and then resolves to java.lang.Integer. A SpecificationError from
				// allowed is not caught here and leaves parse.
				try {
					argType = allowed(currArg.getType(), "" + typeName);
				} catch (ClassNotFoundException e) {
					try {
						argType = allowed(currArg.getType(), "java.lang." + typeName);
					} catch (ClassNotFoundException nfe) {
						if (typeName.equals("int")) {
							argType = Integer.class;
						} else if (typeName.equals("long")) {
							argType = Long.class;
						} else if (typeName.equals("double")) {
							argType = Double.class;
						} else {
							throw new SpecificationError(
									"Could not resolve override class.\n type name: "
											+ typeName + "\n for arg: "
											+ currArg.getPrimaryName()
											+ "\n within: "
											+ escape("" + spec));
						}
					}
				}
			}

			// With no type, the argument is recorded only if one of its names is a key in the
			// parameters.
			if (argType == null) {
				// No type: treated as a flag, recorded only when one of its names is present
				boolean found = false;
				Iterator<String> names = currArg.getNames().iterator();
				// Search to see if a name is available in parameters.
				while (names.hasNext() && !found) {
					String currName = names.next();
					found = params.containsKey(currName);
				}

				if (found) {
					// Recorded under the primary name even when an alias matched, with a null
					// value and Boolean.TYPE.
					ctx.addArgValue(new ArgumentValue(currArg, currArg
							.getPrimaryName(), null, Boolean.TYPE));
				}
			} else {
				// For a single-valued interface type, the class name plus "Impl" is loaded, so a
				// type a.b.Foo becomes a.b.FooImpl; if that class is absent, the error tells the
				// caller to name the type through "<primary>_type".
				if (!currArg.isCollection() && argType.isInterface()){
					try {
						argType = Class
								.forName(argType.getName() + "Impl");
						log.debug("Guess param type as: " + argType.getName());
					} catch (ClassNotFoundException e) {
						throw new SpecificationError(
								"Expected implementation type for argument.\nname: "
										+ currArg.getPrimaryName() + " (" + argType.getName() + ").\n"
										+ "given: "
										+ argType.getName()
										+ "\n"
										+ "solution: provide full type name via param: "
										+ currArg.getPrimaryName() + "_type");
					}
				}
				
				// An argument named "key" is always converted as an Integer, whatever type was
				// declared or given as an override.
				if (currArg.getPrimaryName().equals("key")) {
					argType = Integer.class;
				}
				boolean found = false;

				// Simple path: single-valued arguments whose type is simple, or Class, File, URL
				// or Date.
				if (!currArg.isCollection() && (Argument.isSimpleType(argType) || argType.equals(Class.class) || argType.equals(File.class) || argType.equals(URL.class) || argType.equals(Date.class))) {
					Iterator<String> names = currArg.getNames().iterator();
					// Search to see if a name is available in parameters.
					while (names.hasNext() && !found) {
						String currName = names.next();
						//sucess when string specified, or empty string with unary argument 
						found = params.containsKey(currName) && ( (("" + params.get(currName)).length() > 0)  || currArg.isUnary() );
						if (found) {
							Object val = params.get(currName);
							if(val == null){
								log.debug("break");
							}
							// A Date is first parsed with the pattern and then as epoch
							// milliseconds, so "0" becomes Date(0); if both fail, the error
							// carries the ParseException from the first attempt.
							if (argType.equals(Date.class)){
								try {
									String strVal = (""+val).trim();
									val = JS_DATE_PARSER.get().parse(strVal);
								} catch (ParseException e) {
									//format failed, try as a time (long)
									try {
										long time = Long.parseLong(""+val);
										val = new Date(time);
									} catch (NumberFormatException ee){
										throw new SpecificationError("Error in date format for: "+currName+" expected date in format: "+JS_DATE_PARSER_STR+" or as a time (long)", e);
									}
								}
							} else if (val != null){
								//get simple type value from string rep of object						
								if(!val.getClass().equals(argType)){
									Object toVal = FieldMappingImpl.getTypeValueFromString(argType, ""+val);
									if(toVal == null){
										throw new SpecificationError("Could not create a: " + argType.getName() + " from:"+val);
									} else {
										val = toVal;
									}
								}
							}
							
							// Recorded under the name that actually matched, which may be an
							// alias, not the primary name.
							ctx.addArgValue(new ArgumentValue(currArg,
									currName, val, argType));
							if (log.isDebugEnabled()) {
								String paramStr = "" + params.get(currName);
								// Names containing PASS in any letter case have their value masked
								// with the same number of asterisks.
								if(currName.toUpperCase().contains("PASS")){
									paramStr = TextUtil.repeat("*", paramStr.length());
								}
								// In a URL-like value, the text from the first ':' after "://" up
								// to the next '@' is masked. For example, with "://" at index 3,
								// ':' at 7 and '@' at 10, characters 7 to 9 become ":" followed by
								// three asterisks; without both markers the value is logged
								// unchanged.
								if(paramStr.contains("://")){
									//possibly containing a password, try to hide it
									int pos, pos2, pos3;
									pos2 = paramStr.indexOf("://");
									pos = paramStr.indexOf(":", pos2+3);
									if(pos > -1){
										pos3 = paramStr.indexOf("@", pos+1);
										if(pos3 != -1){
											paramStr = paramStr.substring(0, pos)+":"+TextUtil.repeat("*", (pos3-pos))+paramStr.substring(pos3);
										}
									}
								}
								log.debug("Given param: " +currName+ (params.get(currName) != null ? "->"+paramStr : ""));
							}

						}
					}
					// With provideMissingPrimatives set, a missing Boolean is recorded as false
					// under the first name.
					if (!found && provideMissingPrimatives && (argType == Boolean.class || argType == Boolean.TYPE)){
						ctx.addArgValue(new ArgumentValue(currArg, currArg.getNames().get(0), false, argType));
					}
				} else if(!currArg.isCollection() && !currArg.getType().isArray()) {
					// complex type...

					if (log.isDebugEnabled()) {
						log.debug("Populating complex type: " + argType.getName()
								+ " of prefix: " + currArg.getPrimaryName() + "_");
					}
					Object obj = null;
					// A complex value may come whole under the primary name: an object of a
					// suitable class is used directly, anything else is parsed as XML.
					Object paramVal = params.get(currArg.getPrimaryName());
					if(paramVal == null){
						// A "<primary>_key" value that parses as an int is not used here, so the
						// object is built from prefixed fields; any other key value is treated
						// like a value given under the primary name.
						String key = currArg.getPrimaryName()+"_key";
						if(params.containsKey(key)){
							String tKey = ""+params.get(key);
							try {
								Integer.parseInt(tKey);
							} catch(NumberFormatException e){
								paramVal = tKey;
							}
						}
					}
					if (paramVal != null) {
						if(ReflectionCache.getCache( paramVal.getClass() ).eventuallyExtends(argType)) {
							obj = paramVal;
						} else {
							String inType = null;
							try {
								DocumentBuilder builder = factory.newDocumentBuilder();
								// The literal string "null" leaves obj null, so the object is then
								// built from prefixed fields.
								if (!paramVal.equals("null")) {
									Document doc = builder
											.parse(new InputSource(new StringReader("" + paramVal)));
									// The root element's "type" attribute narrows the class
									// through allowed; getAttribute gives an empty string when the
									// attribute is absent, which the isEmpty check skips.
									inType = doc.getDocumentElement().getAttribute("type");
									if (inType != null && !inType.isEmpty()) {
										argType = allowed(argType, inType);
									}
									obj = new ReflectClassTransformer(argType).from(doc);
								}
							} catch (ClassNotFoundException e){
								throw new SpecificationError("ClassNotFound error parsing internal type attribute: " + inType + " as found in: \n"
										+ paramVal);
							} catch (Exception e) {
								throw new SpecificationError("Could not instantiate a: " + argType.getName()
										+ " from:\n" + paramVal, e);
							}
						}
					}
					if (obj == null) {
						try {
							// Fields are read from keys made of the prefix and the field name; for
							// example, primary name "conn" and field "host" read the parameter
							// "conn_host".
							obj = populateType(argType, params, currArg
									.getPrimaryName()
									+ "_");
						} catch (SpecificationError e) {
							// Rethrown as it is so its message survives; other reflection failures
							// are wrapped with the argument name.
							throw e;
						} catch (Exception e) {
							throw new SpecificationError(
									"Error populating complex param: "
											+ currArg.getPrimaryName() 
											+ " (" + argType.getName() + ")", e);
						}
					}

					found = (obj != null);
					if (found) {
						ctx.addArgValue(new ArgumentValue(currArg, currArg
								.getPrimaryName(), obj, argType));
						log.debug("Given param: " + currArg.getPrimaryName() + "->" + obj);
					}
				} else {
					// For an array, items are converted to the component type; a concrete
					// Collection class is built as the container, and anything else gets an
					// ArrayList.
					if (currArg.getType().isArray()) {
						argType = currArg.getType().getComponentType();
					}
					Collection<Object> coll = null;
					if (ReflectionCache.getCache(argType).eventuallyImplements(
							Collection.class)
							&& !argType.isInterface()) {
						try {
							coll = (Collection<Object>) ReflectionCache.getCache(argType).construct(true);
						} catch (Throwable e){
							throw new SpecificationError(
									"Error constructing a collection: "
											+ argType.getName()
											+ " for argument: "
											+ currArg.getPrimaryName(), e);
						}
					} else {
						coll = new ArrayList<Object>();
					}

					// First try primary name, otherwise try the secondary name; an argument with
					// one name has only the primary.
					String secondary = currArg.getNames().get(currArg.getNames().size() > 1 ? 1 : 0);
					Object selectObj = params.get(currArg.getPrimaryName());
					if (selectObj == null) {
						selectObj = params.get(secondary);
					}

					if (selectObj != null) {
						// A multi-valued parameter converts each element, and the first element
						// that cannot be converted aborts the whole argument.
						if(selectObj instanceof String[]){
							String[] ary = (String[])selectObj;
							for(int p = 0; p < ary.length; p++){
								String curr = ary[p];
								Object value = FieldMappingImpl.getTypeValueFromString(argType, curr);
								if(value == null){
									throw new SpecificationError("Could not create a: " + argType.getName() + " from:"+curr);
								}
								else {
									coll.add(value);
								}
							}
						} else {
							// A single value is first converted directly; if that yields null, it
							// is parsed as an XML wrapper in which each child element is one item.
							Object value = FieldMappingImpl.getTypeValueFromString(argType, "" + selectObj);
							if(value != null){
								coll.add(value);
							} else {
							//no immediate value
								Class<?> argClass = argType;
								try {
									Document doc = loadDocument("" + selectObj);
									Element e = doc.getDocumentElement();
									NodeList nl = e.getChildNodes();
									for (int j = 0; j < nl.getLength(); j++) {
										Node item = nl.item(j);
										if (item instanceof Element) {
											Element elem = ((Element) item);
											//check for override for class of element
											Class<?> currClass = argClass;
											String typeOverride = elem.getAttribute("type");
											// Each element may name its own class through a "type"
											// attribute, which is checked against the element
											// class through allowed.
											if(typeOverride != null && !typeOverride.isEmpty()){
												currClass = allowed(argClass, typeOverride);
											}
											coll.add(new ReflectClassTransformer(
													currClass).from(elem));
											log.debug("Parsed a: "
													+ argClass.getName()
													+ " from xml form value");
										}
									}
								} catch (Exception e) {
									String each = "<item>...</item>";
									throw new SpecificationError(
											"After trying all other methods, "
													+ "Error parsing list xml from:\n"
													+ selectObj
													+ "\n.  Expected xml in format: <somewrapper>"
													+ each + "[" + each + ",...]"
													+ "</somewrapper>", e);
								}
							}
						}
					} else {
						// Numbered form: "<primary>_num", or the secondary name's "_num", gives
						// the count N, and items are read from "<name>_1" to "<name>_N", starting
						// at 1; for example tags_num=2 reads tags_1 and tags_2.
						Object count = params.get(currArg.getPrimaryName()
								+ "_num");
						String secondName = secondary + "_num";
						if (count == null){
							count = params.get(secondName);
						}
						if (count == null) {
							throw new SpecificationError(
									"Expected a "
											+ currArg.getPrimaryName()
											+ "_num or "+secondName+" parameter for collection argument: "
											+ currArg.getPrimaryName());
						}
						// A count that is not numeric throws NumberFormatException straight out of
						// parse, unwrapped.
						int numItems = Integer.parseInt("" + count);

						for (int itemNum = 1; itemNum <= numItems; itemNum++) {
							Class<?> currType = argType;
							Object overrideType = params
									.get(currArg.getPrimaryName() + "_"
											+ (itemNum) + "_type");
							// The same variable is reused here to hold the per-item type key under
							// the secondary name.
							secondName = secondary + 
									"_" + (itemNum) + "_type";
							if (overrideType == null){
								overrideType = params.get(secondName);
							}
							if (overrideType != null) {
								try {
									currType = allowed(argType, "" + overrideType);
								} catch (ClassNotFoundException e) {
									throw new SpecificationError(
											"Could not find type: "
													+ overrideType
													+ " for argument: "
													+ currArg.getPrimaryName()
													+ " (" + argType.getName()
													+ ")");
								}
							} else {
								// With no override, Object items are treated as String.
								if (currType.equals(Object.class)) {
									log.warn("No type specified for " + currArg.getPrimaryName()
											+ " via " + currArg.getPrimaryName()
											+ "_type or individually via " + currArg.getPrimaryName()
											+ "X_type where X=position().  Assuming string");
									currType = String.class;
								}
							}
							String name = currArg.getPrimaryName() + "_"
									+ (itemNum);
							// Each item falls back to the secondary name; items found under
							// neither name are skipped, so the collection can be shorter than the
							// count.
							if (!params.containsKey(name)){
								name = secondary + "_"
								+ (itemNum);
							}
							if (params.containsKey(name)) {
								Object contained = parseContainedObject(name,
										currType, params);
								if (contained != null) {
									coll.add(contained);
								}
							}
						}
					}
					// The array is sized from the items actually collected, not from the count.
					if (currArg.getType().isArray()) {
						// Array.set unwraps into a primitive array such as int[] as well.
						Object ary = Array.newInstance(argType,
								coll.size());
						int index = 0;
						for (Object cp : coll) {
							Array.set(ary, index++, cp);
						}
						ctx.addArgValue(new ArgumentValue(currArg, currArg
								.getPrimaryName(), ary, argType));
					} else {
						ctx.addArgValue(new ArgumentValue(currArg, currArg
								.getPrimaryName(), coll, argType));
					}
					// A collection argument always counts as found, even when empty.
					found = true;
					if (log.isDebugEnabled()) {
						String itemStr = "";
						for (Object object : coll) {
							itemStr += "\n  " + object + " ("+object.getClass().getName()+")";
						}
						log.debug("Given param: " + currArg.getPrimaryName() + "->" + itemStr);
					}
				}

				if (!found && !currArg.isUnary() && !currArg.hasDefaultValue()
						&& currArg.isRequired()) {
				}
			}
		}
		return ctx;
	}

	/**
	 * Turns on namespace awareness on the shared factory, where it then stays for every later
	 * builder, including those made in parse.
	 */
	public static Document loadDocument(String sampleXML) throws ParserConfigurationException,
			SAXException, IOException {
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(sampleXML)));
	}

	/**
	 * Loads, without initialising it, a class that the input names, and refuses it unless it is a
	 * simple type or one of the declared type, so no other class is built from the input.
	 */
	private static Class<?> allowed(Class<?> declared, String className) throws ClassNotFoundException {
		// Passing false for initialisation means loading the class for the check does not run its
		// static initialisers; the class loader of this class does the lookup.
		Class<?> given = Class.forName(className, false, ArgumentContextParserImpl.class.getClassLoader());
		// Simple types are always accepted; when declared is null, only simple types are.
		if (!Argument.isSimpleType(given) && (declared == null || !declared.isAssignableFrom(given))) {
			throw new SpecificationError("Type: " + className + " is not a "
					+ (declared == null ? "simple type" : declared.getName()));
		}
		return given;
	}

	/**
	 * Builds one collection item: the string under "<prefix>_data" or "<prefix>" is converted
	 * directly, then through ReflectClassTransformer, and otherwise the item is built from
	 * prefixed fields; every exception is wrapped with the prefix.
	 */
	protected Object parseContainedObject(String prefix,
			Class<?> containedClass, Map<String, Object> params)
			throws SpecificationError {
		try {

			Object value = null;

			if (params.containsKey(prefix)) {
				// "_data" takes precedence over the bare prefix value.
				Object val = params.get(prefix + "_data");
				if(val == null){
					val = params.get(prefix);
				}
				if (val != null) {
					String valStr = "" + val;
					value = FieldMappingImpl.getTypeValueFromString(containedClass, valStr);

					//no observed primitive or string conversion, try complex type
					if(value == null){
						value = new ReflectClassTransformer(containedClass)
								.from(valStr);
					}
				} else {
					//value is "null"
					if(File.class.equals(containedClass)){
						value = params.get(prefix);
					}
				}
			}
			// Reached when no usable value sits under the prefix or conversion gave null.
			if (value == null) {
				value = populateType(containedClass, params, prefix);
			}

			return value;
		} catch (Exception e) {
			throw new SpecificationError("Error creating a: " + containedClass
					+ " from params with prefix: " + prefix, e);
		}
	}

	/**
	 * Creates the instance, then fills the fields declared on each class from type up to, but not
	 * including, Object, subclass fields first; it fails, listing the parameter names it expected,
	 * if no field received a value.
	 */
	private Object populateType(Class<?> type, Map<String, Object> params,
			String prefix) throws InstantiationException,
			IllegalArgumentException, IllegalAccessException,
			SecurityException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		// The message points at the "_type" parameter because a null type normally means no type
		// override was given.
		if (type == null) {
			throw new NullPointerException("No type given in parameter: "
					+ prefix + "_type");
		}
		Object instance = createInstance(type, params, prefix);

		Class<?> currType = type;
		boolean modified = false;
		while (!currType.equals(Object.class)) {
			modified |= populateType(currType, params, instance, prefix);
			currType = currType.getSuperclass();
		}

		// A String is exempt because it has no fields that parameters are expected to set.
		if (!modified) {
			if (!type.equals(String.class)) {
				String msg = "";
				currType = type;
				while (!currType.equals(Object.class)) {
					Collection<Field> fields = ReflectionCache.getCache(currType).getDeclaredFields();
					for (Field f : fields) {
						// Each expected name is listed as a tab followed by the prefix and field
						// name, for example "\tconn_host".
						msg += "\t" + prefix + f.getName();
					}
					currType = currType.getSuperclass();
				}
				throw new SpecificationError("No fields given for parameter: "
						+ prefix + " (" + type.getName() + ")"+".  Expected one or more of:\n"+msg);
			}
		}
		return instance;
	}

	protected Object createInstance(Class<?> type, Map<String, Object> params,
			String prefix) throws InstantiationException {
		if(type.equals(Object.class)){
			// The message strips the trailing underscore to name the parameter, so prefix must not
			// be empty here.
			throw new SpecificationError("Refusing to create a " + Object.class.getName() + ".\n  param: " + prefix.substring(0,prefix.length()-1)+
					"\n  hint:  specify a "+prefix+"type parameter with the type of class to instantiate.");
		}
		return ReflectionCache.getCache(type).construct(true);
	}

	// masks values of password-like parameters before they are logged
	private static Object loggable(String name, Object value) {
		// Same masking rule as in parse: any name containing PASS in any letter case.
		if (name.toUpperCase().contains("PASS")) {
			return TextUtil.repeat("*", ("" + value).length());
		}
		return value;
	}

	/**
	 * Fills only the fields declared directly on type and returns whether any parameter supplied a
	 * value; a missing Boolean field is set to false but does not count as a change.
	 */
	protected boolean populateType(Class<?> type, Map<String, Object> params,
			Object instance, String prefix) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			SecurityException, NoSuchMethodException, ClassNotFoundException {

		boolean modified = false;
		Collection<Field> fields = ReflectionCache.getCache(type).getDeclaredFields();
		for (Field curr : fields) {
			// Transient and static fields are never set from parameters.
			if (Modifier.isTransient(curr.getModifiers()))
				continue;
			if (Modifier.isStatic(curr.getModifiers()))
				continue;

			Object value = params.get(prefix + curr.getName());
			Class<?> fieldType = curr.getType();
			
			// A per-field override "<prefix><field>_type" changes the conversion target, checked
			// through allowed.
			String argTypeName = (String) params.get(prefix + curr.getName() + "_type");
			if (argTypeName != null) {
				fieldType = allowed(curr.getType(), argTypeName);
			}
			modified |= (value != null);
			if (value != null) {
				Object logValue = loggable(prefix + curr.getName(), value);
				log.info("seting field: " + prefix + curr.getName() + " with value: "+logValue);
				curr.setAccessible(true);
				// With @SetMethod, the raw value goes unconverted to the first method on type with
				// that name.
				if (curr.isAnnotationPresent(SetMethod.class)){
					String methodName = curr.getAnnotation(SetMethod.class).value();
					Method setMethod = ReflectionCache.getCache(type).getAnyFirstNamedMethod(methodName);
					setMethod.invoke(instance, value);
					log.info("set field: " + prefix + curr.getName() + " with value: "+logValue+" via setMethod: "+methodName);
				} else {
				// set via Reflection
				if (value instanceof String && !fieldType.equals(String.class)){
					//need to convert into other primitives
					String valStr = ""+value;
					Object val;
						// Strings are converted by the field type, or by its override. A Boolean
						// is true only for exactly "on" or "true", so "TRUE" gives false. A
						// Character takes the first character. Number strings that fail to parse
						// throw NumberFormatException.
						if (fieldType.equals(File.class)){
							val = new File(valStr);
						} else if (fieldType.equals(Boolean.class)||fieldType.equals(Boolean.TYPE)){
							boolean retVal = false;
							if(valStr != null && valStr.length() > 0){
								retVal = valStr.equals("on") || valStr.equals("true");
							}
							val = retVal;
						} else if (fieldType.equals(Integer.class)||fieldType.equals(Integer.TYPE)){
							val = Integer.parseInt(valStr);
						} else if (fieldType.equals(Long.class)||fieldType.equals(Long.TYPE)){
							val = Long.parseLong(valStr);
						} else if (fieldType.equals(Double.class)||fieldType.equals(Double.TYPE)){
							val = Double.parseDouble(valStr);
						} else if (fieldType.equals(Character.class)||fieldType.equals(Character.TYPE)){
							val = valStr.charAt(0);
						} else if (fieldType.equals(URL.class)){
							try {
								val = new URL(valStr);
							} catch (MalformedURLException e) {
								throw new IllegalArgumentException("Error converting '"+valStr+"' to a: "+fieldType.getName()+" as required for field: " + prefix + curr.getName());
							}
						} else if(fieldType.isEnum()) {
							val = null;
							// Enum constants are matched by toString, not name; if several match,
							// the last one wins.
							for(int i = 0; i < fieldType.getEnumConstants().length; i++){
								if(fieldType.getEnumConstants()[i].toString().equals(valStr)){
									val = fieldType.getEnumConstants()[i];
								}
							}
							if(val == null){
								throw new IllegalArgumentException("No enum value " + valStr +" for type: "+fieldType+ " valid values are: " + Arrays.toString(fieldType.getEnumConstants()));
							}
						} else {
							throw new IllegalArgumentException("Unable to convert '"+valStr+"' to a: "+fieldType.getName()+" as required for field: " + prefix + curr.getName());
						}
					
					curr.set(instance, val);
					log.info("set field: " + prefix + curr.getName() + " with value: "+logValue+" (as "+val.getClass().getName() + ")");
				} else {
					//value used as given; setAccessible allows private fields
					curr.set(instance, value);
					log.info("set field: " + prefix + curr.getName() + " with value: "+logValue);
				}
				}
			} else {
				// A missing Boolean field is forced to false, replacing any value the constructor
				// set.
				if(fieldType.equals(Boolean.class)||fieldType.equals(Boolean.TYPE)){
					curr.setAccessible(true);
					//need to set boolean to false if param is missing
					curr.set(instance, false);
					log.info("set field: " + prefix + curr.getName() + " with value: "+false+" (as "+Boolean.class+")");
				}
			}
		}
		return modified;
	}

	/**
	 * Subclass contract: read source and fill params with parameter names mapped to their raw
	 * values.
	 */
	protected abstract void populateParameterMap(ArgumentSpecification spec,
			Object source, Map<String, Object> params) throws SpecificationError;

	/**
	 * Hook for subclasses that need a different ArgumentContext.
	 */
	protected ArgumentContext createArgumentContext(ArgumentSpecification spec) {
		return new ArgumentContext(spec);
	}

    /**
     * One-way switch: the missing-Boolean behaviour can be turned on but never off.
     */
    public void provideMissingPrimatives(){
    	this.provideMissingPrimatives = true;
    }
}

/*
 * Holds a named set of Argument definitions and turns a raw source, such as a String array, into
 * checked, typed values for them. Arguments are added through the specArg overloads, which pick an
 * Argument subclass by type and index every alias in argByName. specLastArg marks one trailing
 * argument, and requireOneOf adds groups of which at least one member must be given.
 * createArgumentContext finds a parser for the source's class, pools it per class, parses, and
 * then runs validate. getArgumentValues then converts each argument's value in declaration order,
 * and toString renders the usage text that validate prints on help or missing input.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.collection.pool.Pool;
import ca.pelvirex.java.collection.pool.ReflectivePool;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.Reflection;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.util.StackUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class formalizes an input argument specification.
 */
public class ArgumentSpecification {

	/**
	 * Maps a declared value type to the Argument subclass that createArgByType instantiates.
	 * Integer and int both map to IntegerArgument, and any type not listed here gets a plain
	 * Argument.
	 */
	private static final transient Map<Class<?>, Class<?>> argumentClassByType = new HashMap();
	private static final Logger log = LogManager.getLogger(ArgumentSpecification.class);
	private static List<Class<?>> defaultParsers;
	@GetMethod("getName")
	@SetMethod("setName")
	private String name;
	protected String description;


	private String display;
	@XMLNodeName("argument")
	private final List<Argument> args = new ArrayList<Argument>();
	@XMLIgnore
	private final transient Map<String, Argument> argByName = new HashMap<String, Argument>();
	/**
	 * Name given to specLastArg; toString shows this argument by its bare name and validate
	 * demands it.
	 */
	@XMLIgnore
	private transient String lastArgName;
	@XMLIgnore
	private transient Argument helpArg;
	/**
	 * Each entry is a group of arguments of which validate requires at least one to be provided.
	 */
	@XMLIgnore
	private final List<Argument[]> requiredSets = new ArrayList<Argument[]>();
	/**
	 * Per-instance cache from a source's runtime class to a pool of the parser chosen for it, so
	 * the parser search runs once per source class.
	 */
	@XMLIgnore
	private final transient Map<Class<?>, Pool> parserPoolByClass = new HashMap<Class<?>, Pool>();
	/**
	 * Shared by all instances and built lazily by getArgumentParsers; the static block leaves it
	 * null so the first lookup loads the registered parsers.
	 */
	@XMLIgnore
	private static transient ArrayList<ArgumentContextParser> parsers;

	static {
		argumentClassByType.put(Integer.class, IntegerArgument.class);
		argumentClassByType.put(Integer.TYPE, IntegerArgument.class);
		argumentClassByType.put(File.class, FileArgument.class);
		argumentClassByType.put(Class.class, ClassArgument.class);
		argumentClassByType.put(URL.class, URLArgument.class);
		defaultParsers = new ArrayList<Class<?>>();
		defaultParsers.add(StringArrayParser.class);
		parsers = null;
	}

	public ArgumentSpecification(String containerName, String description) {
		LogManager.loadLogging();
		this.name = containerName;
		this.description = description;
	}

	public ArgumentSpecification() {
		LogManager.loadLogging();
	}

	public ArgumentSpecification(String desc) {
		this(StackUtil.getStackClass(3).getName(), desc);
	}

	public ArgumentSpecification(Class<?> execClass, String desc) {
		this(execClass.getName(), desc);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Adds an argument of the given type.
	 * 
	 * @return the added argument
	 */
	public Argument specArg(String name, String description, Class<?> type) {
		return specArg(new String[]{name}, description, type);
	}

	public Argument specArg(String[] names, String description, Class<?> type) {
		return addArg(createArgByType(names, description, type, null));
	}

	/**
	 * Picks the class from argumentClassByType, so a File type yields a FileArgument and an
	 * unlisted type such as String yields a plain Argument built with that type. A listed subclass
	 * is built reflectively through its public (String[], String) constructor, and any failure
	 * there is rethrown as a RuntimeException naming the class.
	 */
	protected Argument createArgByType(String[] names, String description, Class<?> type,
	                                   String genericStr) {
		Class<?> argClass = argumentClassByType.get(type);
		Argument arg;
		if (argClass == null) {
			arg = new Argument(names, description, type);
		} else {
			try {
				arg = (Argument) argClass.getConstructor(String[].class, String.class).newInstance(
						new Object[]{names, description});
			} catch (Exception e) {
				throw new RuntimeException("Error constructing argument class: " + argClass.getName(), e);
			}
		}
		// Special generics handling
		if (arg.isCollection()) {
			// Without a generic signature the contained class stays unset and only a warning is
			// logged; the specArg and specLastArg paths here pass null.
			if (genericStr == null) {
				log.warn("No generics type information for collection: " + name + "." + names[0]
								 + ".  Instantiation via type will fail.");
			} else {
				Class<?> genType = Reflection.classFromGenericString(genericStr);
				// A signature that cannot be resolved to a class is a hard SpecificationError
				// rather than a warning.
				if (genType == null) {
					throw new SpecificationError("Expected generic type for collection in: " + type.getName()
							                             + "." + name + "\nArgument sig is: " + genericStr);
				}
				arg.setContainedClass(genType);
			}
		}
		return arg;
	}

	/**
	 * The default's runtime class becomes the argument type, so a default of 5 gives an Integer
	 * type and thus an IntegerArgument, while a null default falls back to String. The default is
	 * stored after the argument has been added.
	 */
	public Argument specArg(String[] names, String description, Object defaultValue) {
		Argument arg = specArg(names, description, defaultValue != null
				? defaultValue.getClass() : String.class);
		arg.setInstanceValue(defaultValue);
		return arg;
	}

	public Argument specArg(String[] names, String description) {
		return addArg(new Argument(names, description, String.class));
	}

	public Argument specArg(String name, String description) {
		return addArg(new Argument(new String[]{name}, description, String.class));
	}

	public Argument specArg(Argument arg) {
		return addArg(arg);
	}

	/**
	 * Every alias points at the same Argument in argByName. A name already in use is remapped to
	 * the newer argument while both stay in the args list, which sets the order of
	 * getArgumentValues and of the usage text.
	 */
	protected Argument addArg(Argument arg) {
		List<String> names = arg.getNames();
		args.add(arg);
		for (String name : names) {
			argByName.put(name, arg);
		}
		return arg;
	}

	protected void setDisplay(String value) {
		this.display = value;
	}

	@Override
	public String toString() {
		// For arguments -a and a last argument file, the brief line holds the brief form of -a, a
		// space, then just file; the detailed block puts each argument's own toString on its own
		// line.
		String argBrief = "";
		String argDetailed = "";
		Iterator<Argument> i = args.iterator();
		while (i.hasNext()) {
			Argument arg = i.next();
			if (lastArgName != null && lastArgName.equals(arg.getNames().get(0))) {
				argBrief += arg.getNames().get(0);
			} else {
				argBrief += arg.toBriefString();
			}
			if (i.hasNext()) {
				argBrief += " ";
			}
			argDetailed += arg.toString();
			if (i.hasNext()) {
				argDetailed += "\n";
			}
		}

		// The name line and the description line are each left out when null, so a nameless
		// specification shows only the description and detailed lines after the header.
		return "usage: \n" + (name != null ? (name + " " + argBrief + "\n") : "") + (description != null
				? (description + "\n") : "") + argDetailed;
	}

	public Argument specLastArg(String name, String desc) {
		return specLastArg(name, desc, String.class);
	}

	public Argument specLastArg(String name, String desc, Class<?> type) {
		Argument arg = this.addArg(createArgByType(new String[]{name}, desc, type, null));
		// Recorded after adding, so a later specLastArg call changes which argument is treated as
		// last while the earlier one stays a normal argument.
		lastArgName = name;
		return arg;
	}


	public Argument getArgumentByName(String curr) throws SpecificationException {
		Argument arg = argByName.get(curr);
		if (arg == null) {
			throw new SpecificationException("Unknown argument: " + curr);
		}
		return arg;
	}

	public void addHelpArg() {
		helpArg = specArg(new Argument(new String[]{"--help"}, "Show help", Boolean.class));
		// Unary lets the flag appear without a value, and optional keeps the required-argument
		// check in validate from demanding it.
		helpArg.setIsUnary();
		helpArg.setIsOptional();
	}


	public String getLastArgName() {
		return lastArgName;
	}

	public boolean hasLastArg() {
		return (lastArgName != null);
	}

	public Argument getLastArg() throws SpecificationException {
		if (lastArgName == null) {
			return null;
		}
		return getArgumentByName(lastArgName);
	}

	public List<Argument> getArguments() {
		return args;
	}

	public void validate(ArgumentContext ctx) throws SpecificationError {
		// Help takes precedence over every other check: the usage text is printed and the JVM
		// exits with status 0 before any missing-argument error can be raised.
		if (helpArg != null && helpArg.isProvided(ctx)) {
			System.out.println(this);
			System.exit(0);
		}

		// Handle if argument bundle is missing required argument
		Iterator<Argument> i = getArguments().iterator();
		while (i.hasNext()) {
			Argument curr = i.next();
			// An argument counts as missing only if it is required, absent from the context, has
			// no default instance value and is not unary. The finally block prints the usage text
			// just before the error leaves the method.
			if (curr.required && !ctx.wasProvided(curr) && curr.getInstanceValue() == null
					&& !curr.isUnary()) {
				try {
					throw new SpecificationError("Expected a: " + curr.getNames().get(0) + " argument.");
				} finally {
					System.out.println(this);
				}
			}
		}
		if (!requiredSets.isEmpty()) {
			Iterator<Argument[]> requiredSetIterator = requiredSets.iterator();
			while (requiredSetIterator.hasNext()) {
				Argument[] args = requiredSetIterator.next();
				boolean passed = false;
				for (int a = 0; a < args.length; a++) {
					// OR-ing over the group means one provided member is enough. For a group of in
					// and url with neither given, the message reads "Expected one of the in, url
					// arguments." using primary names.
					passed |= args[a].isProvided(ctx);
				}
				if (!passed) {
					String reqs = "";
					for (int a = 0; a < args.length; a++) {
						reqs += args[a].getPrimaryName();
						if (a + 1 < args.length) {
							reqs += ", ";
						}
					}
					throw new SpecificationError("Expected one of the " + reqs + " arguments.");
				}
			}
		}

		// Handle if argument list is missing a provided last value
		if (lastArgName != null) {
			boolean provided = false;
			try {
				// A last argument whose name is not registered is treated as not provided, so it
				// also produces the error below.
				provided = getArgumentByName(lastArgName).isProvided(ctx);
			} catch (SpecificationException e) {
			}
			if (!provided) {
				System.out.println(this);
				throw new SpecificationError("Expected a: " + lastArgName + " argument.");
			}
		}
	}

	public ArgumentContext createArgumentContext(Object source) throws SpecificationError {

		// Find appropriate parser and verify args
		Pool parserPool = parserPoolByClass.get(source.getClass());
		// Every parser is tested and each match overwrites the map entry, so when several parsers
		// accept the source the last one in list order is pooled.
		if (parserPool == null) {
			Iterator<ArgumentContextParser> i = getArgumentParsers().iterator();
			while (i.hasNext()) {
				ArgumentContextParser parser = i.next();
				if (parser.canParseFrom(source)) {
					parserPool = new ReflectivePool(parser.getClass());
					parserPoolByClass.put(source.getClass(), parserPool);
				}
			}
		}
		if (parserPool != null) {
			try {
				// The instance goes back to the pool in finally, even when parsing or validation
				// throws.
				ArgumentContextParser parser = (ArgumentContextParser) parserPool.takeInstance();
				try {
					return createArgumentContext(parser, source);
				} finally {
					parserPool.returnInstance(parser);
				}
			} catch (InstantiationException e) {
				throw new SpecificationError("Error instantiating pool", e);
			}
		}
		// Reached only when no registered parser accepts the source's class.
		throw new SpecificationError(
				"No such parser.\n to parse: " + source.getClass().getName() + "\n solution:\n\t- ensure jars on "
						+ "classpath (ie pelvirex-web.jar, etc)\n\t- ensure to register parser at compile time.");
	}

	private static List<ArgumentContextParser> getArgumentParsers() {
		// The built-in StringArrayParser is added first and skipped if it is also registered, so
		// it appears once. A registered parser that fails to load or construct is logged and left
		// out without stopping the rest.
		if (ArgumentSpecification.parsers == null) {
			parsers = new ArrayList<ArgumentContextParser>();
			parsers.add(new StringArrayParser());

			List<ResourceValue> vals = ResourceValue.loadRegisteredValues("argParser");
			for (ResourceValue val : vals) {
				try {
					Class<?> pclass = val.getValueAsClass();
					if (pclass.equals(StringArrayParser.class)) {
						continue;
					}
					ArgumentContextParser parser = (ArgumentContextParser) ReflectionCache.getCache(pclass).construct(
							true);
					log.debug("Added argument parser: " + parser.getClass().getName());
					parsers.add(parser);
				} catch (Exception e) {
					log.warn("Error instantiating parser: " + val.value, e);
				}
			}
		}
		return parsers;
	}

	private ArgumentContext createArgumentContext(ArgumentContextParser parser,
	                                              Object source) throws SpecificationError {
		// Validation runs on every freshly parsed context, so a context returned by
		// createArgumentContext has already passed the required, group and last-argument checks.
		ArgumentContext ctx = parser.parse(this, source);
		validate(ctx);
		return ctx;
	}


	/**
	 * Produces one value per argument in declaration order. Only malformed URLs are collected as
	 * errors; a NumberFormatException from the number parsing and the IllegalArgumentException
	 * from Enum.valueOf propagate directly.
	 */
	public Object[] getArgumentValues(ArgumentContext ctx) throws IllegalArgumentException {
		Object[] values = new Object[this.args.size()];
		int cur = 0;
		List<String> errs = new ArrayList<String>();
		Iterator<Argument> i = this.args.iterator();
		while (i.hasNext()) {
			Argument arg = i.next();
			if (!arg.isProvided(ctx)) {
				// An argument missing under its own names is retried under the positional name
				// param plus its index, so the third argument also matches a value supplied as
				// param2.
				Argument tryArg = new Argument(new String[]{"param" + cur}, null, arg.getType());
				if (tryArg.isProvided(ctx)) {
					arg = tryArg;
				}
			}

			if (!arg.isProvided(ctx)) {
				// Numeric primitives and wrappers get zero, which unboxes into int, long or double
				// without error, while every other type gets null.
				if (arg.getType().equals(Integer.class) || arg.getType().equals(Integer.TYPE)) {
					values[cur++] = 0;
				} else if (arg.getType().equals(Double.class) || arg.getType().equals(Double.TYPE)) {
					values[cur++] = 0D;
				} else if (arg.getType().equals(Long.class) || arg.getType().equals(Long.TYPE)) {
					values[cur++] = 0L;
				} else {
					values[cur++] = null;
				}
				onNoValueGiven(arg);
			} else {
				// An argument that was not given yields its default, converted as a given value is.
				ArgumentValue argVal = ctx.wasProvided(arg) ? ctx.getArgCtx(arg)
						: new ArgumentValue(arg, arg.getPrimaryName(), arg.getValue(ctx), arg.getType());
				Object val = argVal.value;
				if (val == null) {
					// A Boolean argument that was provided with no value, a flag, reads as true.
					if (arg.getType().equals(Boolean.class) || arg.getType().equals(Boolean.TYPE)) {
						val = Boolean.TRUE;
					}
				} else {
					try {
						if (val instanceof String) {
							// Convert the string to the argument type
							if (argVal.type.equals(Long.class) || argVal.type.equals(Long.TYPE)) {
								val = Long.parseLong((String) val);
							} else if (argVal.type.equals(Double.class) || argVal.type.equals(Double.TYPE)) {
								val = Double.parseDouble((String) val);
							} else if (argVal.type.equals(Integer.class) || argVal.type.equals(Integer.TYPE)) {
								val = Integer.parseInt((String) val);
							} else if (argVal.type.equals(URL.class)) {
								val = new URL((String) val);
							} else if (argVal.type.equals(Boolean.class) || argVal.type.equals(Boolean.TYPE)) {
								// Empty means false. Otherwise the first letter, upper-cased,
								// decides, so "yes", "true" and "1" give true and "no" and "0"
								// give false; "on" gives true and "off" false.
								if (("" + val).length() == 0) {
									val = Boolean.FALSE;
								} else {
									char first = ("" + val).toUpperCase().charAt(0);
									val = first == 'T' || first == 'Y' || first == '1' || ("" + val).equalsIgnoreCase("on");
								}
							} else if (argVal.type.isEnum()) {
								@SuppressWarnings("rawtypes")
								Class<? extends Enum> enumType = (Class<? extends Enum>) argVal.type;
								val = Enum.valueOf(enumType, (String) val);
							} else if (!argVal.type.equals(String.class)) {
								String valStr = "" + val;
								// A value containing a < is handed to objectFromString and stays a
								// string if that throws. Any other value becomes an Integer when
								// it parses, so "42" for a Number argument gives 42, and otherwise
								// it stays a string.
								if (valStr.contains("<")) {
									try {
										val = objectFromString(argVal.type, valStr);
									} catch (Throwable t) {
										// Not all classes transform cleanly, but might still get used
									}
								} else {
									try {
										val = Integer.parseInt(valStr);
									} catch (NumberFormatException e) {
										val = valStr;
									}
								}
							}
						}
					} catch (MalformedURLException e) {
						errs.add("Error.  Malformed URL parameter: " + val + " for arg: " + arg.getPrimaryName());
					}
				}
				// Reached for a non-flag argument whose context entry or default is null; the null
				// is still placed in the array.
				if (val == null) {
					log.warn("No value given for argument: " + arg.getPrimaryName());
				}
				values[cur++] = val;
			}
		}
		// The message shows a signature built from every argument's simple type name and primary
		// name, followed by one line per collected error.
		if (!errs.isEmpty()) {
			String msg = "Error calling: " + getName() + "(";
			for (int argIndex = 0; argIndex < args.size(); argIndex++) {
				Argument arg = args.get(argIndex);
				msg += (arg.getType().getSimpleName() + " " + arg.getPrimaryName());
				if (argIndex + 1 < args.size()) {
					msg += ", ";
				}
			}

			msg += ")\n";
			for (String err : errs) {
				msg += (err + "\n");
			}
			throw new IllegalArgumentException(msg);
		}
		return values;
	}

	/**
	 * Called for each argument with neither a named nor a positional value, after its zero or null
	 * placeholder is stored; subclasses can override it.
	 */
	protected void onNoValueGiven(Argument arg) {
		log.warn(
				"No value was given for argument: " + arg.getPrimaryName() + " in " + this.getName() + ", assuming " +
						"null.");
	}

	private Object objectFromString(Class<?> type, Object val) {
		// Parses the string through a ReflectClassTransformer for the target type; it is reached
		// only for values containing a <.
		return new ReflectClassTransformer(type).from((String) val);
	}

	public void requireOneOf(Argument[] arguments) {
		this.requiredSets.add(arguments);
	}

	/**
	 * Matches any alias, not just the primary name.
	 */
	public boolean hasArgument(String argName) {
		return argByName.containsKey(argName);
	}

	public Argument specArg(String name, String description, String defaultValue) {
		return specArg(new String[]{name}, description, defaultValue);
	}
}

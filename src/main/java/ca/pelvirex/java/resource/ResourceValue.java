/*
 * Runtime-visible marker for types and methods carrying one boolean flag, true unless set
 * otherwise.
 */
package ca.pelvirex.java.resource;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Parses resource definition files and provides a programmatic interface for
 * reading and editing them
 *
 */
public class ResourceValue{
	/**
	 * Relative path resolved against the working directory; the same string also serves as a
	 * classpath resource name.
	 */
	public static final String RESOURCE_FILE = "etc/resources.list";
		
	private static final Logger log = LogManager.declareLogger();	
	/**
	 * Gains one entry per type that had no registrations, so loadRegisteredClasses logs its
	 * warning for that type only once.
	 */
	private static List<Class<?>> resourceClassLoadWarned = new ArrayList<Class<?>>();
	
	/**
	 * Used by the parser, which fills the public fields directly.
	 */
	private ResourceValue(){}
	
	public ResourceValue(String key, String value, String[] params){		
		this.key = key;
		this.value = value;
		this.params = params;
	}
	
	public ResourceValue(String key, String value) {
		this(key, value, null);
	}

	/**
	 * Equality looks only at value, so key, params and src are ignored; the parser relies on this
	 * to drop a repeated value for a key even when it comes from another source or has other
	 * params.
	 */
	public boolean equals(Object obj){
		if(!obj.getClass().equals(ResourceValue.class))
			return false;
		ResourceValue there = (ResourceValue)obj;
		if(value == null && there.value == null)
			return true;
		return value != null?value.equals(there.value):false;
	}
	
	/**
	 * Indicates if two entries point to the same resource 
	 * @param val entry
	 * @return True if these two objects have the same value
	 */
	public boolean hasSameValueAs(ResourceValue val){

		if(value == null && val.value == null)
			return true;		
		
		return value.equals(val.value);
	}

	/**
	 * 
	 * @param keys all loaded objects must be listed under all of these keys	 
	 * @return all entries with the given key
	 */
	public static List<ResourceValue> loadRegisteredValues(String ... keys) {		
		// Null means no key has been processed yet, which is kept distinct from an intersection
		// that came out empty.
		List<ResourceValue> values = null;
		for(int i = 0; i < keys.length; i++){
			List<ResourceValue> found = new ArrayList<ResourceValue>();
			loadResourceValues(keys[i], found);
			
			if(values == null)
				values = found;
			else {
				// Keeps the entries of the current key whose value also appeared under every
				// earlier key: if A lists X,Y and B lists Y,Z, the result is [Y], and that entry
				// carries B's key, params and src.
				List<ResourceValue> inBoth = new ArrayList<ResourceValue>();
				for(ResourceValue curr : found) {
					for(ResourceValue already : values) {
						if(curr.hasSameValueAs(already)) {
							inBoth.add(curr);
							break;
						}
					}
				}
				values = inBoth;
				// An empty intersection can't gain members again, so the remaining keys are not
				// read.
				if(values.isEmpty())
					break;
			}
			
		}
				
		// Reached only when no keys were passed; an empty list is returned instead of null.
		if(values == null){
			values = new ArrayList<ResourceValue>();
		}
		
		return values;
	}
	@SuppressWarnings("resource")
	private static void loadResourceValues(String key, List<ResourceValue> values) {
		// The working-directory file is read before any classpath copy. Because duplicate values
		// are dropped, the first entry seen for a value wins, and its params and src come from the
		// earliest source.
		File f = new File(RESOURCE_FILE);
		if(f.exists()){
			log.debug("Loading resources from: " + f.getAbsolutePath());
			InputStream in = null;
			try {
				in = new FileInputStream(f);				
				loadConnections(key, in, f.getAbsolutePath(), values);
			} catch (IOException e) {
				log.warn("Error loading resources from: " + f.getAbsolutePath(), e);
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
			}
		}

		loadResourcesFrom(key, values, "META-INF/" + RESOURCE_FILE);
		loadResourcesFrom(key, values, RESOURCE_FILE);
		// The replace leaves an empty string, so this looks up "META-INF/resources.list".
		loadResourcesFrom(key, values, "META-INF/" + RESOURCE_FILE.replace("etc/resources.list","") + "resources.list");
	}
	
	private static void loadResourcesFrom(String key, List<ResourceValue> values, String resName) {
		try {
			// getResources returns every match across all jars and directories on the classpath,
			// so each copy contributes entries.
			Enumeration<URL> resources = ResourceValue.class.getClassLoader().getResources(resName);
			while(resources.hasMoreElements()){					
				URL curr = resources.nextElement();
				log.debug("Loading resources from: " + curr);
				InputStream in = null;
				try {
					in = curr.openStream();				
					loadConnections(key, in, curr.toString(), values);
				} catch (IOException e) {
					log.warn("Error loading resources from: " + curr, e);
				} finally {
					if(in != null) {
						in.close();
					}	
				}					
			}
		} catch (IOException e1) {
			log.warn("Error loading resources from classpath", e1);
		}		
	}
	
	/**
	 * Example: with key "Plugin", the line "Plugin:com.x.Foo:a,b" becomes value "com.x.Foo",
	 * params ["a","b"] and src "<streamKey>:<line>". Matching requires the key followed by a
	 * colon, so key "Plug" doesn't match "Plugin:" lines.
	 */
	private static void loadConnections(String key, InputStream stream, String streamKey, List<ResourceValue> values) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		int lineNum = 0;
		String read = in.readLine();
		while(read != null){
			// Counted before trimming and filtering, so src carries the 1-based line number as it
			// appears in the source, blank and comment lines included.
			lineNum++;
			read = read.trim();
			if(read.length() > 0 && read.startsWith(key + ":")){
				String val = read.substring(key.length() + 1);
				ResourceValue value = new ResourceValue();
				value.key = key;
				// The split happens at the first colon after the key; any later colons stay inside
				// the params text.
				if(val.contains(":")) {
					int pos = val.indexOf(":");
					value.params = val.substring(pos + 1).split(",");
					value.value = val.substring(0, pos);
				} else {
					value.value = val;
				}					
				
				value.src = streamKey + ":" + lineNum;
				// contains uses equals, which compares value only.
				if(!values.contains(value))
					values.add(value);
			}
			read = in.readLine();
		}	
	}	
	
	/**
	 * Adds the resource to the config for the given key
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void add(String key, String value) throws IOException {
		add(key, value, null);
	}
	
	/**
	 * Adds the resource and parameter to config for the given key
	 * @param key
	 * @param value
	 * @param params
	 * @throws IOException
	 */
	public static void add(String key, String value, String[] params) throws IOException {
		List<ResourceValue> vals = new ArrayList<ResourceValue>();
		vals.add(new ResourceValue(key, value, params));
		add(vals);
	}
	
	
	/**
	 * Adds all of the given parameters to the config
	 * @param vals
	 * @throws IOException
	 */
	public static void add(List<ResourceValue> vals) throws IOException {
		// Existing lines are read, trimmed and stripped of "#" comments only so that an exact
		// duplicate line is not written again.
		File f = new File(RESOURCE_FILE);
		boolean existed = f.exists();
		List<String> lines = new ArrayList<String>();
		if(existed){
			BufferedReader in = new BufferedReader(new FileReader(f));
			
			String read = in.readLine();
			while(read != null){
				read = read.trim();
				if(!read.startsWith("#"))
				lines.add(read);
				read = in.readLine();
			}
		}
		
		// Creates the "etc" directory when it is missing; without it the FileWriter below would
		// fail.
		f.getAbsoluteFile().getParentFile().mkdirs();
		// Append mode keeps existing content; the header lines are written only when the file is
		// new.
		PrintWriter out = new PrintWriter(new FileWriter(f, true));
		if(!existed){
			out.println("# PelviRex Auto-Discovery Resource Listing <maintainer@resources.example>");
			out.println("# Auto-generated by: " + ResourceValue.class.getName() + ".  Edit only if you know what you're doing.");
		}
		
		for(ResourceValue val : vals){				
			
			String paramsStr = "";
			if(val.params != null && val.params.length > 0){
				for(int i = 0; i < val.params.length; i++){
					String p = val.params[i];
					paramsStr += p;
					if(i + 1 < val.params.length)paramsStr += ",";
				}							
			}
			
			// Mirrors the parser's format: key "K", value "V", params {"a","b"} gives "K:V:a,b",
			// and null or empty params give "K:V". The duplicate check compares exact text, so the
			// same value with different params is written as a new line.
			String line = val.key + ":" + val.value + (paramsStr.length() > 0?":" + paramsStr:"");
			if(!lines.contains(line))
				out.println(line);
			out.flush();
		}
		out.close();
	}
	
	/**
	 * Throws ParseException only when there are no params at all; an index past the end raises
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getParam(int i) throws ParseException {
		if(params == null || params.length == 0){
			throw new ParseException("Invalid line in: " + src + ".  Expected more than one param", 0);						
		}
		
		return params[i];
	}
	
	/**
	 * Every loading failure is wrapped in IOException; the not-found message includes key and src
	 * so the bad registry line can be located.
	 */
	public Class<?> getValueAsClass() throws IOException {
		try {
			if(value.equals("ca.pelvirex.web.path.page.ScriptXMLPlugin")) {
				log.debug("break2");
			}
			// Class.forName initializes the class, so its static initializers run here.
			return Class.forName(value);
		} catch (NoClassDefFoundError e) {
			throw new IOException("Unable to load class: " + value, e);
		} catch (ClassNotFoundException e) {
			throw new IOException("Class not found: " + value + " for entry: " + key + " in " + src);
		} catch (Throwable t) {
			throw new IOException("Error loading: " + value, t);
		}
	}
	
	/**
	 * Clears the configuration
	 */
	public static void clear() {
		// If the backup throws, the exception is printed and the delete is skipped, so the
		// original file stays in place.
		File f = new File(RESOURCE_FILE);
		try {
			if(f.exists()){
				backup(f);
			}
			f.delete();
		} catch (IOException e) {			
			e.printStackTrace();
		}		
	}

	private static void backup(File f) throws IOException {		
		// The backup sits beside the file as "resources.list~" and is overwritten on each clear.
		File backup = new File(f.getParentFile(), f.getName() + "~");
		FileInputStream in = new FileInputStream(f);
		FileOutputStream out = new FileOutputStream(backup);
		try {
			byte[] buff = new byte[512];
			int read = in.read(buff);
			// read returns -1 at end of stream, so the loop copies 512-byte chunks until the input
			// is exhausted.
			while(read > 0) {
				out.write(buff, 0, read);
				read = in.read(buff);
			}
		} finally {
			out.flush();
			in.close();
			out.close();
		}		
	}

	/**
	 * 
	 * @param string key to all classes to construct
	 * @return List of constructed objects
	 */
	@SuppressWarnings("resource")
	public static List<Object> instantiateValues(String string) {		
		// Each entry is handled separately: a failure is printed to stderr and skipped, and
		// abstract or interface entries give null and are left out.
		List<Object> result = new ArrayList<Object>();
		List<ResourceValue> vals = loadRegisteredValues(string);
		for(ResourceValue val : vals) {
			try {
				Object obj = val.getValueAsInstance();
				if(obj != null)
					result.add(obj);
			} catch (Exception e) {				
				System.err.println("Error constructing class from key " + string + ":" + val.value);
				e.printStackTrace(System.err);
			}
		}		
		return result;
	}
	private Object getValueAsInstance() throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, IOException {		
		return this.getValueAsInstance(null, null);
	}
	
	/**
	 * A null parameter-class array selects the no-argument constructor; setAccessible lets
	 * non-public constructors be used too.
	 */
	private Object getValueAsInstance(Class<?>[] constructorParamClasses,Object[] constructorParamValues) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, IOException {
		Class<?> toConst = getValueAsClass();
		final Object obj;		
		if(Modifier.isAbstract(toConst.getModifiers())){
			obj = null;
			log.debug("Not instantiating registered abstract class: " + toConst.getName());
		} else if(Modifier.isInterface(toConst.getModifiers())) {
			obj = null;
			log.debug("Not instantiating registered interface class: " + toConst.getName());
		} else {
			Constructor<?> constructor = toConst.getDeclaredConstructor(constructorParamClasses);
			constructor.setAccessible(true);
			obj = constructor.newInstance(constructorParamValues);
		}
		return obj;
	}
	/**
	 * Finds all entries registered for the given type
	 * @param registeredInterface Type whose key (simple name or {@link Register} value) is looked up
	 * @return All entries listed under the type's key
	 */
	public static <D> List<ResourceValue> loadRegisteredValues(Class<D> registeredInterface) {		
		// Example: an interface com.x.Plugin uses key "Plugin", while @Register("web-plugin") on
		// it would use "web-plugin"; an empty Register value keeps the simple name.
		String key = registeredInterface.getSimpleName();
		
		if(registeredInterface.isAnnotationPresent(Register.class)) {
			Register ann = registeredInterface.getAnnotation(Register.class);
			if(ann.value() != null && ann.value().length() > 0)
				key = ann.value();
		}				
		
		return loadRegisteredValues(key);
	}
	/**
	 * Finds all resources of the given type and instantiates them (uses default constructor)
	 * @param registeredInterface Superclass of constructed objects
	 * @return All objects extending given class given using default constructor 
	 */
	public static <D> List<D> instantiateValues(Class<D> registeredInterface) {
		// Instances follow the Position order of loadRegisteredClasses; a class whose construction
		// throws is logged and skipped.
		List<Class<D>> classes = loadRegisteredClasses(registeredInterface);
		List<Object> instances = new ArrayList<Object>();
		for(Class<?> toConst : classes) {
			try {
				final Object obj;		
				if(Modifier.isAbstract(toConst.getModifiers())){
					obj = null;
					log.debug("Not instantiating registered abstract class: " + toConst.getName());
				} else if(Modifier.isInterface(toConst.getModifiers())) {
					obj = null;
					log.debug("Not instantiating registered interface class: " + toConst.getName());
				} else {
					Constructor<?> constructor = toConst.getDeclaredConstructor();
					constructor.setAccessible(true);
					obj = constructor.newInstance();
				}
				if(obj != null)
					instances.add(obj);
			} catch (Exception e) {				
				log.warn("Error creating instance of class: " + toConst.getName(), e);
			}
		}		
		return (List<D>)instances;
	}

	/**
	 * Tells if any classes are registered for the given class
	 * @param regClass Class to check for extensions/implementors
	 * @return True if classes are registered extending or implementing the given class
	 */
	public static boolean hasRegisteredClasses(Class<?> regClass) {
		List<ResourceValue> vals = loadRegisteredValues(regClass);		
		return vals != null && !vals.isEmpty();
	}
	/**
	 * @param regClass Class to check for extensions/implementors
	 * @return Classes registered extending or implementing the given class, sorted by {@link Position} descending
	 */	
	public static <D> List<Class<D>> loadRegisteredClasses(Class<D> regClass) {
		// Returns an empty list, not null, when nothing is registered.
		List<ResourceValue> vals = loadRegisteredValues(regClass);
		if(vals == null || vals.isEmpty()){
			if(!resourceClassLoadWarned.contains(regClass)){
				log.warn("No classes implementing or extending " + regClass.getName() + " were found.  Ensure jars containing appropriate classes are on the classpath.");
				resourceClassLoadWarned .add(regClass);
			}		
			return new ArrayList<Class<D>>();
		}
		
		List<Class<D>> classes = new ArrayList<Class<D>>();
		
		Map<Integer, List<Class<D>>> orderedClassesByPos = new TreeMap<Integer, List<Class<D>>>();
		for(ResourceValue val : vals) {
			try {
				// Classes without a Position annotation sort as 50.
				int pos = 50;
				Class<D> aClass = (Class<D>)val.getValueAsClass();
				if(aClass.isAnnotationPresent(Position.class)) {
					pos = aClass.getAnnotation(Position.class).value();
				}
				List<Class<D>> classesAtPos = orderedClassesByPos.get(pos);
				if(classesAtPos == null) {
					classesAtPos = new ArrayList<Class<D>>();
					orderedClassesByPos.put(pos, classesAtPos);				
				}
				classesAtPos.add(aClass);
			} catch (Throwable e) {				
				log.warn("Ignored error getting class from: " + val.value, e);
			}
		}
		// TreeMap iterates keys in ascending order, so walking its values backwards gives
		// descending positions. Example: A at 10, B unannotated (50), C at 90 gives C, B, A.
		// Classes sharing a position keep their registry order.
		List<List<Class<D>>> invOVals = new ArrayList<List<Class<D>>>(orderedClassesByPos.values());
		for(int i = invOVals.size() - 1; i >= 0; i--) {
			classes.addAll(invOVals.get(i));
		}		
		return classes; 
	}

	/**
	 * @param ofClass Class to check for extensions/implementors
	 * @return instances of all registered classes implementing or extending given class
	 */	
	public static <D> List<D> loadRegisteredInstances(Class<D> ofClass) {
		List<D> results = new ArrayList<D>();
		// Construction goes through ReflectionCache; only InstantiationException is caught per
		// class, and any other exception ends the whole call.
		for(Class<? extends D> curr : loadRegisteredClasses(ofClass)){
			try {
				results.add(ReflectionCache.getCache(curr).construct());
			} catch (InstantiationException e) {
				log.warn("Error instantiating a " + curr.getName(), e);
			}
		}		
		return results;
	}

	/**
	 * Example output: "key: K value: V src: file:3 params: [a,b]"; the params part appears only
	 * when params is non-empty.
	 */
	public String toString() {
		String p = "";
		if(this.params != null && this.params.length > 0){
			p += " params: [";			
			for(int i = 0; i < this.params.length; i++){
				if(i > 0)
					p += ",";
				p += params[i];
			}
			p += "]";
		}
		String msg = "key: " + this.key + " ";
		msg += "value: " + this.value + " ";
		msg += "src: " + this.src;
		msg += p;
		return msg;
	}
	    
	/**
	 * Public and mutable; the parser and the add methods read and write these fields directly.
	 */
	public String[] params;
	public String value;
	public String src;
	public String key;
}

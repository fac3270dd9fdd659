/*
 * Class loader that lets the parent load each class first, and when that exact Class object has
 * transformers registered, rereads its bytecode as a resource, passes it through each transformer
 * in registration order and defines the result itself. Results are cached by name, so transformers
 * must be added before the class is first requested, and later additions do not affect a cached
 * class. Classes without transformers are returned straight from the parent and are not cached.
 */
package test.ca.pelvirex.java.javassist;

import ca.pelvirex.java.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentingClassloader extends ClassLoader {
	private Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();
	/**
	 * Keyed by the exact Class object, so containsKey does not match subclasses or implementors of
	 * a key.
	 */
	private Map<Class<?>, List<ClassFileTransformer>> transformersByClass = new HashMap<Class<?>, List<ClassFileTransformer>>();
	
	public InstrumentingClassloader(ClassLoader wrapped) {
		super(wrapped);
	}
	
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		if( classCache.containsKey(name) )
			return classCache.get(name);
		Class<?> clazz = super.loadClass(name);
		
		if( transformersByClass.containsKey(clazz) ) {
			clazz = doLoadClass(name, transformersByClass.get(clazz));
			classCache.put(name, clazz);
		}
		
		return clazz;
	}
	
	public void addTransformerByClass(Class<?> isOrImplements, ClassFileTransformer
			transformer) {
		List<ClassFileTransformer> transformers = transformersByClass.get(isOrImplements);
		if( transformers == null ) {
			transformers = new ArrayList<ClassFileTransformer>();
			transformersByClass.put(isOrImplements, transformers);
		}
		transformers.add(transformer);
	}
	
	protected boolean shouldInstrument(Class<?> curr) {
		return transformersByClass.containsKey(curr);
	}
	
	private Class<?> doLoadClass(String name, List<ClassFileTransformer> transformers)
		throws ClassNotFoundException {
		// For example "a.b.Foo" becomes "a/b/Foo.class", the resource path of its bytecode.
		String internalName = name.replace(".", "/") + ".class";
		InputStream is = this.getResourceAsStream(internalName);
		if (is == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			byte[] bytes = IOUtil.copyToBytes(is);
			String slashName = (name.replace(".", "/"));
			for( ClassFileTransformer cft : transformers ) {
				try {
					// Each transformer receives the previous one's output; classBeingRedefined and
					// protectionDomain are passed as null.
					bytes = cft.transform(this, slashName, null, null, bytes); 
				} catch (IllegalClassFormatException e) {
					throw new RuntimeException("Error transforming: "+name+" with: "+cft.getClass().getName(), e);
				}
			}
			// The transformed class is defined by this loader, so it is a different Class from the
			// parent's copy.
			Class<?> cls = defineClass(name, bytes, 0, bytes.length);
			// Define the package if it is not yet known
			if (cls.getPackage() == null) {
				int packageSeparator = name.lastIndexOf('.');
				if (packageSeparator != -1) {
					String packageName = name.substring(0, packageSeparator);
					definePackage(packageName, null, null, null, null, null,
							null, null);
				}
			} 
			classCache.put(name, cls);
			return cls;
		} catch (IOException ex) {
			throw new ClassNotFoundException(
					"Cannot load resource for class [" + name + "]", ex);
		}
	}
}

/*
 * Compiles generated ClassSource code with an external javac process and loads the result through
 * a URL class loader rooted at the compiled-classes directory. loadClass(ClassSource) writes the
 * source under the source root, runs javac with output into the classes root, then loads the class
 * by its full name. The classPath list only feeds javac's -cp option; addToClasspath also
 * registers the file as a loader URL, while setClasspath and discoverClassPath only replace the
 * list.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;
import ca.pelvirex.java.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DynamicClassLoader extends URLClassLoader {

	private static final Logger log = Logger.getLogger(DynamicClassLoader.class);

	private File dynClassesRoot;
	private File dynSourceRoot;
	private List<String> classPath;

	private DynamicClassLoader(URL classesURL, File dynClassesRoot, File dynSourceRoot, ClassLoader parent) throws MalformedURLException {
		super(new URL[] {classesURL}, parent);
		this.dynClassesRoot = dynClassesRoot;
		this.dynSourceRoot  = dynSourceRoot;
	}

	public static DynamicClassLoader createInstance() {
		return createInstance(new File("build/dynamic"), new File("src/dynamic"));
	}

	public static DynamicClassLoader createInstance(File dynClassesRoot, File dynSourceRoot) {
		return createInstance(dynClassesRoot, dynSourceRoot, DynamicClassLoader.class.getClassLoader());
	}

	public void setClasspath(List<String> cp) {
		this.classPath = cp;
	}

	/**
	 * Missing paths are skipped with a warning; existing ones are stored as absolute paths for
	 * javac and also added as a URL so this loader can read from them.
	 */
	public void addToClasspath(String fileName) {
		File curr = new File(fileName);
		if (!curr.exists()) {
			log.warn("Passed classpath item that doesn't exist: " + fileName + ". Ignoring.");
			return;
		}
		if (classPath == null) {
			classPath = new ArrayList<String>();
		}
		classPath.add(curr.getAbsolutePath());
		try {
			addURL(curr.toURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The directories are created first because the classes root becomes the loader's only initial
	 * URL and javac's -d target; the parent defaults to this class's own loader.
	 */
	public static DynamicClassLoader createInstance(File dynClassesRoot, File dynSourceRoot, ClassLoader classLoader) {

		if (!dynClassesRoot.exists()) {
			dynClassesRoot.mkdirs();
		}

		if (!dynSourceRoot.exists()) {
			dynSourceRoot.mkdirs();
		}

		try {
			return new DynamicClassLoader(dynClassesRoot.toURL(), dynClassesRoot, dynSourceRoot, classLoader);
		} catch (MalformedURLException ex) {
			throw new NotBloodyLikelyException(ex);
		}
	}

	/**
	 * Compiling comes first so the name is resolved after the fresh class file is in the classes
	 * root; a class not found is rethrown after the JVM class path is logged.
	 */
	public Class<?> loadClass(ClassSource source) throws ClassNotFoundException, IOException {
		try {
			compile(source);
		} catch (InterruptedException ex) {
		}
		try {
			return loadClass(source.getAbsoluteClassName());
		} catch (ClassNotFoundException e) {
			log.warn("Classpath: " + System.getProperty("java.class.path"));
			throw e;
		}
	}

	protected void compile(ClassSource source) throws InterruptedException, IOException {
		source.write(dynSourceRoot);

		// The source location mirrors the package: package a.b with name C gives
		// dynSourceRoot/a/b/C.java.
		File srcDir = dynSourceRoot;
		if (source.getPackageName() != null) {
			srcDir = new File(dynSourceRoot, source.getPackageName().replace(".", System.getProperty("file.separator")));
		}

		File srcFile = new File(srcDir, source.getName() + ".java");

		List<String> cmd = new ArrayList<String>();
		cmd.add("javac");
		cmd.add("-nowarn");
		cmd.add("-d");
		cmd.add(dynClassesRoot.getAbsolutePath());

		// -sourcepath lets javac find other sources under the same root that this class refers to.
		cmd.add("-sourcepath");
		cmd.add(dynSourceRoot.getAbsolutePath());

		// Left out when no entries were set, since getClasspath then returns null.
		String cp = getClasspath();
		if (cp != null) {
			cmd.add("-cp");
			cmd.add(cp);
		}

		// Use this to remind us about bad casts and stuff
		cmd.add("-Xlint:unchecked");

		cmd.add(srcFile.getAbsolutePath());

		SimpleRunner proc = new SimpleRunner(cmd);
		int result = proc.run();

		// A failed compile (javac exits non-zero) removes any old class file, so the following load
		// cannot pick up a stale compiled version.
		if (result != 0) {
			log.warn("Process returned error code:" + result);
			File classDir = dynClassesRoot;
			if (source.getPackageName() != null) {
				classDir = new File(classDir, source.getPackageName().replace(".", System.getProperty("file.separator")));
			}

			File classFile = new File(classDir, source.getName() + ".class");
			if (classFile.exists()) {
				classFile.delete();
				log.info("Cleaned class file: " + classFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Joins entries with the platform path separator, e.g. [a.jar, b.jar] gives a.jar;b.jar on
	 * Windows and a.jar:b.jar elsewhere; a null or empty list yields null, not an empty string.
	 */
	public String getClasspath() {
		String cp = null;

		if (classPath != null && !classPath.isEmpty()) {
			cp = "";
			String sep;
			if (Util.isWindows()) {
				sep = ";";
			} else {
				sep = ":";
			}
			Iterator<String> i = classPath.iterator();
			while (i.hasNext()) {
				cp += i.next();
				if (i.hasNext()) {
					cp += sep;
				}
			}
		}
		return cp;
	}

	/**
	 * Replaces any earlier list with the JVM's own java.class.path entries, split on the same
	 * separator getClasspath joins with; none are added as loader URLs.
	 */
	public void discoverClassPath() {
		File root = new File(".");
		classPath = new ArrayList<String>();

		String sep;
		if (Util.isWindows()) {
			sep = ";";
		} else {
			sep = ":";
		}
		String[] parts = System.getProperty("java.class.path").split(sep);
		for (int i = 0 ; i < parts.length; i++) {
			classPath.add(parts[i]);
		}

		if (classPath.isEmpty()) {
			log.warn("Found no jars to add to classpath!  pwd:" + root.getAbsolutePath());
		} else {
			log.debug("Discovered classpath: " + getClasspath());
		}
	}

	/**
	 * Appends the absolute path of each entry in root whose upper-cased name ends with JAR.
	 */
	private static void addJarsIn(File root, List<String> classPath) {
		File[] files = root.listFiles();
		for (int i = 0 ; i < files.length; i++) {
			File curr = files[i];
			if (curr.getName().toUpperCase().endsWith("JAR")) {
				classPath.add(curr.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns the existing files behind this loader's URLs.
	 */
	public List<File> getFiles() {
		List<File> result = new ArrayList<File>();

		// Covers the classes root plus the URLs added through addToClasspath.
		URL[] urls = getURLs();
		for (int i = 0 ; i < urls.length; i++) {
			URL curr = urls[i];
			File currF = new File(curr.getFile());
			if (currF.exists()) {
				result.add(currF);
			}
		}

		return result;
	}
}

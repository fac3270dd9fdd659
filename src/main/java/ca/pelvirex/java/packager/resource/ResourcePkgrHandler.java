/*
 * Records extra resource files while a package is built and reads those records back from the
 * classpath later. At build time onBuildPackage hands the --file-add values to scanForFiles and
 * scanFiles, which write "path:length:modified" lines to META-INF/etc/resource_files.list and copy
 * each file into the WEB-INF directory. At read time getLinesIn parses such lines, and
 * ResourceLine.toEntry turns each into a ResourceEntry that points either into the jar or at a
 * loose copy found on disk near it. getAllContents gathers one list per classpath copy of the list
 * file. onRestorePackage, and getAllContents when given a listener, register jars with FileMonitor
 * so that a changed jar can be re-read and its newer files extracted.
 */
package ca.pelvirex.java.packager.resource;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.collection.ExpiringHashMap;
import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * specifyArguments must run before onBuildPackage, since that is where addArg and excludeArg are
 * assigned.
 */
@Description("Adds and extracts extra files in jar")
public class ResourcePkgrHandler extends PackagerHandlerImpl {
	
	/**
	 * One parsed line of the list file, with a path relative to WEB-INF.
	 */
	public static class ResourceLine {
		public static final long MODIFIED_UNKNOWN = -1;
		public String path; // Path under WEB-INF/
		public long length; // -1 when unknown
		public long modified; // -1 when unknown
		/**
		 * Static, so it is shared by every line and keyed by the jar URL prefix. It also stores
		 * null when no override directory was found, so a failed search is not repeated while the
		 * entry stays in the map.
		 */
		private static final Map<String, File> overrideBaseByPrefix = new ExpiringHashMap<String, File>(1000*5);


		public ResourceLine(String path, long length, long modified) {
			this.path = path;
			this.length = length;
			this.modified = modified;
		}


		/**
		 * For listFrom "jar:file:/app/lib/core.jar!/META-INF/etc/resource_files.list" and path
		 * "img/a.png", the prefix becomes "jar:file:/app/lib/core.jar" and the URL becomes
		 * "jar:file:/app/lib/core.jar!/WEB-INF/img/a.png". With a null listFrom the URL starts
		 * with "!/", so it is malformed, a warning is logged and loc stays null.
		 */
		public ResourceEntry toEntry(URL listFrom) {
			String prefix = ((listFrom!=null)?listFrom.toString():"");
			if (prefix.contains(".jar!")) {
				int pos = prefix.indexOf(".jar!");
				prefix = prefix.substring(0,pos+4);
			}
			String urlStr = prefix+"!/WEB-INF/"+path;
			URL loc = listFrom;
			try {
				loc = new URL(urlStr);
			} catch (MalformedURLException e) {
				log.warn("Unexpected error.  Malformed: "+urlStr, e);
			}
			File overrideFile = resolveOverrideFile(prefix, listFrom, urlStr);

			// A loose file on disk wins over the jar copy, and then the recorded length and time
			// are not used.
			if (overrideFile != null && overrideFile.exists()) {
				return new ResourceEntry(path, overrideFile);
			} else {
				return new ResourceEntry(path, length, modified, loc);
			}			
		}

		/**
		 * Makes two guesses for a directory holding loose copies of the jar's resources: first the
		 * jar's own directory, then a project folder beside the working directory.
		 */
		private File resolveOverrideFile(String prefix, URL listFrom, String urlStr) {
			File overrideFile = null;
			File overrideBase = null;

			// Resolve the possible override file.
			if (overrideBaseByPrefix.containsKey(prefix)) {
				overrideBase = overrideBaseByPrefix.get(prefix);
				if (overrideBase != null) {
					File tryFile = new File(overrideBase, this.path);
					if (tryFile.exists()) {
						overrideFile = tryFile;
					}
				}
			} else {

				int pos = urlStr.indexOf("file:/");
				if (pos > -1) {
					// Taking the text from pos+5 keeps the leading slash. For the example above
					// this gives "/app/lib/core.jar!/WEB-INF/img/a.png", which is then cut at "!/"
					// to "/app/lib/core.jar".
					String alt = urlStr.substring(pos+5);
					pos = alt.indexOf("!/");
					if (pos > -1) {
						alt = alt.substring(0,pos);
						File jarFile = new File(alt);
						if (jarFile.exists()) {
							try {
								File tryBase = jarFile.getCanonicalFile().getParentFile();
								File tryFile = new File(tryBase, this.path);
								if (tryFile.exists()) {
									overrideFile = tryFile;
									overrideBase = tryBase;
								}
							} catch (IOException e) {
								// oh well
							}
							if (overrideFile == null) {
								// Try based on the assumption the jar is in output and based on project name we can find src dir next to us.
								try {
									File pwd = new File(".").getCanonicalFile();
									// For "core.jar" this tries ../core, then ../pelvirex-core,
									// relative to the working directory's parent.
									String jarPrefix = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
									File tryBase = new File(pwd.getParentFile(), jarPrefix);
									if (!tryBase.exists()) {
										tryBase = new File(pwd.getParentFile(), "pelvirex-"+jarPrefix);
									}
									if (tryBase.exists()) {
										File tryFile = new File(tryBase, this.path);
										if (tryFile.exists()) {
											overrideBase = tryBase;
											overrideFile = tryFile;
										}
									}
								} catch (IOException e) {
									// oh well
								}
							}
						}
					}
				}
				// The base is cached per prefix after testing only the current path. Later lines
				// with the same prefix are checked only against that cached base, so the outcome
				// depends on which path was resolved first.
				overrideBaseByPrefix.put(prefix, overrideBase);
			}
			return overrideFile;
		}

	}

	/**
	 * orderedURLs keeps the order of insertion, which the HashMap does not. Putting the same URL
	 * twice lists it twice, while the map keeps only the later contents.
	 */
	public static class ResourceContents {
		public List<URL> orderedURLs = new ArrayList<URL>();
		public Map<URL, List<ResourceEntry>> contentsByURL = new HashMap<URL, List<ResourceEntry>>();
		public void put(URL jarURL, List<ResourceEntry> contents) {
			orderedURLs.add(jarURL);
			contentsByURL.put(jarURL, contents);
		}
	}

	/**
	 * Any event that is not a FileChangeEvent is ignored. An import failure is logged rather than
	 * passed back to the notifier.
	 */
	public static class ModificationListener implements Listener {
		@Override
		public boolean onEvent(Object notifier, Event event) {
			if (event instanceof FileMonitor.FileChangeEvent) {
				FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent)event;
				try {
					importJarList(evt.changed, "META-INF/"+RESOURCE_FILES_LIST);
				} catch (IOException e) {
					log.warn("Error importing html from jars", e);
				}
			}
			return true;
		}

	}

	/**
	 * Relative to META-INF, so the classpath resource name is "META-INF/etc/resource_files.list".
	 */
	static final String RESOURCE_FILES_LIST = "etc/resource_files.list";

	private static final Logger log = Logger.getLogger(ResourcePkgrHandler.class);

	protected FileArgument addArg;
	protected FileArgument excludeArg;

	public ResourcePkgrHandler(Packager pkgr) {
		super(pkgr);
	}

	@Override
	public void specifyArguments(ArgumentSpecification spec) {
		addArg = (FileArgument) spec.specArg(new String[]{"--file-add"}, "Add a resource or directory containing resources", File.class);
		addArg.setIsOptional();
		addArg.setMustExist();
		excludeArg = (FileArgument) spec.specArg(new String[]{"--file-exclude"}, "Exclude a resource file or directory", File.class);
		excludeArg.setIsOptional();
	}

	/**
	 * Without --file-add nothing is written, not even an empty list file. Excludes default to an
	 * empty list.
	 */
	@Override
	public void onBuildPackage(ArgumentContext ctx) throws Throwable {
		if (addArg.isProvided(ctx)) {
			String[] vals = addArg.getValueAsStrings(ctx);
			File[] files = new File[vals.length];
			int i=0;
			for (String curr : vals) {
				files[i++] = new File(curr);
			}
			List<File> excludes = new ArrayList<File>();
			if (excludeArg.isProvided(ctx)) {
				excludes = excludeArg.getFileValues(ctx);
			}
			scanForFiles(new File(pkgr.getMetaInfDirectory(), RESOURCE_FILES_LIST), files, excludes);
		}
	}

	/**
	 * FileWriter truncates any existing list, so each build rewrites it in full. IOExceptions are
	 * printed and not rethrown, so the build goes on.
	 */
	private void scanForFiles(File outFile, File[] bases, List<File> excludes) {
		outFile.getParentFile().mkdirs();
		try {

			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
			for (File base : bases) {
				if (!base.exists()) {
					log.warn("Not including missing file: "+base.getAbsolutePath());
				} else {

					// File.contains relies on File.equals, which compares path strings as given,
					// so an exclude written differently from the add path will not match.
					if (excludes.contains(base)) {
						log.info("Skipping excluded: "+base.getAbsolutePath());
					} else if (base.isDirectory()) {
						out.println("# Scan of: "+base.getAbsolutePath());
						out.println("# "+new Date());

						// The working directory is passed as the root, so listed names are
						// relative to it rather than to the scanned directory.
						scanFiles(new File(".").getCanonicalFile(), base, out, excludes);


					} else {
						// The name is the absolute path with the working directory's canonical
						// path and one separator removed. For example, with the working directory
						// at /w, the file /w/res/a.txt becomes "res/a.txt", so the file is
						// expected to lie under the working directory.
						String relName = base.getAbsolutePath().substring(new File(".").getCanonicalPath().length()+1);
						out.println(relName + ":"+base.length()+":"+base.lastModified());
						Packager.copyTo(relName, pkgr.getWebInfDirectory());
						System.out.println("Added: "+relName);
					}
				}
			}

			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the files of a directory before recursing into its subdirectories. TreeMaps sort both
	 * by absolute path, so the output order is stable from build to build. listFiles returns null
	 * for a non-directory or on an I/O error, and then nothing is written.
	 */
	private void scanFiles(File base, File currDir, PrintWriter out, List<File> excludes) throws FileNotFoundException, IOException {

		if (excludes.contains(currDir)) {
			log.info("Excluded dir: "+currDir.getAbsolutePath());
		} else {
			File[] files = currDir.listFiles();
			if (files == null) {
			} else {
				if (new File(base, ".resignore").exists()) {
					// skip
				} else {

					Map<String,File> dirs = new TreeMap<String, File>();
					Map<String,File> sortedFiles = new TreeMap<String, File>();

					for (int i=0;i<files.length;i++) {
						File curr = files[i];

						if (excludes.contains(curr)) {
							log.info("Skipping excluded: "+curr.getAbsolutePath());
						} else {
							if (curr.isDirectory()) {
								if (curr.getName().equals("CVS")) {
									continue;
								}
								dirs.put(curr.getAbsolutePath(), curr);
							} else {
								// Only files are filtered by a leading dot or trailing "~";
								// dot-named directories are still scanned, while "CVS" directories
								// are dropped.
								if (curr.getName().startsWith(".") || curr.getName().endsWith("~")) {
									continue;
								}
								sortedFiles.put(curr.getAbsolutePath(), curr);
							}
						}
					}

					// With base /w and file /w/res/a.txt, chop is 2 and substring(3) gives
					// "res/a.txt"; lastModified is in milliseconds.
					int chop = base.getAbsolutePath().length();
					for (File file : sortedFiles.values()) {
						String relName = file.getAbsolutePath().substring(chop+1);
						String str = relName + ":"+file.length()+":"+file.lastModified();
						out.println(str);
						Packager.copyTo(relName, pkgr.getWebInfDirectory());
						System.out.println("Added: "+str);
					}

					for (File dir : dirs.values()) {
						scanFiles(base, dir, out, excludes);
					}

				}
			}

		}

	}

	/**
	 * Nothing is extracted here. Each list found inside a jar only gets a FileMonitor, and
	 * extraction happens later through ModificationListener. URLs that are not "jar:file:" or lack
	 * ".jar!" are only printed.
	 */
	@Override
	public void onRestorePackage() throws Throwable {
		String listName = "META-INF/"+RESOURCE_FILES_LIST;
		ClassLoader loader = getClass().getClassLoader();
		Enumeration<URL> htmlListURLs = loader.getResources(listName);

		List<String> extracted = new ArrayList<String>();

		while (htmlListURLs.hasMoreElements()) {
			URL htmlListURL = htmlListURLs.nextElement();

			System.out.println("Reading file list from: "+htmlListURL);


			// Add file watch if it's in a jar.
			String urlStr = htmlListURL.toString();
			String fileName = null;
			if (urlStr.startsWith("jar:file:")) {
				int pos = urlStr.indexOf(".jar!");
				if (pos > -1) {
					// "jar:file:/app/lib/core.jar!/META-INF/..." yields "/app/lib/core.jar", with
					// pos+4 keeping ".jar".
					fileName = urlStr.substring("jar:file:".length(), pos+4);
					log.debug("Will watch: "+fileName+" for changes.");
					FileMonitor.createFor(new ModificationListener(), new File(fileName));
				}
			}



		}

		if (!extracted.isEmpty()) {
			System.out.println("Extracted new web content from jars:\n");
			for (String curr : extracted) {
				System.out.println("  "+curr);
			}
		}
	}

	/**
	 * A JarInputStream can only be read forward, so the first pass walks the entries up to the
	 * list file and parses it from the same stream. A file is chosen when its copy relative to the
	 * working directory is missing or older than the entry's time.
	 */
	@Deprecated
	private static void importJarList(File jar, String listFile) throws IOException {
		log.debug("Change in jar: "+jar.getAbsolutePath());
		JarInputStream jin = new JarInputStream(new FileInputStream(jar));

		boolean found = false;
		ZipEntry currEnt = jin.getNextEntry();
		while (!found && currEnt != null) {
			found = currEnt.getName().equals(listFile);
			if (!found) {
				currEnt = jin.getNextEntry();
			}
		}

		List<String> toExtract = new ArrayList<String>();
		if (found) {
			URL jarURL = jar.toURL();
			List<ResourceEntry> contents = getContents(new BufferedReader(new InputStreamReader(jin)), jarURL);
			for (ResourceEntry curr : contents) {
				String name = curr.getPath();
				File dest = new File(name);
				if (!dest.exists()) {
					log.debug(name+" was added.");
					toExtract.add(name);
				} else {
					if (dest.lastModified() < curr.lastModified()) {
						toExtract.add(name);
						log.debug(name+" is newer.");
					}
				}
			}

			if (!toExtract.isEmpty()) {
				log.info("Changes detected in: "+jar.getAbsolutePath()+".  Extracting...");

				// The first stream has already been read past the list entry, so a fresh stream is
				// needed to reach the WEB-INF entries from the start.
				jin.close();
				jin = new JarInputStream(new FileInputStream(jar));

				currEnt = jin.getNextEntry();
				while (currEnt != null) {
					if (currEnt.getName().startsWith("WEB-INF/")) {
						String currName = currEnt.getName().substring("WEB-INF/".length());
						if (toExtract.contains(currName)) {
							File toFile = new File(currName);
							toFile.getAbsoluteFile().getParentFile().mkdirs();
							// An existing local file is backed up before being overwritten, and a
							// failed copy is printed so the remaining entries are still processed.
							if (toFile.exists()) {
								IOUtil.backupFile(toFile);
							}
							log.info("Extracting changed file: "+currName);
							try {
								IOUtil.copy(jin, new FileOutputStream(toFile), false, true);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					currEnt = jin.getNextEntry();
				}
			} else {
				log.debug("No changes within changed jar: "+jar.getAbsolutePath());
			}

		}
		jin.close();
	}

	/**
	 * Lines starting with "#" are skipped. A blank line splits into one empty field and yields a
	 * ResourceLine with an empty path and unknown length and time. For example,
	 * "res/a.txt:120:1000" gives path "res/a.txt", length 120 and modified 1000. A path containing
	 * ':' is split, and a non-numeric field throws NumberFormatException.
	 */
	public static List<ResourceLine> getLinesIn(BufferedReader in) throws IOException {
		return getLinesIn(in,null);
	}
	public static List<ResourceLine> getLinesIn(BufferedReader in, String startingWith) throws IOException {
		List<ResourceLine> lines = new ArrayList<ResourceLine>();
		String line = in.readLine();
		while (line != null) {
			line = line.trim();
			if (!line.startsWith("#")) {
				String[] lineSplit = line.split(":");
				String full = line;

				// The prefix filter is tested on the whole trimmed line, before it is split.
				if (startingWith != null && !full.startsWith(startingWith)) {
					// Skip
				} else {
					long modified = ResourceLine.MODIFIED_UNKNOWN;
					long length = ResourceEntry.LENGTH_UNKNOWN;

					if (lineSplit.length>=1) {
						full = lineSplit[0];
					}
					if (lineSplit.length>=2) {
						length = Long.parseLong(lineSplit[1]);
					}
					if (lineSplit.length>=3) {
						modified = Long.parseLong(lineSplit[2]);
					}
					lines.add(new ResourceLine(full, length, modified));
				}
			}
			line = in.readLine();
		}
		return lines;
	}

	/**
	 * The TreeMap returns entries sorted by path, and when a path repeats, the later line replaces
	 * the earlier one.
	 */
	public static List<ResourceEntry> getContents(BufferedReader in, URL listFrom) throws IOException {
		Map<String,ResourceEntry> resByPath = new TreeMap<String, ResourceEntry>();
		for (ResourceLine line : getLinesIn(in)) {
			resByPath.put(line.path, line.toEntry(listFrom));
		}
		return new ArrayList<ResourceEntry>(resByPath.values());
	}

	public static List<ResourceEntry> getContents(URL curr) throws IOException {
		return getContents(new BufferedReader(new InputStreamReader(openUncached(curr))), curr);
	}
	public static ResourceContents getAllContents() throws IOException {
		return getAllContents(null);
	}
	/**
	 * Each list on the classpath becomes one ResourceContents entry. With a listener, a
	 * "jar:file:" list is keyed by the jar's file URL and that jar is monitored; otherwise the key
	 * is the list URL itself. A failure to enumerate the lists becomes a RuntimeException, while a
	 * failure on a single list is logged and skipped.
	 */
	public static ResourceContents getAllContents(Listener changeListener) {
		Enumeration<URL> resFiles;
		try {
			resFiles = getResourceContentsURLs();
		} catch (IOException e) {
			throw new RuntimeException("Error getting resource contents urls", e);
		}
		ResourceContents results = new ResourceContents();
		while (resFiles.hasMoreElements()) {
			URL curr = resFiles.nextElement();

			try {
				// Determine URL to jar file which can be monitored.
				URL jarURL = curr;
				if (changeListener != null) {
					String urlStr = curr.toString();
					if (urlStr.startsWith("jar:file:")) {
						int pos = urlStr.indexOf(".jar!");
						if (pos > -1) {
							String fileName = urlStr.substring("jar:file:".length(), pos+4);
							jarURL = new File(fileName).toURL();
							log.debug("Will watch: "+fileName+" for changes.");
							FileMonitor.createFor(changeListener, new File(fileName));
						}
					} else {
						log.debug("Can't monitor: "+curr+" for changes.  Unknown url.");
					}
				}


				List<ResourceEntry> contents = getContents(curr);
				if (contents != null) {
					results.put(jarURL,contents);
				}
			} catch (IOException ioe) {
				log.warn("Error loading resource from: "+curr, ioe);
			}
		}
		return results;
	}

	/**
	 * Opens the URL past the JVM's URL cache, so that a jar rebuilt since it was last read is read
	 * as it is now.
	 */
	static InputStream openUncached(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		return conn.getInputStream();
	}

	/**
	 * Looks up every copy of the list through this class's loader, one URL per jar or directory
	 * that holds it.
	 */
	public static Enumeration<URL> getResourceContentsURLs() throws IOException {
		return ResourcePkgrHandler.class.getClassLoader().getResources("META-INF/"+RESOURCE_FILES_LIST);
	}

}

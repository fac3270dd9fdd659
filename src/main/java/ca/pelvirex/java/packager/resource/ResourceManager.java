/*
 * Resolves resource paths to URLs through a lazily built index that maps each path to a chain of
 * ResourceEntry objects, each linked by getOverriden to the entry it shadows. The index is filled
 * from the listings ResourcePkgrHandler returns, and indexResource puts local override files ahead
 * of jar contents and registers FileMonitor listeners so that deleted files and modified jars
 * update both caches. Every public static call goes through a singleton created on first use. A
 * FileChangeEvent sent to the manager itself starts a countdown after which the cached listing is
 * discarded and rebuilt on the next lookup. Directory-style listings are built separately, by
 * rereading every listing uncached.
 */
package ca.pelvirex.java.packager.resource;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.file.FileMonitor.FileChangeEvent;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.packager.resource.ResourcePkgrHandler.ResourceContents;
import ca.pelvirex.java.packager.resource.ResourcePkgrHandler.ResourceLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ResourceManager implements Listener {

	/**
	 * Drops the entry from both caches when its file no longer exists, and puts the entry it
	 * overrode back in its place. Other changes to the file keep the entry.
	 */
	public class ResourceChangeHandler implements Listener {
		private final ResourceEntry entry;

		public ResourceChangeHandler(ResourceEntry entry) {
			this.entry = entry;
		}

		@Override
		public boolean onEvent(Object notifier, Event event) {
			// Only file change events matter, and for those only deletion; a modified but existing
			// file keeps its entry.
			if(event instanceof FileChangeEvent) {
				File changed = ((FileChangeEvent)event).changed;
				if(!changed.exists()) {
					drop(entry);
				}
			}
			return false;
		}

	}

	/**
	 * Watches one jar; on any change it removes the jar's indexed entries and reindexes the jar's
	 * own resource listing.
	 */
	public class JarModifyHandler implements Listener {

		private final String prefix;

		public JarModifyHandler(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean onEvent(Object notifier, Event event) {
			if(event instanceof FileChangeEvent) {
				File changedJar = ((FileChangeEvent)event).changed;
				try {

					List<ResourceEntry> entries = getResourceEntries();

					List<ResourceEntry> toDel = new ArrayList<ResourceEntry>();
					for(ResourceEntry curr : entries) {
						// Matching runs over chain heads only, since the listing holds
						// resourceByPath values, so jar entries sitting deeper in another entry's
						// chain stay linked.
						if(curr.getLocation().toString().startsWith(prefix)) {
							toDel.add(curr);
						}
					}
					if(resources != null)
						resources.removeAll(toDel);
					for(ResourceEntry curr : toDel) {
						resourceByPath.remove(curr.getPath());
					}

					// For a changed jar /a/b.jar this gives
					// jar:file:/a/b.jar!/META-INF/etc/resource_files.list.
					URL toReload = new URL("jar:" + changedJar.toURI().toURL().toString() + "!/META-INF/"+"etc/resource_files.list");
					List<ResourceEntry> reloaded = ResourcePkgrHandler.getContents(toReload);
					for(ResourceEntry curr : reloaded) {
						indexResource(curr);
					}
					// The listing is built again from the index, so that it holds the jar's entries.
					if(resources != null)
						resources = new ArrayList<ResourceEntry>(resourceByPath.values());

				} catch (IOException e) {
					// The removal above has already run, so if the listing cannot be read the
					// jar's entries stay out of the caches until a full reload.
					e.printStackTrace();
				}

			}
			return true;
		}

	}

	/**
	 * Seconds left before the listing is discarded; shared by all running ReloadCounter threads,
	 * and each new counter resets it to 5, so a burst of change events pushes the reload back.
	 */
	private int reloadCountdown;

	/**
	 * Set by the first counter that finishes so later counters from the same burst skip clearing
	 * again; each new counter resets it.
	 */
	private boolean reloaded = false;

	public class ReloadCounter extends Thread {
		public ReloadCounter() {
			ResourceManager.this.reloadCountdown = 5;
			reloaded = false;
		}

		public void run() {
			// Each running thread decrements the shared countdown once per second until it reaches
			// zero.
			while(ResourceManager.this.reloadCountdown > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ResourceManager.this.reloadCountdown--;
			}
			if(!reloaded) {
				reloaded = true;
				// With resources null, the next lookup through _getResourceEntries or
				// _getResourceEntry rebuilds both caches from scratch.
				resources = null;
				log.info("Resources will be refetched on next request");
			}
		}
	}


	private final static Logger log = Logger.getLogger(ResourceManager.class);

	private static ResourceManager instance;

	private transient List<ResourceEntry> resources;

	private transient Map<String,ResourceEntry> resourceByPath;

	/**
	 * init is a protected hook called once on the new instance; its IOException is rethrown
	 * unchecked so static callers need no checked exception.
	 */
	private static ResourceManager getInstance() {
		if(instance == null) {
			instance = new ResourceManager();
			try {
				instance.init();
			} catch (IOException e) {
				throw new RuntimeException("Error initializing resource manager.", e);
			}
		}
		return instance;
	}

	/**
	 * Jars that already have a JarModifyHandler, so reindexing a jar does not add a second
	 * monitor.
	 */
	private final transient List<File> monitoredJars = new ArrayList<File>();
	protected void init() throws IOException {
	}

	public static URL getResource(String path) {
		return getInstance()._getResource(path);
	}

	private URL _getResource(String path) {
		ResourceEntry info = _getResourceEntry(path);
		if(info == null) {
			return null;
		}
		return info.getLocation();
	}

	public static List<URL> getResources(String path) {
		return getInstance()._getResources(path);
	}

	/**
	 * Walks the chain from the head, so the result lists the highest-priority location first and
	 * each shadowed location after it.
	 */
	private List<URL> _getResources(String path) {
		List<URL> results = new ArrayList<URL>();
		ResourceEntry curr = _getResourceEntry(path);
		while(curr != null) {
			results.add(curr.getLocation());
			curr = curr.getOverriden();
		}
		return results;
	}

	public static List<ResourceEntry> getResourceEntries() throws IOException {
		return getInstance()._getResourceEntries();
	}

	/**
	 * Entries are indexed in cnts.orderedURLs order; because a repeated path is appended to the
	 * tail of its chain, the listing read first wins. The result holds chain heads sorted by path,
	 * as TreeMap values.
	 */
	private List<ResourceEntry> _getResourceEntries() {
		if(resources == null) {
			resourceByPath = new TreeMap<String,ResourceEntry>();

			ResourceContents cnts = ResourcePkgrHandler.getAllContents(this);
			for(URL curr : cnts.orderedURLs) {
				List<ResourceEntry> currCnts = cnts.contentsByURL.get(curr);
				for(ResourceEntry origCnt : currCnts) {
					indexResource(origCnt);
				}
			}

			resources = new ArrayList<ResourceEntry>(resourceByPath.values());
		}
		return resources;
	}

	private void indexResource(ResourceEntry origCnt) {
		ResourceEntry currCnt = origCnt;
		if(currCnt == null) {
			return;
		}
		String path = currCnt.getPath();
		if(path == null) {
			return;
		}
		// Read before the chain is built. If the path is already indexed, the new chain goes at the
		// end of the existing chain instead of replacing it.
		ResourceEntry parent = resourceByPath.get(path);

		String locStr = origCnt.getLocation().toString();
		// For jar:file:/opt/lib/core-web.jar!/x/y.css the jar name is core-web, and the candidates
		// are ../core-web/x/y.css and ../web/x/y.css relative to the parent of the working
		// directory; each existing one wraps the current chain, so a later match sits on top.
		if(locStr.startsWith("jar:file:")) {
			int pos = locStr.indexOf(".jar!/");
			if(pos > -1) {
				String name = locStr.substring("jar:file:".length(), pos);
				pos = name.lastIndexOf("/");
				// A jar path with no slash gets no directory overrides.
				if(pos > -1) {
					name = name.substring(pos + 1);

					List<String> names = new ArrayList<String>();
					names.add(name);
					pos = name.indexOf("-");
					if(pos > -1) {
						names.add(name.substring(pos + 1));
					}

					File parentDir;
					try {
						parentDir = new File(".").getCanonicalFile().getParentFile();
					} catch (IOException e1) {
						log.warn("Error getting file", e1);
						// If the working directory cannot be resolved, the entry is left out of
						// the index entirely.
						return;
					}
					for(String dirName : names) {
						String overrideFileName = dirName + "/" + currCnt.getPath();
						File overrideFile = new File(parentDir, overrideFileName);
						if(overrideFile.exists()) {
							ResourceEntry tr = new ResourceEntry(currCnt.getPath(), overrideFile);
							tr.setOverriden(currCnt);
							currCnt = tr;
						}
					}
				}
			}
		}



		// A file at the resource path relative to the working directory is wrapped last and so
		// takes precedence over every other override.
		File overrideFile = new File(origCnt.getPath());
		if(overrideFile.exists()) {
			// Overriden by local
			ResourceEntry tr = new ResourceEntry(origCnt.getPath(), overrideFile);
			tr.setOverriden(currCnt);
			currCnt = tr;
		}

		// Add resource change listener
		String loc = currCnt.getLocation().toString();
		// Each jar gets at most one monitor, tracked in monitoredJars. Its handler drops the
		// entries of the whole jar, "jar:file:/a/b.jar!".
		if(loc.startsWith("jar:file:")) {
			// The jar file is the text between the prefix and the first "!", and the handler's
			// prefix keeps the "!" so it matches only this jar's locations.
			int pos = loc.indexOf("!");
			File jarFile = new File(loc.substring("jar:file:".length(), pos));
			if(!monitoredJars.contains(jarFile)) {
				FileMonitor.createFor(new JarModifyHandler(loc.substring(0, pos + 1)), jarFile);
				monitoredJars.add(jarFile);
			}
		} else if(loc.startsWith("file:")) {
			File asFile = new File(loc.substring("file:".length()));
			// Only plain files that exist get a ResourceChangeHandler, which drops the entry once
			// the file is deleted.
			if(asFile.exists()) {
				FileMonitor.createFor(new ResourceChangeHandler(currCnt), asFile);
			}
			// File vs Jar discrepancy
			else {
				if(loc.contains("login/index.js")) {
					log.debug("break");
				}
				// For file:/a/META-INF/etc/list!/x/y.css, when /a/META-INF/etc/list exists, the
				// resource is looked for at /a/x/y.css, the part before /META-INF joined with the
				// part after "!".
				String fn = loc.substring("file:".length());
				if(fn.contains("!")) {
					String resListFN = fn.substring(0, fn.indexOf("!"));
					if(new File(resListFN).exists()) {
						int pos = resListFN.indexOf("/META-INF");
						if(pos > -1) {
							String resFile = resListFN.substring(0, pos) + fn.substring(fn.indexOf("!") + 1);
							overrideFile = new File(resFile);
							if(overrideFile.exists()) {
								// Overriden by local
								ResourceEntry tr = new ResourceEntry(origCnt.getPath(), overrideFile);
								tr.setOverriden(currCnt);
								currCnt = tr;
							}
						}
					}
				}
			}
		}


		// A new path becomes a chain head; an already indexed path gets the new chain appended at
		// its tail, so earlier entries keep priority.
		if(parent == null) {
			resourceByPath.put(currCnt.getPath(), currCnt);
		} else {
			while(parent.getOverriden() != null) {
				parent = parent.getOverriden();
			}
			parent.setOverriden(currCnt);
		}
	}

	/**
	 * Takes the entry out of its path's chain; the entry it overrode, if any, takes its place,
	 * also in both caches when the entry heads the chain.
	 */
	private synchronized void drop(ResourceEntry entry) {
		ResourceEntry overriden = entry.getOverriden();
		ResourceEntry head = resourceByPath.get(entry.getPath());
		// For a non-head entry the predecessor is relinked past it; if the entry is not in the
		// chain at all, nothing changes.
		if(head != entry) {
			for(ResourceEntry curr = head; curr != null; curr = curr.getOverriden()) {
				if(curr.getOverriden() == entry)
					curr.setOverriden(overriden);
			}
			return;
		}
		if(resources != null) {
			// Replacing at the same index keeps the listing in path order.
			int pos = resources.indexOf(entry);
			if(pos > -1 && overriden != null)
				resources.set(pos, overriden);
			else
				resources.remove(entry);
		}
		if(overriden != null)
			resourceByPath.put(entry.getPath(), overriden);
		else
			resourceByPath.remove(entry.getPath());
	}

	public static ResourceEntry getResourceEntry(String path) {
		return getInstance()._getResourceEntry(path);
	}

	/**
	 * Lookup order: a path ending in "/" yields null; then an existing file at the path relative
	 * to the working directory; then a class loader resource that is an existing plain file; then
	 * the index. The first two return fresh entries that are not indexed.
	 */
	private ResourceEntry _getResourceEntry(final String resourcePath) {
		if(resources == null) {
			_getResourceEntries();
		}
		if(resourcePath.endsWith("/")) {
			return null;
		}
		File local = new File(resourcePath);
		ResourceEntry info = null;
		if(local.exists() && local.isFile()) {
			return new ResourceEntry(resourcePath, local);
		}
		URL resURL = this.getClass().getClassLoader().getResource(resourcePath);
		if(resURL != null && resURL.getProtocol().equals("file")) {
			String rest = resURL.toString().substring("file:".length());
			File asFile = new File(rest);
			if(asFile.exists() && asFile.isFile()) {
				return new ResourceEntry(resourcePath, asFile);
			}
		}
		ResourceEntry info2 = resourceByPath.get(resourcePath);
		if(info != null && info2 != null) {
			info.setOverriden(info2);
		}
		if(info == null) {
			info = info2;
		}
		if(info == null) {
			// The debug message lists every indexed path with the location of its chain head.
			if(log.isDebugEnabled()) {
				String msg = "No " + resourcePath + " in:\n";
				Set<String> s = new TreeSet<String>(resourceByPath.keySet());
				for(String path : s) {
					ResourceEntry currE = resourceByPath.get(path);
					msg += "\t"+path +":"+currE.getLocation()+"\n";
				}
				log.debug(msg);
			}
		} else if(info.getLocation().getProtocol().equals("file")) {
			// Only file-protocol entries can be checked this way; jar locations are returned
			// without a check.
			if(!new File(info.getLocation().getPath()).exists()) {
				log.warn("Found stale resource entry: " + info.getLocation() +
						"\nEnsure the resource files in the jars are correct.  Perhaps try recreating the jars");
				// The stale entry is replaced by the one it overrode before the retry, so the
				// recursion cannot find it again.
				drop(info);
				return _getResourceEntry(resourcePath);
			}
		}
		return info;
	}

	@Override
	public boolean onEvent(Object notifier, Event event) {
		// Any file change is only logged and starts a delayed reload; the current caches stay in
		// use until the countdown ends.
		if(event instanceof FileChangeEvent) {
			FileChangeEvent evt = (FileChangeEvent)event;
			log.info(evt.changed.getAbsolutePath() + " changed, scheduling reload");
			new ReloadCounter().start();
		}
		return true;
	}

	public static List<ResourceItem> getResourceItems(String path) throws IOException {
		return getInstance()._getResourceItems(path);
	}

	/**
	 * A null path lists items at the top level, since no prefix is cut from entry paths.
	 */
	public static List<ResourceItem> getRootResourceItems() throws IOException {
		return getInstance()._getResourceItems(null);
	}

	/**
	 * Rereads every listing without the cache: an entry with a further "/" after the prefix
	 * collapses into one ResourceContainer per first segment, while the others are grouped into
	 * chains by path, with an existing local file on top. For path "img/", img/a.png becomes an
	 * entry and img/icons/b.png the container "img/icons/".
	 */
	private List<ResourceItem> _getResourceItems(String path) throws IOException {
		List<ResourceItem> items = new ArrayList<ResourceItem>();
		Map<String,ResourceEntry> entryByPath = new TreeMap<String,ResourceEntry>();

		List<String> branches = new ArrayList<String>();

		Enumeration<URL> urls = ResourcePkgrHandler.getResourceContentsURLs();
		while(urls.hasMoreElements()) {
			URL url = urls.nextElement();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(ResourcePkgrHandler.openUncached(url)));
				List<ResourceLine> lines = ResourcePkgrHandler.getLinesIn(in, path);
				for(ResourceLine line : lines) {
					ResourceEntry entry = line.toEntry(url);
					String epath = entry.getPath();
					if(path != null)
						epath = epath.substring(path.length());
					int pos = epath.indexOf("/");
					if(pos > -1) {
						String containedBranch = epath.substring(0, pos);
						if(!branches.contains(containedBranch)) {
							items.add(new ResourceContainer((path != null ? path : "") + containedBranch + "/"));
							branches.add(containedBranch);
						}
						continue;
					}
					// A repeated path is appended to the tail, so the listing read first keeps
					// priority, as in indexResource.
					if(entryByPath.containsKey(entry.getPath())) {
						ResourceEntry curr = entryByPath.get(entry.getPath());
						while(curr.getOverriden() != null) {
							curr = curr.getOverriden();
						}
						curr.setOverriden(entry);
					} else {
						File localFile = new File(entry.getPath());
						if(localFile.exists()) {
							ResourceEntry localEntry =
									new ResourceEntry(entry.getPath(), localFile);
							localEntry.setOverriden(entry);
							entryByPath.put(entry.getPath(), localEntry);
						} else {
							entryByPath.put(entry.getPath(), entry);
						}
					}
				}
			} catch (IOException e) {
				log.warn("Error reading: " + url,e);
			}
		}
		// Containers come first, in the order they were found, followed by the entries sorted by
		// path.
		items.addAll(entryByPath.values());
		return items;
	}



}

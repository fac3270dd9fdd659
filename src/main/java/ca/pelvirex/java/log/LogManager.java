/*
 * Sets up log4j for the application and hands out loggers. Class initialisation first installs
 * console logging at INFO, then builds the shared instance from the class named by the
 * logManagerClass system property, falling back to this class. The first call to getLogger or
 * declareSecurityLogger loads a configuration file once, guarded by the static loaded flag.
 * reloadLogging looks for the given path, then ./log4j.xml, then log4j.xml or logging.xml on the
 * classpath, and keeps the file it used as the configuration file that LogConfig and
 * BufferedAppender report.
 */
package ca.pelvirex.java.log;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class LogManager implements Listener {

	private static final String DEFAULT_LOGGING_XML = "etc/logging.xml";
	private static Class<?> logManagerClass;
	private static LogManager instance;
	private static final Logger log;
	public static final String LOGGER_SECURITY = "security";

	static {
		// Console output is in place before any file is found, so logging works even when no
		// configuration exists.
		BasicConfigurator.configure();
		Category.getRoot().setLevel(Level.INFO); // default lvl
		logManagerClass = LogManager.class;
		String className = System.getProperty("logManagerClass");
		if (className != null) {
			try {
				logManagerClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				System.err.println("Error loading custom logManager: " + className
						+ ".  Falling back on default: "
						+ logManagerClass.getName());
			}
		}
		instance = null;
		try {
			// The chosen class must extend LogManager for this cast to succeed.
			instance = (LogManager) ReflectionCache.getCache(logManagerClass)
					.construct();
		} catch (InstantiationException e) {

			System.err.println("Error loading log manager: "
					+ logManagerClass.getName()
					+ ".  Falling back to default.");
			e.printStackTrace(System.err);
			instance = new LogManager();
		}
		log = Logger.getLogger(LogManager.class);
	}

	FileMonitor logConfigMonitor = null;
	private File currLogFile;
	private static boolean loaded = false;

	protected void reloadLogging(final String loggingFile) {
		File logFile = new File(loggingFile);
		boolean found = logFile.exists();
		// File.equals compares paths, so the same file named by a relative and by an absolute path
		// counts as different.
		if (logFile.equals(currLogFile)) {
			log.debug("Asked to load from existing logging file.  Ignoring as a monitored file.");
		} else {
			File logsDir = new File("logs");
			if (!logsDir.exists())
				logsDir.mkdirs();
			if (found) {
				log.debug("Loading logging from: " + loggingFile);
				try {
					// The case-insensitive suffix test sends logging.XML to the DOM configurator;
					// every other name is read as properties.
					if (loggingFile.toUpperCase().endsWith(".XML")) {
						DOMConfigurator.configureAndWatch(loggingFile);
						System.out.println("Loaded xml logging config from: "
								+ loggingFile);
						loaded = true;
					} else {
						PropertyConfigurator.configureAndWatch(loggingFile);
						System.out.println("Loaded logging properties from: "
								+ loggingFile);
						loaded = true;
					}
					// Only this branch records currLogFile and starts a FileMonitor; the fallback
					// branches leave getConfigurationFile returning null.
					currLogFile = logFile;
					logConfigMonitor = FileMonitor.createFor(this, logFile);
				} catch (Throwable t) {
					t.printStackTrace();
					// Any failure in the config drops back to console logging, configured once.
					BasicConfigurator.resetConfiguration();
					BasicConfigurator.configure();
				}
			} else {
				logFile = new File("log4j.xml");
				if (logFile.exists()) {
					DOMConfigurator.configureAndWatch(logFile.getPath());
					System.out.println("Loaded xml logging config from: "
							+ logFile.getPath());
					loaded = true;
				} else {
					ClassLoader loader = getClass().getClassLoader();
					URL asURL = loader.getResource("log4j.xml");
					if (asURL == null) {
						asURL = loader.getResource("logging.xml");
					}
					if (asURL != null) {
						// A classpath resource is applied once, without watching for changes.
						DOMConfigurator.configure(asURL);
						loaded = true;
						System.out.println("Loaded xml logging config from: "
								+ asURL);
					} else {

						System.out.println("Logging file does not exist, resorting to basic logging: "
								+ loggingFile
								+ "\nWorking dir: "
								+ new File(".").getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * @return the currentLogFile
	 */
	private File _getConfigurationFile() {
		return currLogFile;
	}

	/**
	 * @return the currentLogFile
	 */
	public static File getConfigurationFile() {
		return getInstance()._getConfigurationFile();
	}

	protected void doLoadLogging(String loggingFile) {
		if (loaded)
			return; // already loaded.
		reloadLogging(loggingFile);
	}

	public static void loadLogging(String loggingFile) {
		getInstance().doLoadLogging(loggingFile);
	}

	public static LogManager getInstance() {
		return instance;
	}

	public static void loadLogging() {
		loadLogging(DEFAULT_LOGGING_XML);
	}

	public static Logger getLogger(Class<?> cls) {
		// loaded is set even when no configuration was found, so the search runs at most once
		// through this path and later loadLogging calls return early.
		if (!loaded) {
			loadLogging();
			loaded = true;
		}
		return Logger.getLogger(cls);
	}

	/**
	 * Infers the calling class from the stack trace and returns a logger
	 * for it, falling back to the LogManager logger.
	 */
	public static Logger declareLogger(){
		try {
			// Element 0 is getStackTrace and element 1 is this method, so element 2 names the
			// caller; Class.forName resolves it through this class's loader.
			return getLogger(Class.forName(Thread.currentThread().getStackTrace()[2].getClassName()));
		} catch (ClassNotFoundException e) {
		}
		return getLogger(LogManager.class);
	}
	
	public boolean onEvent(Object notifier, Event event) {
		if (event instanceof FileMonitor.FileChangeEvent) {
			FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent) event;
			// Hands the changed file's absolute path to loadLogging; false is returned for every
			// event.
			loadLogging(evt.changed.getAbsolutePath());
		}
		return false;
	}

	public static Logger declareSecurityLogger() {
		if (!loaded) {
			loadLogging();
			loaded = true;
		}
		// A named logger, not tied to any class.
		return Logger.getLogger(LOGGER_SECURITY);
	}

	public static Logger getRootLogger() {
		return org.apache.log4j.LogManager.getRootLogger();
	}

	public static LogConfig getConfiguration() throws IOException {
		return new LogConfig();
	}

}

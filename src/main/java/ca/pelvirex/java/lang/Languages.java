package ca.pelvirex.java.lang;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class for tracking request locales and supported languages.
 * 
 * The default implementation always uses English
 * 
 * 
 */
@Register
public class Languages {
	/**
	 * Read through the class loader. Each line holds the iso639-2 code, the iso639-1 code, the
	 * English name and an optional French name.
	 */
	private static final String LANGUAGE_FILE = "META-INF/langs.csv";
	private static final StringConfigurationEntry CFG_DEFAULT_LANGUAGE = new StringConfigurationEntry("defLang", "en", 
		"Default language.  Other language is chosen if user does not have default");
	private static List<Language> supportedLanguages = new ArrayList<Language>();// names are all in english
	private static Map<String, Language> languageByShortName = new HashMap<String, Language>();
	private static Logger log = Logger.getLogger(Languages.class);
	private static Language defaultLanguage;
	private static Languages instance;

	static {
		// Order matters: the file must fill languageByShortName before the default is looked up in
		// it.
		URL langsURL = Languages.class.getClassLoader().getResource(LANGUAGE_FILE);
		if (langsURL == null) {
			log.warn("Could not find language file as file or resource: "+LANGUAGE_FILE);
		} else {
			try {
				getInstance().loadLangs(langsURL);
			} catch (IOException e) {
				log.warn("Error loading languages from: " +langsURL, e);
			}
		}
		defaultLanguage = languageByShortName.get(CFG_DEFAULT_LANGUAGE.getStringValue());
		if (defaultLanguage == null) {
			log.warn("Default language not found: "+CFG_DEFAULT_LANGUAGE.getStringValue()+ " Using english");
			defaultLanguage = languageByShortName.get("en");
			if (defaultLanguage == null) {
				// With no file or no "en" entry, English is built here and never enters
				// languageByShortName.
				defaultLanguage = getInstance().createLanguage("en", "en", "English", "Anglais");
			}
		} else {
			// Only a configured default found in the file joins the supported list; the English
			// fallbacks above do not.
			supportedLanguages.add(defaultLanguage);
		}
	}
	/**
	 * Return the list of supported languages for this product.
	 * 
	 * This may be set programatically.
	 * 
	 * Languages may or may not be displayed to the user.
	 */
	public static List<Language> getSupportedLanguages() {
		return getInstance()._getSupportedLanguages();
	}
	
	public List<Language> _getSupportedLanguages() {
		// Returns the shared static list itself, so changes made by any caller are seen
		// everywhere.
		return supportedLanguages;
	}

	/**
	 * Rescans registered classes on every call. Languages itself, abstract classes and interfaces
	 * are skipped. Each other concrete class constructed replaces instance, so the last one wins.
	 * Without such a class, the plain Languages is created once and reused. All state is static,
	 * so every instance reads and writes the same lists and map.
	 */
	private static Languages getInstance() {
		// Should be singleton
		List<Class<Languages>> registered = ResourceValue.loadRegisteredClasses(Languages.class);
		if (registered != null && !registered.isEmpty()) {
			for (Class<? extends Languages> curr : registered) {
				if (curr.equals(Languages.class)) {
					;
				} else if (Modifier.isAbstract(curr.getModifiers()) || Modifier.isInterface(curr.getModifiers())) {
					;
				} else {
					try {
						instance = ReflectionCache.getCache(curr).construct();
					} catch (InstantiationException e) {
						log.warn("Error creating instance of " + curr.getName(), e);
					}
				}
			}
		}
		if (instance == null) {
			log.warn("No LanguageManager found, using simple stub.");
			instance = new Languages();
		}
		return instance;
	}

	private void loadLangs(URL url) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		String line = in.readLine();
		int count = 0;
		while (line != null) {
			// Lines starting with # and blank lines are skipped. Every other line needs at least
			// three comma-separated fields.
			if (line.startsWith("#") || line.trim().length() <= 0) {
				// comment
			} else {
				String[] split = line.split(",");
				String iso6392 = split[0].trim();
				String iso6391 = split[1].trim();
				String enName = split[2].trim();
				String frName = (split.length > 3 ? split[3].trim() : null);
				Language lang = createLanguage(iso6392, iso6391, enName, frName);
				// A later line with the same short name replaces the earlier one.
				languageByShortName.put(lang.getShortName(), lang);
				count++;
			}
			line = in.readLine();
		}
		System.out.println("Read "+count+" languages from "+url);
	}
	
	/**
	 * Subclasses override this to supply their own Language type.
	 */
	protected Language createLanguage(String iso6392, String iso6391, String engName, String frName) {
		return new LanguageImpl(iso6392, iso6391, engName, frName);
	}
	/**
	 * @return a list of all languages known to this system (based on loaded file).
	 */
	public static List<Language> getKnownLanguages() {
		return getInstance()._getKnownLanguages();
	}
	public List<Language> _getKnownLanguages() {
		// A fresh copy, in HashMap order.
		return new ArrayList<Language>(languageByShortName.values());
	}
	/**
	 * Language may or may not be presented to user!!! 
	 * 
	 * Add a language to the supported languages.
	 * @param lang
	 */
	public static void addSupportedLanguage(Language lang) {
		getInstance()._addSupportedLanguage(lang);
	}
	public void _addSupportedLanguage(Language lang) {
		// There is no duplicate check, so adding the same language twice lists it twice.
		supportedLanguages.add(lang);
	}
	/**
	 * Find a language by it's short name.  This is an arbitrary string that may or may not correspond
	 * to a standard ISO-X code.
	 * 
	 * @param sn
	 * @return the language object
	 */
	public static Language getLanguageByShortName(String sn) {
		return getInstance()._getLanguageByShortName(sn);
	}
	public Language _getLanguageByShortName(String sn) {
		// Returns null for an unknown short name.
		return  languageByShortName.get(sn);
	}
	/**
	 * @return the defaultLanguage
	 */
	public static Language getDefaultLanguage() {
		return getInstance()._getDefaultLanguage();
	}
	/**
	 * @return the defaultLanguage
	 */
	public Language _getDefaultLanguage() {
		return defaultLanguage;
	}

}

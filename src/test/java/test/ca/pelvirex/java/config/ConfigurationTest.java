/*
 * Checks how configuration entries get their values: the declared default, a stored XML file under
 * etc/config, or a -D system property. It also covers change events, references to other entries,
 * possible-value limits and a permission guard through the Security double.
 */
package test.ca.pelvirex.java.config;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationEntryChangeEvent;
import ca.pelvirex.java.config.ConfigurationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.DoubleConfigurationEntry;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.entry.FloatConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.config.entry.StringMapConfigurationEntry;
import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.notify.MessageBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pelvirex.security.Security;

/**
 * Entries declared in a class of their own, read with -D, stored and default precedence through
 * the default XML persister in etc/config/.
 */
public class ConfigurationTest {
	/**
	 * Entries.class.getName() gives the nested name with '$', so stored files are named such as
	 * ...ConfigurationTest$Entries.count.xml. Taking the class literal does not initialize
	 * Entries.
	 */
	static final String PREFIX = Entries.class.getName() + ".";
	static final File DIR = new File("etc/config");

	/**
	 * These statics are first initialized at the first read of FLAG, after the stored files and
	 * the system property have been written. Reading any field earlier would fix the values before
	 * the setup takes effect.
	 */
	static class Entries {
		static final BooleanConfigurationEntry FLAG = new BooleanConfigurationEntry("flag", true, "A flag");
		static final IntegerConfigurationEntry COUNT = new IntegerConfigurationEntry("count", 5, "A count");
		static final DoubleConfigurationEntry RATIO = new DoubleConfigurationEntry("ratio", 0.5, "A ratio");
		static final FloatConfigurationEntry SCALE = new FloatConfigurationEntry("scale", 1.5f, "A scale");
		static final StringConfigurationEntry NAME = new StringConfigurationEntry("name", "plain", "A name");
		/**
		 * The folder is deleted before first use, so the isDirectory check shows that
		 * createIfRequired together with mustBeDirectory made it.
		 */
		static final FileConfigurationEntry FOLDER = new FileConfigurationEntry("folder", "build/made/by/test", false, "A folder").createIfRequired();
		static final ClassConfigurationEntry TYPE = new ClassConfigurationEntry("type", String.class, "A type");
		static final URLConfigurationEntry SITE = new URLConfigurationEntry("site", "http://localhost/a", "A site");
		/**
		 * Each "key:v1,v2" string becomes a map entry, so k maps to [a, b].
		 */
		static final StringMapConfigurationEntry MAP = new StringMapConfigurationEntry("map", new ArrayList<String>(Arrays.asList("k:a,b", "j:c")), "A map");
		static final StringConfigurationEntry LIST = new StringConfigurationEntry("list", "x", "A list");
		/**
		 * The reference to COUNT is resolved when REFERS is read, so a later change to COUNT shows
		 * up in its text.
		 */
		static final StringConfigurationEntry REFERS = new StringConfigurationEntry("refers", "count is " + COUNT.reference(), "A reference");
		/**
		 * A null class leaves the entry unassigned.
		 */
		static final ClassConfigurationEntry UNSET = new ClassConfigurationEntry("unset", (Class<?>) null, "No class");
		static {
			FOLDER.mustBeDirectory();
		}
	}

	@Test
	public void entriesReadOverrideStoredAndDefaultValues() throws Exception {
		// Removes files left by earlier runs so that count and refers start from their defaults.
		for (String name : new String[]{"count", "name", "list", "refers"})
			new File(DIR, PREFIX + name + ".xml").delete();
		DIR.mkdirs();
		Files.write(new File(DIR, PREFIX + "name.xml").toPath(),
				("<entry name='" + PREFIX + "name'><value>stored</value></entry>").getBytes());
		Files.write(new File(DIR, PREFIX + "list.xml").toPath(),
				("<entry name='" + PREFIX + "list'><value>p,q</value><value>r</value></entry>").getBytes());
		System.setProperty(PREFIX + "site", "http://localhost/overridden");
		new File("build/made/by/test").delete();

		assertTrue(Entries.FLAG.getBooleanValue());
		assertEquals(5, Entries.COUNT.getIntValue().intValue());
		assertEquals(0.5, Entries.RATIO.getDoubleValue(), 0);
		assertEquals(1.5f, Entries.SCALE.getFloatValue(), 0);
		assertEquals(String.class, Entries.TYPE.getClassValue());
		assertTrue(Entries.TYPE.isAssigned());
		assertFalse(Entries.UNSET.isAssigned());
		assertEquals(Arrays.asList("a", "b"), Entries.MAP.getStringMap().get("k"));
		assertEquals("stored", Entries.NAME.getStringValue());
		// Each value element is one list item, and a comma inside an element is kept as text.
		assertEquals(Arrays.asList("p,q", "r"), Entries.LIST.getStringValues());
		assertEquals("http://localhost/overridden", Entries.SITE.getURLValue().toString());
		assertTrue(Entries.FOLDER.getFileValue().isDirectory());

		List<ConfigurationEntry> changed = new ArrayList<ConfigurationEntry>();
		MessageBus.subscribe(ConfigurationEntryChangeEvent.class, (notifier, event) -> changed.add(((ConfigurationEntryChangeEvent) event).changed));
		List<String> told = new ArrayList<String>();
		Entries.REFERS.setReferredChangeHander((entry, referred) -> told.add(referred.getSimpleName()));
		assertEquals("count is 5", Entries.REFERS.getStringValue());
		assertEquals("count is 5", Entries.REFERS.getStringValue());
		Entries.COUNT.setValue(9);
		assertEquals("count is 9", Entries.REFERS.getStringValue());
		// The handler fires once, on COUNT's change, and not on the repeated reads before it.
		assertEquals(Arrays.asList("count"), told);
		assertTrue(changed.contains(Entries.COUNT));
		// setValue also writes the new value to the stored file.
		String stored = new String(Files.readAllBytes(new File(DIR, PREFIX + "count.xml").toPath()));
		assertTrue(stored, stored.contains("<value>9</value>"));

		// Text is split on commas, so the single value is "a" and the list is [a, b].
		Entries.NAME.setValueAsString("a,b");
		assertEquals("a", Entries.NAME.getStringValue());
		assertEquals(Arrays.asList("a", "b"), Entries.NAME.getStringValues());
		assertFalse(Entries.NAME.isDefault());
		Entries.NAME.setPossibleValues(Arrays.asList("a", "b"));
		try {
			Entries.NAME.setValue("z");
			fail("Expected a value outside the possible ones to be refused");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not one of: [a,b]"));
		}
		// The refused value leaves the previous value in place.
		assertEquals("a", Entries.NAME.getStringValue());
	}

	static class Guarded {
		static final StringConfigurationEntry SECRET = new StringConfigurationEntry("secret", "s", "A guarded value");
		static {
			SECRET.setRequireChangePermission();
		}
	}

	@Test
	public void aGuardedEntryChangesOnlyWithThePermissionItDeclared() {
		// The key is the declaring class name, a space, then the full entry name with ".change".
		String permission = Guarded.class.getName() + " " + Guarded.class.getName() + ".secret.change";
		assertFalse(Guarded.SECRET.canChange());
		assertTrue(Security.declared.toString(), Security.declared.contains(permission));
		// Both the single-value and the comma-split forms must be refused before the grant.
		for (String value : new String[]{"t", "t,u"}) {
			try {
				Guarded.SECRET.setValueAsString(value);
				fail("Expected the change to be refused: " + value);
			} catch (SecurityException e) {
			}
		}
		// The grant stays in the static set for the rest of the JVM.
		Security.granted.add(permission);
		assertTrue(Guarded.SECRET.canChange());
		Guarded.SECRET.setValueAsString("t,u");
		assertEquals(Arrays.asList("t", "u"), Guarded.SECRET.getStringValues());
	}
}

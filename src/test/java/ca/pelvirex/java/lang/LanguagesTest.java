/*
 * Checks the Languages lookups in this JVM. It then launches a child JVM with the default language
 * property set to fr, runs this class's main there and reads the default it prints.
 */
package ca.pelvirex.java.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;

import org.junit.Test;

public class LanguagesTest {
	/**
	 * Prints the default language, as a program that reads it does.
	 */
	public static void main(String[] args) {
		System.out.println("default: " + Languages.getDefaultLanguage().getName());
	}

	@Test
	public void knownSupportedAndDefaultLanguages() throws Exception {
		assertEquals("English", Languages.getDefaultLanguage().getName());
		// The short name fr looks up the language whose French name is Francais.
		assertEquals("Francais", Languages.getLanguageByShortName("fr").getFrenchName());
		assertTrue(Languages.getKnownLanguages().size() >= 2);
		assertTrue(Languages.getSupportedLanguages().contains(Languages.getDefaultLanguage()));

		// The property name is the Languages class name followed by ".defLang". The child JVM runs
		// LanguagesTest.main, not JUnit.
		Launched french = Launched.launch(new File("."), "-D" + Languages.class.getName() + ".defLang=fr", LanguagesTest.class.getName());
		assertTrue(french.out, french.out.contains("default: French"));
	}
}

package ca.pelvirex.java.lang;

public interface Language {

	/**
	 * ISO 639-2 three-letter and ISO 639-1 two-letter language codes.
	 */
	String getISO6392Code();
	String getISO6391Code();

	/**
	 * Get the English name for this language.
	 */
	String getName();

	/**
	 * Get the French name for this language.
	 */
	String getFrenchName();

	/**
	 * Get the short name, which for ISO languages is the two character code. 
	 */
	String getShortName();

}

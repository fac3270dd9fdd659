/*
 * Holds one language's ISO 639-2 and 639-1 codes with its English and French names, returned
 * through the Language getters; the 639-1 code also serves as the short name.
 */
package ca.pelvirex.java.lang;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

public class LanguageImpl implements Language {
	
	private static final long serialVersionUID = 1L;
	@XMLNodeName("iso639-2")
	@XMLNodeType("attribute")
	@StringLength(16)
	private String iso6392;
	@XMLNodeName("iso639-1")
	@XMLNodeType("attribute")
	@StringLength(16)
	private String iso6391;
	@StringLength(32)
	@XMLNodeType("attribute")
	private String engName;
	@StringLength(32)
	@XMLNodeType("attribute")
	private String frName;

	/**
	 * Leaves all four fields null.
	 */
	protected LanguageImpl() {
		;
	}

	public LanguageImpl(String iso6392, String iso6391, String engName, String frName) {
		this.iso6392 = iso6392;
		// A null or empty 639-1 code falls back to the 639-2 code, so ("abc", "", ...) gives "abc"
		// as both codes and as the short name.
		this.iso6391 = (iso6391 == null || iso6391.isEmpty()?iso6392: iso6391);
		this.engName = engName;
		this.frName = frName;
	}

	@Override
	public String getName() {
		return engName;
	}
	@Override
	public String getShortName() {
		return iso6391;
	}
	@Override
	public String getFrenchName() {
		return frName;
	}
	@Override
	public String getISO6391Code() {
		return this.iso6391;
	}
	@Override
	public String getISO6392Code() {
		return this.iso6392;
	}
}

package ca.pelvirex.java.mime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Resolves types from file names, system and bundled mime.types dictionaries, and the file
 * content. Extensions found in a dictionary are cached in mimeByExt.
 */
public class MimeTypeManager {
	public static final MimeType MIME_VOX = new MimeTypeImpl("audio","vox");
	/** Place where mime dictionaries can be found */
	static final String[] dictFiles = { "/etc/mime.types" };
	private static final Logger log = Logger.getLogger(MimeTypeManager.class);
	private static Map<String, MimeType> mimeByExt = new HashMap<String, MimeType>();

	public static MimeType getMimeTypeFor(File file)
			throws CouldNotDivineMimeTypeException {
		try {
			return getMimeTypeFor(file.getName());
		} catch (CouldNotDivineMimeTypeException e) {
			// ok, check the actual file
			try {
				URLConnection conn = file.toURI().toURL().openConnection();
				String t = conn.getContentType();
				if (t != null && !t.contains("unknown")) {
					return new MimeTypeImpl(t);
				}
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * Lookup order is the JDK file name map, then the extension dictionaries, then a VOX suffix
	 * check. Anything else is reported as text/plain.
	 */
	public static MimeType getMimeTypeFor(String filename)
			throws CouldNotDivineMimeTypeException {
		FileNameMap m = URLConnection.getFileNameMap();
		// Lowercased so the JDK map matches names like PHOTO.JPG.
		String t = m.getContentTypeFor(filename.toLowerCase());
		// Any type containing "unknown" is treated as no answer.
		if (t != null && !t.contains("unknown")) {
			return new MimeTypeImpl(t);
		}

		// for some file extensions like vox the file name map may just
		// return a content type of application/unknown,
		// so do the extension parsing ourselves
		int pos = filename.lastIndexOf(".");
		if (pos > -1) {
			// Uses the text after the last dot: "a.tar.gz" gives "gz", and a trailing dot gives an
			// empty extension.
			String ext = filename.substring(pos + 1);
			MimeType mime = getMimeTypeForExt(ext);
			if (mime != null) {
				return mime;
			}
		}
		// Case-insensitive suffix check, so a name like "msgvox" with no dot also matches.
		if (filename.toUpperCase().endsWith("VOX")) {
			return MIME_VOX;
		}
		return MimeType.TEXT_PLAIN;
	}

	/**
	 * Matching ignores case and leading dots, so ".Txt" and "txt" both become "TXT". Sources are
	 * tried in order: cache, system dictionaries, META-INF/mime.types, then
	 * META-INF/mimes.default. Returns null when none match.
	 */
	public static MimeType getMimeTypeForExt(String ext) {
		ext = ext.toUpperCase();
		// get rid of Dot in ext
		while (ext.startsWith("."))
			ext = ext.substring(1);

		// Keys are upper-case extensions. Only hits are stored, so a miss rescans every dictionary
		// on each call.
		MimeType mime = mimeByExt.get(ext);
		if (mime != null) {
			return mime;
		}

		for (int i = 0; i < dictFiles.length; i++) {
			File dictFile = new File(dictFiles[i]);
			if (dictFile.exists()) {

				try {
					BufferedReader in = new BufferedReader(new FileReader(
							dictFile));

					mime = parseDict(in, ext);
					if (mime != null)
						return mime;
				} catch (FileNotFoundException e) {
					// This should never happen, because we already checked for
					// existence
					e.printStackTrace();
				}
			}

		}
		// Look for any overrides to the dictionary.
		InputStream override = MimeTypeManager.class.getClassLoader()
				.getResourceAsStream("META-INF/mime.types");
		if (override != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					override));
			mime = parseDict(in, ext);
			if (mime != null)
				return mime;
		}
		// Default mimes as a last resort
		InputStream defaults = MimeTypeManager.class.getClassLoader()
				.getResourceAsStream("META-INF/mimes.default");
		if (defaults != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					defaults));
			mime = parseDict(in, ext);
			if (mime != null)
				return mime;
		}
		return null;
	}

	/**
	 * Each non-comment line holds a type followed by its extensions. The type ends at the first
	 * space or tab. The first matching line wins and is cached. The reader is closed at the end.
	 */
	private static MimeType parseDict(BufferedReader in, String ext) {
		MimeType mime;
		try {
			String line = in.readLine();
			while (line != null) {
				line = line.trim();
				if (!line.startsWith("#") && line.length() > 0) {
					int pos1 = line.indexOf(" ");
					int pos2 = line.indexOf("\t");
					int pos = 0;
					if (pos1 == -1) {
						pos = pos2;
					} else if (pos2 == -1) {
						pos = pos1;
					} else {
						pos = pos1 < pos2 ? pos1 : pos2;
					}
					if (pos > -1) {
						// Extensions are split on single spaces; empty entries from repeated
						// spaces never equal a non-empty extension.
						String[] exts = line.substring(pos).trim()
								.split(" ");
						for (int ei = 0; ei < exts.length; ei++) {
							if (exts[ei].toUpperCase().equals(ext)) {
								mime = new MimeTypeImpl(line.substring(0, pos).trim());
								mimeByExt.put(ext, mime);
								return mime;
							}
						}

					}
				}
				line = in.readLine();
			}
		} catch (IOException e) {
			log.warn("Error parsing dict", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Lists the type column of every system dictionary line, keeping duplicates. The bundled
	 * META-INF files are not read here.
	 */
	public static List<MimeType> getMimeTypes() {
		// build a list of all mime types
		List<MimeType> mimes = new ArrayList<MimeType>();
		try {
			for (int i = 0; i < dictFiles.length; i++) {
				File dictFile = new File(dictFiles[i]);
				if (dictFile.exists()) {
					BufferedReader in = new BufferedReader(new FileReader(
							dictFile));

					String line = in.readLine();
					while (line != null) {
						line = line.trim();
						if (!line.startsWith("#") && line.length() > 0) {
							int pos = line.indexOf(" ");
							int pos2 = line.indexOf("\t");
							// Takes the earlier of space and tab, or the tab when there is no
							// space.
							if (pos2 > -1 && pos2 < pos || pos == -1) {
								pos = pos2;
							}
							if (pos > -1) {
								mimes.add(new MimeTypeImpl(line.substring(
										0, pos).trim()));
							} else {
								mimes.add(new MimeTypeImpl(line));
							}
						}
						line = in.readLine();
					}
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mimes;
	}
}

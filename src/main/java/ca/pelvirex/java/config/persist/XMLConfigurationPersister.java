/*
 * Stores configuration entry values as small XML files and reads them back as overrides. doWrite
 * builds a DOM document whose entry root names the entry and holds one value element per raw
 * value, then writes it out through an indenting Transformer; getOverridenValue parses the same
 * file and collects the text of its value elements. Both go through fileFor, so the file depends
 * only on the entry's name. Errors on either side are logged and swallowed, so a failed read looks
 * the same as having no override.
 */
package ca.pelvirex.java.config.persist;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationEntryImpl;
import ca.pelvirex.java.config.ConfigurationPersisterImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The default persister. Each entry is kept in etc/config/&lt;full name&gt;.xml, relative to the
 * working directory, as an entry element holding one value element per value.
 */
public class XMLConfigurationPersister extends ConfigurationPersisterImpl {
	private static final Logger log = Logger.getLogger(XMLConfigurationPersister.class);

	/**
	 * A relative path, so it resolves against the working directory at the moment of use;
	 * getSource reports its absolute form.
	 */
	private final File dir = new File("etc/config");

	@Override
	protected void doWrite(ConfigurationEntry toWrite) {
		File file = fileFor(toWrite);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("entry");
			root.setAttribute("name", toWrite.getName());
			doc.appendChild(root);
			// The cast means only ConfigurationEntryImpl entries can be written; any other type
			// raises ClassCastException, which the catch below logs.
			for (Object value : ((ConfigurationEntryImpl) toWrite).getRawValues()) {
				Element element = doc.createElement("value");
				// Concatenating with an empty string turns each value into text, so a null value
				// is written as the word null.
				element.setTextContent("" + value);
				root.appendChild(element);
			}
			// The folder is created just before writing, so the first write works when it is
			// missing; the result is not checked, and a failure surfaces as the transform's
			// exception.
			dir.mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			log.warn("Error writing: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * One stored value comes back as it is, several as a list.
	 */
	@Override
	protected Object getOverridenValue(ConfigurationEntry entry) {
		File file = fileFor(entry);
		if (!file.exists())
			return null;
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("value");
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < nodes.getLength(); i++)
				values.add(nodes.item(i).getTextContent());
			// Example: one value element gives that String; two give a two-item list; none gives
			// an empty list rather than null.
			return values.size() == 1 ? values.get(0) : values;
		} catch (Exception e) {
			log.warn("Error reading: " + file.getAbsolutePath(), e);
			return null;
		}
	}

	@Override
	public boolean hasOverridenValue(ConfigurationEntryImpl entry) {
		// Only existence is checked, so a file that is present but cannot be parsed still counts
		// here, while getOverridenValue returns null for it.
		return fileFor(entry).exists();
	}

	@Override
	public String getSource() {
		return dir.getAbsolutePath();
	}

	private File fileFor(ConfigurationEntry entry) {
		return new File(dir, entry.getName() + ".xml");
	}
}

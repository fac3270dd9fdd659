package ca.pelvirex.java.config;

import ca.pelvirex.java.annotations.Register;

import java.util.Vector;

/**
 * Implemented by an object to be responsible for 
 * populating values from a source such
 * as property file, and for
 * writing entries to that source
 *
 */

@Register
public interface ConfigurationPersister extends ConfigurationMonitor{

	/**
	 * Called after persister bean has been constructed
	 */
	public void init();

	/**
	 * Overrides the default value for the configuration entry
	 */
	public void setOverridenValue(ConfigurationEntry configurationEntry);
	
	
	public String getSource();
	/**
	 * Writes pending entries to the source. ConfigurationPersisterImpl calls it from its
	 * background thread and at shutdown.
	 */
	public void flush();
	/**
	 * writes all of the configuration entries in a list
	 * @param toWrite
	 */
	public void write(Vector<ConfigurationEntry> toWrite);
	
	/**
	 * writes the configuration entry
	 */
	public void write(ConfigurationEntry entry);
}

package ca.pelvirex.java.config;

/**
 * classes that implement this interface
 * may register themselves to be notified
 * when a configuration entries are
 * changed
 *  
 *
 */
public interface ConfigurationMonitor {

	/**
	 * Called after a configuration entry changes (values or defaults)
	 * @param e the entry
	 */
	void onChange(ConfigurationEntry e);
}

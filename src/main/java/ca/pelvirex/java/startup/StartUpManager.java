/*
 * Loads the classes registered under StartUp when notifyStartup is called, and does nothing when
 * none are registered.
 */
package ca.pelvirex.java.startup;

import ca.pelvirex.java.resource.ResourceValue;

public class StartUpManager {

	public static void notifyStartup() {
		if (ResourceValue.hasRegisteredClasses(StartUp.class)) {
			ResourceValue.loadRegisteredClasses(StartUp.class);
		}
	}

}

/*
 * Covers both lifecycle ends: StartUpManager loading class names listed under the StartUp
 * resource, and ShutDown.now publishing a ShutdownEvent and running registered hooks.
 */
package ca.pelvirex.java.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.shutdown.ShutDown;
import ca.pelvirex.java.shutdown.ShutdownEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartUpTest {
	static boolean started;

	/**
	 * The static initializer sets started, so the assertion shows that the listed class was
	 * actually initialized and not just named.
	 */
	public static class Started implements StartUp {
		static {
			started = true;
		}
	}

	@Test
	public void startupLoadsRegisteredClassesAndShutdownNotifies() throws Throwable {
		ResourceValue.add("StartUp", Started.class.getName());
		try {
			StartUpManager.notifyStartup();
		} finally {
			// The resource is cleared in finally so the added entry never leaks into other cases,
			// even if startup throws.
			ResourceValue.clear();
		}
		assertTrue(started);

		List<String> told = new ArrayList<String>();
		MessageBus.subscribe(ShutdownEvent.class, (notifier, event) -> told.add("event " + notifier));
		ShutDown.register(() -> told.add("deinitialized"));
		ShutDown.now();
		// The event subscriber runs before the registered deinitializer, and the notifier prints
		// as "shutdown".
		assertEquals("[event shutdown, deinitialized]", told.toString());
	}
}

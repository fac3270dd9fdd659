/*
 * Drives BasicApplet's setup with a hand-built AppletStub that serves parameters from a map and
 * returns null for the document base, code base and context. The first applet is initialised
 * inside a packed Frame and checked for reaching doInit, for its background and id taken from
 * parameters, and for a visible Error dialog after it asks for a missing required parameter. The
 * second applet gets a recording JSObject window with debugging on, to check which page functions
 * init ends up calling.
 */
package ca.pelvirex.java.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;

import netscape.javascript.JSObject;

import org.junit.Assume;
import org.junit.Test;

/**
 * An applet in a Frame with its own stub, as no browser plug-in exists to host it.
 */
public class BasicAppletTest {
	/**
	 * Its doInit only sets a flag, so the test can tell that init reached it.
	 */
	public static class SampleApplet extends BasicApplet {
		private static final long serialVersionUID = 1L;
		boolean initialized;

		@Override
		protected void doInit() {
			initialized = true;
		}
	}

	@Test
	public void appletInitialisesFromItsParametersAndShowsErrors() throws Exception {
		// Skips instead of failing without a display, since Frame and JDialog need one.
		Assume.assumeFalse("needs a display, e.g. xvfb-run", GraphicsEnvironment.isHeadless());
		// Shared with the stub, so keys added later, such as the debug function name, are also
		// seen by the second applet.
		Map<String, String> params = new HashMap<String, String>();
		// #00FF00 has the same RGB as Color.GREEN, which the assertion below expects back from
		// getBackground.
		params.put("bgcolor", "#00FF00");
		params.put("id", "sample");
		AppletStub stub = new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		};
		SampleApplet applet = new SampleApplet();
		applet.setStub(stub);
		Frame frame = new Frame("applet");
		frame.add(applet);
		frame.pack();
		applet.init();
		assertTrue(applet.initialized);
		assertEquals(Color.GREEN, applet.getBackground());
		assertEquals("sample", applet.getId());
		// With no window object set, callJS is expected to return null rather than throw.
		assertNull(applet.callJS("appletInit"));

		// The missing parameter gives null and should also open the Error dialog that the loop
		// below looks for.
		assertNull(applet.getRequiredParameter("missing"));
		boolean shown = false;
		// Every window the JVM knows of is scanned, since no call returns the dialog itself.
		for (Window window : Window.getWindows())
			shown |= window instanceof JDialog && "Error".equals(((JDialog) window).getTitle()) && window.isVisible();
		assertTrue(shown);
		frame.dispose();

		// With debugging on, the page's debug function is called for each message, but its own
		// calls are not debugged in turn.
		List<String> called = new ArrayList<String>();
		SampleApplet traced = new SampleApplet();
		traced.setStub(stub);
		// Assigned directly to the field, so the applet calls this object; each call is recorded
		// by name and returns null.
		traced.window = new JSObject() {
			public Object call(String name, Object... args) {
				called.add(name);
				return null;
			}

			public Object eval(String code) {
				return null;
			}

			public Object getMember(String name) {
				return null;
			}

			public void setMember(String name, Object value) {
			}

			public void removeMember(String name) {
			}

			public Object getSlot(int index) {
				return null;
			}

			public void setSlot(int index, Object value) {
			}
		};
		traced.debugIsEnabled = true;
		// Added to the shared map before init, so the stub serves it to the second applet.
		params.put("funcNameHandleDebug", "onDebug");
		traced.init();
		assertTrue(traced.initialized);
		// The last recorded call must be appletInit, so nothing the debug function triggered was
		// recorded after it.
		assertEquals("appletInit", called.get(called.size() - 1));
	}
}

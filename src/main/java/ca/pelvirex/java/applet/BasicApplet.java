/*
 * Base class for applets that talk to their host page's JavaScript. init() fetches the page window
 * by reflection, reads applet parameters and the background colour, then runs the subclass's
 * doInit() and calls the page's appletInit function. Every call to a page function goes through
 * callJS, which returns null when there is no window or no function name, so callbacks named by
 * parameters (onclick, onmouseover, onmouseout, error and debug handlers) are all optional.
 * Failures go to onError, which reports to the page and to stderr.
 */
package ca.pelvirex.java.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * This class simply provides basic functionality for all applets
 * 
 */
public abstract class BasicApplet extends Applet implements DropTargetListener, MouseListener
{

	private static final long serialVersionUID = 1L;
	protected JSObject window; // The window.
	/**
	 * Set while onError is reporting, so a nested call during reporting returns at once instead of
	 * recursing.
	 */
	private boolean handlingError = false;
	/**
	 * Name of the page function that receives debug messages; null turns page debugging off and
	 * makes isDebugEnabled false.
	 */
	private String debugFunc;
	private String id;
	/**
	 * Independent of debugFunc: only this flag prints debug messages to stdout and traces the
	 * parameters of each callJS call.
	 */
	protected boolean debugIsEnabled = false;

	@Override
	public final void init() 
	{
		super.init();
				
		try
		{
			try
			{
				// The static getWindow is looked up by reflection so the class still runs when
				// JSObject lacks it. On any failure window stays null, which makes every callJS a
				// no-op.
				this.window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);
			}
			catch (NoSuchMethodException e0)
			{
				// Java's own jdk.jsobject no longer has getWindow, so there is no page to script.
			}
			catch (JSException | ReflectiveOperationException e1)
			{
				System.err.println("Cannot get a reference to the container window");
				e1.printStackTrace();
			}
			this.addMouseListener(this);
			// Read before the debug call below so the applet ID can reach the page.
			this.debugFunc = super.getParameter("funcNameHandleDebug");
			this.id = this.getParameter("id");
			this.debug("Applet ID: " + this.id);
			
			if(super.getParameter("bgcolor") != null)
				this.setBackground(colorFromString(super.getParameter("bgcolor"), Color.WHITE));

			// doInit runs only after parameters and background are set; init is final, so every
			// subclass keeps this order. Any Throwable from doInit or appletInit goes to onError.
			this.doInit();
			this.callJS("appletInit");
		}
		catch(Throwable e)
		{
			this.onError("Error initializing", e);
		}
	}

	protected abstract void doInit() throws Exception;
	
	public String getId() 
	{
		return this.id;
	}

	protected void onError(Throwable e)
	{
		this.onError(e.getMessage(), e);
	}
	protected void onError(String msg, Throwable e)
	{
		// The flag is cleared in finally, so the next error is reported normally.
		if(this.handlingError == true) // If we are already in the process of handling an error then this is probably an infinite loop.
			return;
		else
			this.handlingError = true;
		
		try
		{
			// Without funcNameHandleError, callJS returns null and only stderr gets the message.
			// The page function receives this applet and the text, e.g. "Error initializing:
			// boom".
			this.callJS(this.getParameter("funcNameHandleError"), this, msg + (e != null ? ": " + e.getMessage() : ""));
			System.err.println("ERROR: " + msg);
			if(e != null)
			{
				e.printStackTrace(System.err);
			}
		}
		catch(Throwable ee)
		{
			System.err.println("Error handling error");
			ee.printStackTrace(System.err);
		}
		finally
		{
			this.handlingError = false;
		}
	}
	
	protected Object callJS(String function, Object... parameters)
	{
		// A null result means any of these: no function, no window, a JS error, or a function that
		// returned nothing.
		if(function == null || this.window == null)
			return null;
		else
			try
			{
				// Not for the page's debug function itself, which debug() calls, or each call
				// would debug the next without end.
				if(this.debugIsEnabled && !function.equals(this.debugFunc))
				{
					this.debug("Calling JS function: " + function + " with params:");
					for(Object param : parameters)
					{
						this.debug("" + param);
					}
				}
				return this.window.call(function, parameters);
			}
			catch(JSException e)
			{
				System.err.println("error calling: " + function);
				e.printStackTrace(System.err);
				return null;
			}
	}

	protected String getRequiredParameter(String param)
	{
		String paramVal = super.getParameter(param);
		// showError opens a dialog, but the value is still returned even if null or empty, so
		// callers must check it.
		if(paramVal == null || paramVal.length() == 0)
		{
			this.showError("The required parameter: " + param + " was not given.");
		}
		return paramVal;
	}

	protected String getParameter(String name, String defaultVal) 
	{
		String val = super.getParameter(name);
		// Only null falls back to the default; an empty string from the page is returned as is.
		if(val == null)
		{
			val = defaultVal;
		}
		return val;
	}

	protected void showError(String string) 
	{
		JDialog dlg = new JDialog();
		dlg.setTitle("Error");
		dlg.setSize(400, 300);
		
		JTextArea txt = new JTextArea(string);
		dlg.add(txt);
		
		dlg.setVisible(true);
		System.err.println("ERROR: " + string);
	}

	protected boolean isDebugEnabled() 
	{
		return this.debugFunc != null;
	}
	
	protected void debug(String msg)
	{
		if(this.debugFunc != null)
		{
			this.callJS(debugFunc, this, msg);
		}
		if(this.debugIsEnabled)
		{
			System.out.println(msg);
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) 
	{
		debug("dragenter(" + dtde + ")");
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) 
	{
		debug("dragOver(" + dtde + ")");
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {}

	@Override
	public void dragExit(DropTargetEvent dte) 
	{
		debug("dragExit(" + dte + ")");
	}

	@Override
	public void drop(DropTargetDropEvent dtde) 
	{
		debug("drop: " + dtde);
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{
		this.debug("mouseclicked");
		this.callJS(this.getParameter("onclick"), this);
	}

	@Override
	public void mousePressed(MouseEvent e) 
	{
		this.debug("mousepressed");
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		this.debug("mousereleased");
	}

	@Override
	public void mouseEntered(MouseEvent e) 
	{
		this.debug("mouseEntered");
		this.callJSParameter("onmouseover", this);		
	}

	protected void callJSParameter(String methodName, Object... params) 
	{
		String mParam = this.getParameter(methodName);
		if(mParam != null)
		{
			this.callJS(mParam, params);
		}
	}

	protected JSObject getDocument() 
	{
		// Unlike callJS, this does not check window, so it throws a NullPointerException when the
		// page window could not be obtained.
		return (JSObject)this.window.getMember("document");
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{
		this.debug("mouseExited");
		this.callJSParameter("onmouseout", this);		
	}

	public static Color colorFromString(String name) throws NumberFormatException
	{
		try {
			// First tries a public static Color field such as "red". Any failure falls through to
			// Color.decode, where "#ff0000" is rewritten as "0xff0000" and decodes to red.
			Field field = Color.class.getField(name);
			return (Color) field.get(null);
		} catch (Exception e) {
			if(name.startsWith("#"))
			{
				name = "0x" + name.substring(1);
			}
			return Color.decode(name);
		}
	}


	public static Color colorFromString(String name, Color defaultColor)
	{
		try
		{
			return colorFromString(name);
		}
		catch ( NumberFormatException ee )
		{
			System.err.println("No color from name: " + name + " using default: " + defaultColor);
			return defaultColor;
		}
	}


}

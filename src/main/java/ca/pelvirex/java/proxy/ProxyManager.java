/*
 * Finds registered ProxyPlugin classes, indexes them by the interfaces each one declares, and uses
 * that index to wrap newly constructed objects in a JDK dynamic proxy backed by a PluggableProxy
 * holding one plugin instance per matching plugin class. The constructor gets each plugin's
 * interfaces either from the static PROXIED value captured while the class initialises or from the
 * plugin's own getProxiedInterfaces. It orders plugins per interface by a key built from the
 * Position value and the class name. isProxyable computes and caches, per class, its interfaces
 * and ordered plugin list. newInstance depends on those caches, so it calls isProxyable first.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.TextUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ProxyManager
{

	private static final Logger log=Logger.getLogger(ProxyManager.class);

	private static ProxyManager instance;

	public static ProxyManager getInstance()
	{
		// The shared manager is created on first use and reused afterwards.
		if(ProxyManager.instance==null)
			ProxyManager.instance=new ProxyManager();
		return ProxyManager.instance;
	}

	@SuppressWarnings("unchecked")
	private List<Class<ProxyPlugin>>pluginClasses=new ArrayList<Class<ProxyPlugin>>();
	/**
	 * For each interface, a TreeMap from ordering key to plugin class, so iteration follows key
	 * order.
	 */
	private final Map<Class<?>,Map<String,Class<?>>> pluginsByInterface=new HashMap<Class<?>,Map<String,Class<?>>>();
	private final Map<Class<?>,Boolean> isProxiedClasses=new HashMap<Class<?>,Boolean>();
	private final Map<Class<?>,List<Class<?>>> pluginClassesByClass=new HashMap<Class<?>,List<Class<?>>>();
	private final Map<Class<?>,Class<?>[]> interfacesByClass=new HashMap<Class<?>,Class<?>[]>();
	/**
	 * Static so that values captured during class initialisation are available to every manager;
	 * keyed by plugin class name.
	 */
	private static final Map<String,Class<?>[]> proxiedByName=new HashMap<String,Class<?>[]>();

	public ProxyManager()
	{
		// Every plugin sets the one PROXIED field of ProxyPlugin as its class initialises, once per
		// process, so the value is read right after each plugin class is initialised, one class at
		// a time, and kept for every later manager.
		synchronized(ProxyManager.proxiedByName)
		{
			for(final ResourceValue val:ResourceValue.loadRegisteredValues(ProxyPlugin.class))
			{
				if(ProxyManager.proxiedByName.containsKey(val.value))
					continue;
				// Cleared first, so a plugin that never sets PROXIED records null rather than the
				// previous plugin's array.
				ProxyPlugin.PROXIED=null;
				try
				{
					// Loading the class runs its static initialiser. A class that fails to load is
					// not recorded, so a later manager tries it again.
					Class.forName(val.value);
				}catch(final Throwable e)
				{
					continue;
				}
				ProxyManager.proxiedByName.put(val.value, ProxyPlugin.PROXIED);
			}
		}
		this.pluginClasses=ResourceValue.loadRegisteredClasses(ProxyPlugin.class);

		if(this.pluginClasses==null)
			return;

		for(final Class<?> pluginClass:this.pluginClasses)
		{
			Method getProxiedInterfacesMethod=null;
			try
			{
				getProxiedInterfacesMethod=ReflectionCache.getCache(pluginClass).getDeclaredMethod("getProxiedInterfaces");
			}catch(final NoSuchMethodException e)
			{
				throw new RuntimeException("The plugin proxy class: "+pluginClass.getName()+" must implement the method: getProxiedInterfaces()"
						,e);
			}
			if(getProxiedInterfacesMethod!=null)
			{
				Class<?>[]interfaces=null;
				try
				{
					// If the method found is ProxyPlugin's own getter, calling it now would return
					// whatever PROXIED currently holds, so the value captured for this class is
					// used instead. Otherwise the plugin's static method is invoked; its receiver
					// argument is ignored for static methods.
					interfaces=getProxiedInterfacesMethod.getDeclaringClass().equals(ProxyPlugin.class)
							?ProxyManager.proxiedByName.get(pluginClass.getName())
							:(Class<?>[])getProxiedInterfacesMethod.invoke(pluginClass);
				}catch(final IllegalArgumentException e)
				{
					ProxyManager.log.warn(
							"Error invoking\nmethod: "+ClassUtil.createMethodSignature(getProxiedInterfacesMethod)+"\n"+
									"within: "+pluginClass.getName()
							,e);
				}catch(final IllegalAccessException e)
				{
					ProxyManager.log.warn(
							"Error accessing\nmethod: "+ClassUtil.createMethodSignature(getProxiedInterfacesMethod)+"\n"+
									"within: "+pluginClass.getName()
							,e);
				}catch(final InvocationTargetException e)
				{
					ProxyManager.log.warn(
							"Error invoking\nmethod: "
									+ClassUtil.createMethodSignature(getProxiedInterfacesMethod)+"\n"+
									"within: "+pluginClass.getName()
							,e);
				}
				// A plugin with no interfaces, from either source, is logged and left out of every
				// index.
				if(interfaces==null)
				{
					log.error("DEVELOPER: Please set all classes to be proxied via \n"
							+"static {\n"
							+"\tPROXIED=new Class<?>[]{MyInterface.class,MyOtherInterface.class};\n"
							+"}\n"
							+"within: "+pluginClass.getName()
							);
					ProxyManager.log.warn(
							"Skipping incomplete plugin: "+pluginClass.getName()
					);
					continue;
				}
				for(int i=0;i<interfaces.length;i++)
				{
					final Class<?>interfaceClass=interfaces[i];
					/* determine the position of this plugin in relation to others */
					int pos=50;
					// Without a Position annotation the plugin sorts at 50. Because the key adds
					// the class name to the padded position, plugins at the same position get
					// distinct keys and sort by name.
					if(pluginClass.isAnnotationPresent(Position.class))
						pos=pluginClass.getAnnotation(Position.class).value();
					/* determine the key used for ordering */
					final String key=TextUtil.pad(""+pos, 3,"0",false,true)+pluginClass.getName();
					/* mark this as an interface to be handled */
					Map<String,Class<?>>pluginsByPosition=this.pluginsByInterface.get(interfaceClass);
					if(pluginsByPosition==null)
					{
						pluginsByPosition=new TreeMap<String,Class<?>>();
						this.pluginsByInterface.put(interfaceClass, pluginsByPosition);
					}
					// A plugin that lists the same interface twice produces the same key, so it is
					// stored only once.
					pluginsByPosition.put(key, pluginClass);
				}
			}
		}

		if(this.pluginsByInterface.isEmpty())
		{
			if(log.isDebugEnabled()) ProxyManager.log.debug("Not proxying any interfaces");
		}else
		{
			for(final Class<?>interfaceClass:this.pluginsByInterface.keySet())
			{
				String msg="Proxying calls to: "+interfaceClass.getName()+" with plugins (in order):\n";
				final Map<String,Class<?>>pluginClassesByKey=this.pluginsByInterface.get(interfaceClass);
				for(final String pluginClassKey:pluginClassesByKey.keySet())
					msg+="\t"+TextUtil.pad(pluginClassesByKey.get(pluginClassKey).getName(), 60)+" ("+pluginClassKey+")\n";
				ProxyManager.log.info(msg);
			}
		}
	}

	public Object newInstance(final Class<?> forClass)
		throws RuntimeException
	{
		// Null argument arrays select and call the public zero-argument constructor.
		return this.newInstance(forClass, null, null);
	}

	public Object newInstance(final Class<?> forClass,
			final Class<?>[] argClasses,
			final Object[] argValues)
		throws RuntimeException
	{

		// This must run before the lookups below, since it fills pluginClassesByClass and
		// interfacesByClass for forClass.
		final boolean isProxied=this.isProxyable(forClass);

		/* create a new instance of this class via reflection */
		Object objInstance=null;
		try
		{
			// Any failure is wrapped, including a missing public constructor for argClasses.
			objInstance=forClass.getConstructor(argClasses).newInstance(argValues);
		}catch(final Exception e)
		{
			throw new RuntimeException("Error invoking: "+ClassUtil.createMethodSignature(forClass,argClasses),e);
		}
		if(isProxied&&(this.pluginClasses!=null)&&(!this.pluginClasses.isEmpty()))
		{
			final List<Class<?>>currPlugClasses=this.pluginClassesByClass.get(forClass);
			final List<ProxyPlugin> plugins=new ArrayList<ProxyPlugin>();
			// Each plugin needs a public constructor taking Object and receives the real instance.
			// Plugins are created in key order.
			for(final Class<?> curr:currPlugClasses)
				try
				{
					final ProxyPlugin plug=
							(ProxyPlugin)curr.getConstructor(Object.class).newInstance(objInstance);
					plugins.add(plug);
				}catch(final NoSuchMethodException e)
				{
					throw new RuntimeException("Requires a constructor: "+
							ClassUtil.createMethodSignature(curr,new Class[]{Object.class}));
				}catch(final Exception e)
				{
					throw new RuntimeException("Error constructing via: "
							+ClassUtil.createMethodSignature(curr,new Class[]{Object.class})
						,e);
				}

			final PluggableProxy proxy=new PluggableProxy(objInstance,plugins);
			final Class<?>[] interfaces=this.interfacesByClass.get(forClass);
			// A JDK proxy implements only the cached interfaces, so the result can be cast to
			// those interfaces but not to forClass.
			return java.lang.reflect.Proxy.newProxyInstance(objInstance.getClass().getClassLoader(),
					interfaces, proxy);
		}
		return objInstance;
	}

	public boolean isProxyable(final Class<?> forClass)
	{
		// With no plugins registered, the answer is false and nothing is cached.
		if(this.pluginClasses.isEmpty())
			return false;
		Boolean isProxied=this.isProxiedClasses.get(forClass);
		if(isProxied!=null)
			return isProxied;

		/* determine all interfaces of this class and its superclass */
		final Class<?>[] interfaceAry=ReflectionCache.getCache(forClass).getAllInterfaces();
		if((interfaceAry==null)||(interfaceAry.length==0))
			isProxied=false;
		else
		{
			this.interfacesByClass.put(forClass, interfaceAry);
			/* determine which plugins are required for this class */
			final Map<String,Class<?>> pluginClassesByKey=new TreeMap<String,Class<?>>();
			for(final Class<?> interfaceClass:interfaceAry)
			{
				final Map<String,Class<?>> interfacePlugins=this.pluginsByInterface.get(interfaceClass);
				if(interfacePlugins!=null)
					pluginClassesByKey.putAll(interfacePlugins);
			}

			/* get the uniqued plugin classes ordered by their key */
			final List<Class<?>> ifPluginClasses=new ArrayList<Class<?>>(pluginClassesByKey.values());
			this.pluginClassesByClass.put(forClass, ifPluginClasses);

			isProxied=!pluginClassesByKey.isEmpty();
		}
		/* remember whether this class needs proxying */
		this.isProxiedClasses.put(forClass, isProxied);
		if(isProxied)
		{
			String msg="Proxying class: "+forClass.getName()+" with:\n";
			for(final Class<?>curr:this.pluginClasses)
				msg+="\t"+curr.getName()+"\n";
			ProxyManager.log.info(msg);
		}else if(log.isDebugEnabled()) 
			ProxyManager.log.debug("Not proxying: "+forClass.getName());
		

		return isProxied;
	}

}

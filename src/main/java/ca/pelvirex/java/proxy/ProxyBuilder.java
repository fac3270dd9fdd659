/*
 * Builds a CGLib subclass proxy around an existing instance. The constructor picks the class to
 * subclass; when the instance is already a Proxy, it uses that proxy's resolved class instead. The
 * fluent methods collect extra interfaces, per-method interceptors, a default interceptor and
 * CustomInterceptors as builder state. build() then passes all of this to a new CallbackHandler,
 * which also supplies the interfaces the Enhancer implements. It creates the instance, copies
 * instance fields across from the original and finally calls init on each custom interceptor, so
 * configuration must be complete before build().
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.core.CodeGenerationException;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.apache.log4j.Logger;

public class ProxyBuilder
{

	private static final Logger log=LogManager.declareLogger();
	private final List<Class<?>> interfaces=new ArrayList<Class<?>>();
	private final ReflectionCache<? extends Object> cache;
	private final Map<Method,MethodInterceptor> handlerByMethod=new HashMap<Method,MethodInterceptor>();
	private MethodInterceptor defaultHandler;
	private boolean copyFields=true;
	private final List<CustomInterceptor> customInterceptors=new ArrayList<CustomInterceptor>();
	private boolean implementProxy=true;
	private final Object toProxy;
	private Class<?extends Object> resolvedClass;

	public ProxyBuilder(final Object object)
	{
		/* proxy an instance */
		this.toProxy=object;
		// A Class argument is rejected because the builder proxies an instance; without this check
		// java.lang.Class itself would become the superclass.
		if(object instanceof Class)
			throw new RuntimeException("Expected object argument.  Pass instance of: "+((Class<?>)object).getName());
		this.resolvedClass=object.getClass();
		// Wrapping an existing proxy subclasses the class it reports as resolved, not its
		// generated class.
		if(object instanceof Proxy)
			this.resolvedClass=((Proxy)object).getResolvedClass();
		this.cache=ReflectionCache.getCache(resolvedClass);
	}

	/** Allows a proxy to be defined for a class that does not implement the declared interface **/
	public ProxyBuilder addInterface(final Class<?> anInterface)
	{
		if(!interfaces.contains(anInterface))
			interfaces.add(anInterface);
		return this;
	}

	/** Take action on a per-method class **/
	public ProxyBuilder setMethodCallback(final Method m,final MethodInterceptor handler)
	{
		handlerByMethod.put(m, handler);
		return this;
	}

	/** Take action on a set of methods by name **/
	public ProxyBuilder setMethodCallback(final String methodName,final MethodInterceptor handler)
	{
		// All overloads with this name get the same handler, and a name that matches no declared
		// method adds nothing. Later calls replace earlier handlers for the same Method.
		for(final Method m:cache.getDeclaredMethods())
			if(m.getName().equals(methodName))
				handlerByMethod.put(m, handler);
		return this;
	}

	/** Take action on methods that aren't explicitly declared callbacks **/
	public ProxyBuilder setDefaultCallback(final MethodInterceptor handler)
	{
		// Registering a CustomInterceptor default also maps its interfaces' methods and its own
		// methods to it, and queues its init call for after build().
		if(handler instanceof CustomInterceptor)
			addInterceptor((CustomInterceptor)handler);
		defaultHandler=handler;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T>T build()
	{
		final Enhancer enhancer=new Enhancer();

		enhancer.setSuperclass(resolvedClass);

		// When the target is itself a proxy, its handler is handed to the new one as the extended
		// handler.
		CallbackHandler extended=null;
		if(toProxy instanceof Proxy)
			extended=((Proxy)toProxy).getCallbackHandler();
		final CallbackHandler handler=new CallbackHandler(interfaces, extended);

		handler.setResolvedClass(getResolvedClass(toProxy));
		
		// On by default; dontImplementProxy() turns it off. The cast to Proxy after create()
		// requires the generated class to implement Proxy.
		if(implementProxy)
			handler.implementProxy();

		/* set default callback handlers by method */
		for(final Method m:handlerByMethod.keySet())
			handler.setMethodCallback(m, handlerByMethod.get(m));
		
		// The Enhancer's interfaces come from the handler, which was built from this builder's
		// interface list and any extended handler.
		enhancer.setInterfaces(handler.getAdditionalInterfaces());

		/* set the default callback method */
		if(defaultHandler!=null)
			handler.setDefaultCallback(defaultHandler);
		enhancer.setCallback(handler);

		try
		{
			// create() calls the superclass's zero-argument constructor; when there is none, the
			// IllegalArgumentException branch below applies.
			final T result=(T)enhancer.create();
			copyFields(toProxy, (Proxy)result);
	
			/* initialize all custom interceptors */
			for(final CustomInterceptor curr:customInterceptors)
				curr.init((Proxy)result);
	
			return result;
		} catch(final CodeGenerationException e)
		{
			/* report on CGLib problems */
			final Throwable cause=e.getCause();
			// The access error sits two causes deep. For example, a message ending "cannot access
			// its superinterface a.B" yields ifaceName "a.B" for the hint. In every case the
			// original exception is rethrown.
			if(cause!=null)
			{
				final Throwable innerCause=cause.getCause();
				if(innerCause instanceof IllegalAccessError)
				{
					final String msg=innerCause.getMessage();
					final String toFind="cannot access its superinterface ";
					final int pos=msg.indexOf(toFind);
					if(pos>-1)
					{
						final String ifaceName=msg.substring(pos+toFind.length());
						log.error(
								"\nCannot acces interface: "+ifaceName+"\n"+
										"Ensure it is declared as public:\n"+
										"public interface "+ifaceName+" {...}");
					}
				}
			}
			throw e;
		}catch(final IllegalArgumentException e)
		{
			// Only adds a log hint naming the instance's class; the exception is rethrown
			// unchanged.
			if(e.getMessage().contains("Superclass has no null constructors"))
				log.error("A zero parameter constructor is required for: "+
						toProxy.getClass().getName()+".  Add this:\n"+
						"\tprotected "+toProxy.getClass().getSimpleName()+"() {\n"+
						"\t\tsuper();\n"+
						"\t}");
			throw e;
		}

	}

	/** Makes sure all additional fields are carried over **/
	private void copyFields(final Object from,final Proxy to)
	{
		if(!copyFields)
			return;

		// Walks from the instance's concrete class up its superclasses and stops at any class
		// whose name starts with "java", so fields of Object and other JDK classes are not copied.
		for(Class<?>currClass=this.toProxy.getClass();(currClass!=null)&&(!currClass.getName().startsWith("java"));currClass=currClass.getSuperclass())
		{
			final ReflectionCache<?> cache=ReflectionCache.getCache(currClass);
			final Collection<Field> fields=cache.getDeclaredFields();

			for(final Field curr:fields)
			{
				final String name=curr.getName();
				// Generated CGLib fields and static fields are skipped. Values are assigned by
				// reference, so the proxy and the original share any mutable field objects.
				if((!name.startsWith("CGLIB"))&&(!name.startsWith("CALLBACK"))&&(!Modifier.isStatic(curr.getModifiers())))
				{
					curr.setAccessible(true);
					try
					{
						final Object val=curr.get(this.toProxy);
						curr.set(to, val);
					}catch(final Exception e)
					{
						// A failure is printed and the loop continues, so that field keeps its
						// default value in the proxy.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Only methods declared directly on toImplement are routed to mi; inherited interface methods
	 * are not.
	 */
	public ProxyBuilder addInterceptor(Class<?> toImplement,MethodInterceptor mi)
	{
		addInterface(toImplement);
		for(Method m:toImplement.getDeclaredMethods())
			setMethodCallback(m, mi);
		return this;
	}

	/**
	 * Duplicates are detected with contains, so an equal interceptor is initialised only once. Its
	 * method mappings still overwrite any earlier handler for the same Method.
	 */
	public ProxyBuilder addInterceptor(final CustomInterceptor ci)
	{
		if(!customInterceptors.contains(ci))
			customInterceptors.add(ci);

		/* include declared interfaces */
		for(final Class<?> iface:ci.getInterfaces())
		{
			addInterface(iface);
			/* alert the callback handler of individually overriden methods */
			for(final Method m:iface.getDeclaredMethods())
				handlerByMethod.put(m, ci);
		}

		/* include callbacks for declared methods */
		for(final Method curr:ci.getMethods())
			handlerByMethod.put(curr, ci);
		return this;
	}

	public void dontCopyFields()
	{
		this.copyFields=false;
	}

	public void dontImplementProxy()
	{
		this.implementProxy=false;
	}
	
	public static Class<?>getResolvedClass(Object ofObject)
	{
		if(!(ofObject instanceof Proxy))
			return ofObject.getClass();
		return ((Proxy)ofObject).getResolvedClass();
	}
	

}

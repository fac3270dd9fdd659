/*
 * Describes one Java method as a named argument specification. create picks the spec class once,
 * and the Method constructor reads the signature, parameter annotations and return type into
 * Argument objects. invoke then pulls values for those arguments from an ArgumentContext and calls
 * the method reflectively. Signatures are rebuilt from the argument types by createSignature,
 * which boxes int, long, double and boolean. Specs made with the name and description constructor
 * skip introspection, so they have no method, return argument or declaring class.
 */
package ca.pelvirex.java.spec;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Optional;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains the spec for the given method signature
 */
@MapTo.XMLMapTo("method")
public class MethodSpecification extends ArgumentSpecification
{
	private static final Logger          log        = Logger.getLogger(MethodSpecification.class);

	/**
	 * Resolved on the first create call and then reused for every later one; it holds either the
	 * class loaded by name below or MethodSpecification itself.
	 */
	private static Class<?>              specClass;

	public static MethodSpecification create(Method inMethod)
	{
		if (specClass == null)
		{
			// look to see if we are using a secure method spec,
			// {@see SecureMethodSpecification}
			try
			{
				specClass = Class.forName("org.pelvirex.security.spec.SecureMethodSpecification");
			}
			catch (ClassNotFoundException e)
			{
				specClass = MethodSpecification.class;
			}
		}
		try
		{
			// The instance is built through the one-argument Method constructor of whichever class
			// was chosen, so that class must declare such a constructor; an InstantiationException
			// becomes an unchecked RuntimeException.
			return (MethodSpecification) ReflectionCache.getCache(specClass).construct(new Class<?>[] { Method.class }, new Object[] { inMethod }, true);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("Critical error creating class: " + specClass.getName(), e);
		}
	}

	/**
	 * If used, specifies that the given method should be set as being the
	 * "default" call for this service.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefaultMethod
	{
		boolean value() default true;
	}

	/**
	 * Allows definition of a given method, in annotation, that can be used to
	 * create the arguments for the given method spec
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MethodArgumentSpecifier
	{
		/**
		 * If used with a method, the name of the method that will be used to
		 * create the argument specifications for the current method
		 */
		String value();
	}

	@XMLIgnore
	public transient Method method;

	@XMLIgnore
	private final transient List<String> argStrs     = new ArrayList<String>();

	@XMLNodeType("attribute")
	@GetMethod("getSignature")
	private String                       signature;

	@GetMethod("inClass")
	private Class<?>                     inClass     = null;

	private Argument                     returnArgument = null;
	/**
	 * Starts as an empty array so getExceptionTypes does not return null for specs that were never
	 * introspected.
	 */
	private Class<? extends Throwable>[] exceptionTypes = new Class[0];

	protected MethodSpecification()
	{
	}

	public MethodSpecification(String name, String desc)
	{
		super(name, desc);
	}

	protected MethodSpecification(Method inMethod) throws SpecificationException
	{
		super(inMethod.getName(), inMethod.isAnnotationPresent(Description.class) ? inMethod.getAnnotation(Description.class).value() : null);
		this.method = inMethod;
		introspectMethodSpec();
	}

	public Argument getReturnArgument()
	{
		return returnArgument;
	}

	public boolean hasReturnValue()
	{
		return returnArgument != null;
	}

	public Class<? extends Throwable>[] getExceptionTypes()
	{
		return exceptionTypes;
	}

	public Class<?> inClass()
	{
		return method != null ? method.getDeclaringClass() : null;
	}

	/**
	 * From the method of this spec, create the arguments, return argument and
	 * exception types
	 * 
	 * @throws SpecificationException
	 */
	protected void introspectMethodSpec() throws SpecificationException
	{
		if (method == null)
			return;
		String sig = method.toString();
		try
		{
			// The generic form keeps type arguments, which feed the return generic text and the
			// per-parameter type text below; if it fails, the plain toString form is used instead.
			sig = method.toGenericString();
		}
		catch (Throwable e)
		{
			log.warn("Error during generic string introspect", e);
		}
		int startPos = sig.indexOf("(");
		int endPos = sig.indexOf(")");

		// first need to divide up by return type
		String retGen = null;
		// Worked example: for "public java.util.List<java.lang.String>
		// find(int,java.util.Map<java.lang.String, java.lang.Integer>)" the text before "(" is cut
		// at its last space to "public java.util.List<java.lang.String>", so retGen becomes
		// "<java.lang.String>"; a non-generic return leaves retGen null.
		String retType = sig.substring(0, startPos);
		retType = retType.substring(0, retType.lastIndexOf(" "));
		int pos = retType.indexOf("<");
		if (pos > -1)
		{
			retGen = retType.substring(pos);
		}

		// In the same example the parameter text "int,java.util.Map<java.lang.String,
		// java.lang.Integer>" splits into "int" and the whole Map entry, index-aligned with
		// paramTypes.
		sig = sig.substring(startPos + 1, endPos);
		// With no parameters this gives one empty entry. That entry is never read, because the
		// loop below runs over the declared parameter count. Parameters are joined with "," and
		// type arguments with ", ", so a Map<K, V> parameter stays whole.
		String[] args = sig.split(",(?! )");
		Class<?>[] paramTypes = method.getParameterTypes();
		Annotation[][] paramAnnotations = method.getParameterAnnotations();
		if (paramAnnotations.length != paramTypes.length)
		{
			throw new SpecificationException("Malformed method declaration: " + method.getDeclaringClass().getName() + "." + method.getName() + "\n"
					+ "All parameters must have atleast a Description annotation");
		}
		for (int i = 0; i < paramAnnotations.length; i++)
		{
			Annotation[] currParamAnnotations = paramAnnotations[i];
			String name = null;
			String description = null;
			// Parameters are optional unless marked otherwise; if a parameter carries both
			// Optional and Required, whichever is read last decides.
			boolean optional = true;
			for (int j = 0; j < currParamAnnotations.length; j++)
			{
				Annotation curr = currParamAnnotations[j];
				if (curr instanceof Description)
				{
					description = ((Description) curr).value();
				}
				else if (curr instanceof Markup.ParamName)
				{
					name = ((Markup.ParamName) curr).value();
				}
				else if (curr instanceof Optional)
				{
					optional = ((Optional) curr).value();
				}
				else if (curr instanceof Required)
				{
					optional = !((Required) curr).value();
				}
				else
				{
					// Any other annotation is only logged and does not stop the parameter from
					// being added.
					log.warn("Unrecognized annotation: " + curr.getClass().getName() + "\n" + "for param: " + j + " of method: " + method.getDeclaringClass().getName() + "." + method.getName()
							+ "\n" + "passthru annotations not yet supported.");
				}
			}
			if (name == null)
				name = "param" + i;
			// Each argument gets its chosen name plus the positional alias "paramN", so without
			// ParamName both entries read e.g. "param2"; args[i] supplies that parameter's generic
			// type text.
			Argument arg = createArgByType(new String[] { name, "param" + i }, description, paramTypes[i], args[i]);
			if (optional)
			{
				arg.setIsOptional();
			}
			// Arguments are added in declaration order, which invoke depends on when it pairs
			// positions in getArguments() with the method's parameters.
			addArg(arg);
		}

		Class<?> retClass = method.getReturnType();
		// A void method leaves returnArgument null, so hasReturnValue reports false.
		if (retClass != null && !retClass.equals(Void.TYPE))
		{
			String retDesc = null;
			if (method.isAnnotationPresent(Markup.ReturnDescription.class))
			{
				retDesc = method.getAnnotation(Markup.ReturnDescription.class).value();
			}
			returnArgument = createArgByType(new String[] { "return" }, retDesc, retClass, retGen);
		}

		exceptionTypes = (Class[]) method.getExceptionTypes();

		// Stored in the field returned by getDeclaringClass, while inClass() reads the class from
		// method on each call.
		inClass = method.getDeclaringClass();

		log.debug("Introspected method: " + this);
	}

	/**
	 * Generate the return argument with no details, neither description or
	 * generic details
	 * 
	 * @param type
	 * @return The spec'd return argument
	 */
	public Argument specReturnArgument(Class<?> type)
	{
		// Replaces any introspected return argument, dropping its description and generic text.
		this.returnArgument = createArgByType(new String[] { "return" }, "returns", type, null);
		return returnArgument;
	}

	public Object invoke(Object on, ArgumentContext ctx) throws IllegalArgumentException, IllegalAccessException, Throwable
	{
		// The values are positional and go unchanged to Method.invoke, so their order must match
		// the method's parameter list.
		Object[] vals = getArgumentValues(ctx);

		if (log.isDebugEnabled())
		{
			String actualSig = method.getName() + "(";
			for (int i = 0; i < vals.length; i++)
			{
				Object curr = vals[i];
				if (curr == null)
				{
					actualSig += method.getParameterTypes()[i].getName();
				}
				else
				{
					actualSig += curr.getClass().getName();
				}
				Argument arg = getArguments().get(i);
				actualSig += " " + arg.getPrimaryName();
				if (i + 1 < vals.length)
					actualSig += ",";
			}
			actualSig += ")";

			String where = "";
			for (int i = 0; i < vals.length; i++)
			{
				Argument arg = getArguments().get(i);
				actualSig += " " + arg.getPrimaryName();
				Object curr = vals[i];
				where += ("\t" + arg.getPrimaryName() + "=" + curr + "\n");
			}
			log.debug("Invoking method:\n" + " sig: " + getSignature() + "\n" + " as: " + actualSig + "\n" + "where:\n" + where);
		}

		try
		{
			Object result = null;
			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("Invoking: " + getSignature() + " cleared security.");
				}
				result = method.invoke(on, vals);
			}
			catch (IllegalArgumentException e)
			{
				// Rebuilds the failure with the spec's signature and the values' string forms,
				// e.g. "with args: (5, null)".
				String argStr = "";
				for (int i = 0; i < vals.length; i++)
				{
					argStr += vals[i];
					if ((i + 1) < vals.length)
						argStr += ", ";
				}
				throw new IllegalArgumentException("IllegalArgumentException invoking: " + getSignature() + " with args: (" + argStr + ")");
			}
			catch (IllegalAccessException e)
			{
				try
				{
					// When the method is not accessible, the public method with the same name and
					// parameter types is looked up on the target's runtime class, made accessible
					// and invoked, and this spec keeps that Method for later calls. If no such
					// public method exists, the NoSuchMethodException from getMethod propagates as
					// a Throwable.
					Method tm = on.getClass().getMethod(method.getName(), method.getParameterTypes());
					tm.setAccessible(true);
					result = tm.invoke(on, vals);
					method = tm;
				}
				catch (IllegalArgumentException ee)
				{
					throw new RuntimeException("Error invoking method on service class: " + on.getClass().getName(), ee);
				}
			}
			return result;
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflection wrapper so callers receive the exception that the invoked
			// method itself threw.
			throw e.getCause();
		}
	}

	public String getSignature()
	{
		// Built from the argument types rather than from method, so it also works for specs made
		// from a name and description; e.g. "add" with int and String arguments gives
		// "add(java.lang.Integer,java.lang.String)".
		List<Argument> args = getArguments();
		Class<?>[] params = new Class[args.size()];
		int pos = 0;
		for (Iterator<Argument> i = args.iterator(); i.hasNext();)
		{
			params[pos++] = i.next().getType();
		}
		return createSignature(getName(), params);
	}

	public String getSimpleSignature()
	{
		List<Argument> args = getArguments();
		Class<?>[] params = new Class[args.size()];
		int pos = 0;
		for (Iterator<Argument> i = args.iterator(); i.hasNext();)
		{
			params[pos++] = i.next().getType();
		}
		// Same as getSignature but with simple class names, e.g. "add(Integer,String)".
		return createSignature(getName(), params, true);
	}

	public static String createSignature(String name, Class<?>[] params)
	{
		return createSignature(name, params, false);
	}

	public static String createSignature(String name, Class<?>[] params, boolean simple)
	{
		String sig = name + "(";
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				Class<?> curr = params[i];
				// Only int, long, double and boolean are boxed, so a float or char parameter keeps
				// its primitive name; a null params array gives "name()".
				if (int.class.equals(curr))
					curr = Integer.class;
				if (long.class.equals(curr))
					curr = Long.class;
				if (double.class.equals(curr))
					curr = Double.class;
				if (boolean.class.equals(curr))
					curr = Boolean.class;
				if (simple)
					sig += curr.getSimpleName();
				else
					sig += curr.getName();
				if (i < (params.length - 1))
				{
					sig += ",";
				}
			}
		}
		return sig + ")";
	}

	public static String createSignature(Method method)
	{
		return createSignature(method.getName(), method.getParameterTypes());
	}

	public Class<?> getDeclaringClass()
	{
		return inClass;
	}
}

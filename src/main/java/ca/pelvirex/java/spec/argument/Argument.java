/*
 * Holds one argument's names, description, type, default value and required or unary flags, and
 * resolves its value from an ArgumentContext. A provided value comes first, then the default in
 * instanceValue, and a required argument with neither throws. The constructor derives the
 * collection flag, enum constants as restrictions and the simple-type flag from the type. The
 * first name is the primary one used by getPrimaryName, toBriefString and getHelp.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Contains the spec for an argument on a set of arguments
 */
public class Argument
{

	@XMLNodeName("name")
	private List<String> names         = new ArrayList<String>();
	private String       description;

	/**
	 * Default value: when non-null it makes isProvided true and satisfies a required argument in
	 * _getValue.
	 */
	private Object       instanceValue;

	@XMLNodeType("attribute")
	boolean              required      = true;
	@XMLNodeType("attribute")
	boolean              unary         = false;
	@GetMethod("getTypeAsString")
	@SetMethod("setTypeAsString")
	private Class<?>     type;
	private String       displayName;

	private boolean      isCollection  = false;

	// If the argument is a collection, the class that the collection contains
	private Class<?>     containedClass;

	private List<Object> restrictions  = null;

	@XMLNodeType("attribute")
	private Integer      length;

	@XMLNodeType("attribute")
	private Boolean      isPassword;

	private List<AnnotationPair> annotations;

	@XMLNodeType("attribute")
	private boolean           isSimple;

	protected Argument()
	{

	}

	public Argument(String[] names, String description, String dflt, Class<?> type)
	{
		this(names, description, type);
		// The default is kept as the given String, not converted to type.
		this.instanceValue = dflt;
	}

	public Argument(String[] names, String description, Class<?> type)
	{
		this.names = TextUtil.arrayToList(names);
		this.description = description;
		this.type = type;
		// ReflectionCache decides whether type eventually implements Collection; a null type
		// counts as not a collection.
		isCollection = (type == null) ? false : ReflectionCache.getCache(type).eventuallyImplements(Collection.class);
		if (type != null && type.isEnum())
		{
			// For an enum type each constant's string form becomes a restriction, e.g. constants
			// RED and GREEN give "RED" and "GREEN".
			Object[] vals = EnumSet.allOf((Class<Enum>) type).toArray();
			for (int v = 0; v < vals.length; v++)
				addRestriction("" + vals[v]);
		}

		// Computed once here; later type changes through setIsUnary or setTypeAsString leave this
		// flag as it was.
		isSimple = isSimpleType();
	}

	protected void addRestriction(Object obj)
	{
		// Created lazily, so restrictions stays null for an argument that has none.
		if (restrictions == null)
			restrictions = new ArrayList<Object>();
		restrictions.add(obj);
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	private String getTypeAsString()
	{
		return type == null ? null : type.getName();
	}

	public String getDescription()
	{
		return description;
	}

	private void setTypeAsString(String typeName) throws ClassNotFoundException
	{
		type = Class.forName(typeName);
	}

	public Class<?> getType()
	{
		return type;
	}

	public Argument setInstanceValue(Object value)
	{
		instanceValue = value;
		return this;
	}

	public Argument setIsOptional()
	{
		required = false;
		return this;
	}

	public Argument setIsUnary()
	{
		unary = true;
		// Unary arguments are flags: the type is forced to boolean and the argument becomes
		// optional.
		type = boolean.class;
		setIsOptional();
		return this;
	}

	public Argument setIsSingleton()
	{
		return setIsUnary();
	}

	public boolean isProvided(ArgumentContext ctx)
	{
		// A default value counts as provided even when the context has no entry for this argument.
		return (ctx.wasProvided(this) || instanceValue != null);
	}

	private Object _getValue(ArgumentContext ctx) throws IllegalArgumentException
	{
		if (ctx.wasProvided(this))
		{
			// For an array value only the first element is used, e.g. {"a","b"} gives "a", and an
			// empty array gives null; getArgCtx cannot throw here because wasProvided already
			// found an entry.
			if (ctx.getArgCtx(this).value != null && ctx.getArgCtx(this).value.getClass().isArray())
			{
				Object ary = ctx.getArgCtx(this).value;
				if (Array.getLength(ary) == 0)
					return null;
				// Array.get also reads a primitive array such as int[].
				return Array.get(ary, 0);
			}
			return ctx.getArgCtx(this).value;
		}

		if (instanceValue != null)
			return instanceValue;

		// Reached only when there is neither a provided value nor a default.
		if (required)
		{
			throw new IllegalArgumentException("Expected value for:" + this);
		}

		return null;
	}

	public Object getValue(ArgumentContext ctx) throws IllegalArgumentException
	{
		return _getValue(ctx);
	}

	public String getValueAsString(ArgumentContext ctx) throws IllegalArgumentException
	{
		Object val = _getValue(ctx);
		if (val == null)
		{
			return null;
		}
		return "" + val;
	}

	public String[] getValueAsStrings(ArgumentContext ctx) throws ArgumentException
	{
		Object val = _getValue(ctx);
		if (val == null)
		{
			return null;
		}
		// Splits the value's string form on commas, e.g. "x,y" gives "x" and "y"; spaces around
		// the commas are kept.
		return ("" + val).split(",");
	}

	/**
	 * Returns a minimal version of the arg: &lt;name val&gt; if required and
	 * without default, [name val] otherwise
	 */
	public String toBriefString()
	{
		String briefStr = "";

		if (required && instanceValue == null)
		{
			// Because setIsUnary also makes the argument optional, unary arguments show as
			// "[name]", while a required argument without a default shows as "<name val>".
			briefStr += "<" + names.get(0) + (unary ? "" : " val") + ">";
		}
		else
		{
			briefStr += "[" + names.get(0) + (unary ? "" : " val") + "]";
		}

		return briefStr;
	}

	@Override
	public String toString()
	{
		String namesStr = TextUtil.toCSVString(names);

		// Subclasses can supply type text through getTypeName; the base returns "", so the
		// bracketed part holds only the default or REQUIRED, e.g. " (default: 80)", and unary
		// arguments show neither.
		String header = "  " + namesStr + ": " + (description != null ? " " + description : "");
		String spec = getTypeName();

		if (!unary)
		{
			if (instanceValue != null)
			{
				spec += (spec != "" ? "," : "") + "default: " + instanceValue;
			}
			else if (required)
				spec += (spec != "" ? "," : "") + "REQUIRED";
		}

		return header + (spec != "" ? " (" + spec + ")" : "");
	}

	protected String getTypeName()
	{
		return "";
	}

	public List<String> getNames()
	{
		return names;
	}

	public boolean isUnary()
	{
		return unary;
	}

	public boolean isSingleton()
	{
		return unary;
	}

	public boolean isRequired()
	{
		return required;
	}

	public String getPrimaryName()
	{
		return names.get(0);
	}

	public boolean hasDefaultValue()
	{
		return instanceValue != null;
	}

	public boolean isSimpleType()
	{
		return isSimpleType(getType());
	}

	public static boolean isSimpleType(Class<?> type)
	{
		// A null type counts as simple; float, short, char and all other classes do not.
		if (type == null)
			return true;
		return (type.equals(String.class) || type.equals(int.class) || type.equals(Integer.class) || type.equals(long.class) || type.equals(Long.class) || type.equals(boolean.class)
				|| type.equals(Boolean.class) || type.equals(double.class) || type.equals(Double.class) || type.isEnum());
	}

	public boolean isCollection()
	{
		return isCollection;
	}

	public Argument setContainedClass(Class<?> genType)
	{
		containedClass = genType;
		return this;
	}

	public Class<?> getContainedClass()
	{
		return containedClass;
	}

	public Argument setLength(int len)
	{
		length = len;
		return this;
	}

	public Argument setIsPassword()
	{
		isPassword = true;
		return this;
	}

	public void setAnnotations(Annotation[] annotations)
	{
		this.annotations = AnnotationPair.getPairs(annotations);
	}

	public String getStringValue(ArgumentContext ctx)
	{
		return getValueAsString(ctx);
	}

	public String[] getStringValues(ArgumentContext ctx) throws ArgumentException
	{
		return getValueAsStrings(ctx);
	}

	public Object getInstanceValue()
	{
		return instanceValue;
	}

	public String getHelp()
	{
		return getPrimaryName() + ": " + getDescription();
	}

}

package ca.pelvirex.java.source;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * TODO: handle inner classes declared within other classes...
 */

public class ClassSource extends MemberSource
{

	private static final Logger log = Logger.getLogger(ClassSource.class);

	private String packageName = null;

	private Class<?> sourceClass;

	@XMLIgnore
	private final Map<String, Class<?>> importByName = new TreeMap<String, Class<?>>();

	@GetMethod("getImports")
	private List<String> imports;

	private final List<Class<?>> interfaces = new ArrayList<Class<?>>();

	private final List<Class<?>> extending = new ArrayList<Class<?>>();

	private final List<FieldSource> fields = new ArrayList<FieldSource>();

	private List<ConstructorSource> constructors = new ArrayList<ConstructorSource>();

	private final List<MethodSource> methods = new ArrayList<MethodSource>();

	private String type;

	private ClassSource()
	{
		super("parsing", "private");
	}

	public ClassSource(String visibility, String className)
	{
		this(visibility, "class", className);
	}

	/**
	 * @param type
	 *            must be "class" or "interface"
	 */
	public ClassSource(String visibility, String type, String className)
	{
		super((className.contains(".") ? className.substring(className.lastIndexOf(".") + 1) : className), visibility);
		this.type = type;
		if (className.contains("."))
		{
			this.packageName = className.substring(0, className.lastIndexOf("."));
		}
		this.comment = new CommentSource("Dynamically created class.  Do not edit. Stack:\n" + StackUtil.getStackTrace(new RuntimeException()));
	}

	public List<String> getImports()
	{
		ArrayList<String> results = new ArrayList<String>();
		for (Class<?> i : importByName.values())
		{
			results.add(i.getCanonicalName());
		}
		return results;
	}

	public Class<?> getSourceClass()
	{
		return sourceClass;
	}

	public String getAbsoluteClassName()
	{
		return (packageName != null ? packageName + "." : "") + getName();
	}

	public void implementInterface(Class<?> interfaceClass)
	{
		addImport(interfaceClass);
		this.interfaces.add(interfaceClass);
	}

	public void extendsClass(Class<?> extendedClass)
	{
		if (!extending.isEmpty())
		{
			extending.clear();
		}
		extending.add(extendedClass);
		addImport(extendedClass);
	}

	public void addImport(Class<?> toImport)
	{
		// An array imports its element type.
		while (toImport != null && toImport.isArray())
		{
			toImport = toImport.getComponentType();
		}
		if (toImport == null)
		{
			// do nothing..
		} else if (importByName.containsKey(toImport.getName()))
		{
			// do nothing.
		} else if (packageName == null && toImport.getPackage() == null)
		{
			// do nothing..
		} else if (toImport.isPrimitive())
		{
			// do nothing.;
		} else
		{
			if (packageName == null)
			{
				importByName.put(toImport.getName(), toImport);
			} else if (toImport.getPackage() == null)
			{
				importByName.put(toImport.getName(), toImport);
			} else
			{
				if (toImport == null)
				{
					throw new RuntimeException("Expected an import.");
				}
				String impPkg = toImport.getPackage().getName();
				if (!packageName.equals(impPkg))
				{
					importByName.put(toImport.getName(), toImport);
				}
			}
		}
	}

	public FieldSource defineField(String visibility, Class<?> fieldType, String fieldName)
	{
		FieldSource spec = new FieldSource(visibility, fieldType, fieldName);
		addImport(fieldType);
		fields.add(spec);
		spec.setInClass(this);
		return spec;
	}

	public ConstructorSource defineConstructor(Class<?>[] params, String[] names, String visibility)
	{
		if (constructors == null)
		{
			constructors = new ArrayList<ConstructorSource>();
		}
		ConstructorSource constructor = new ConstructorSource(visibility, params, names, "");
		constructors.add(constructor);
		constructor.setInClass(this);
		return constructor;
	}

	public MethodSource defineMethod(MethodSpecification spec, Class<?> returned, String src)
	{
		MethodSource method = new MethodSource(this, spec, "public", returned, src);
		methods.add(method);
		for (Iterator<Argument> i = spec.getArguments().iterator(); i.hasNext();)
		{
			Argument curr = i.next();
			addImport(curr.getType());
		}
		if (returned != null && !returned.isPrimitive())
		{
			addImport(returned);
		}
		Class<?>[] excepts = method.getExceptionTypes();
		if (excepts != null)
		{
			for (int j = 0; j < excepts.length; j++)
			{
				addImport(excepts[j]);
			}
		}
		method.setInClass(this);
		return method;
	}

	public void write(File dynSourceRoot) throws IOException
	{
		File sourceFile = new File(dynSourceRoot, getFileName());
		sourceFile.getParentFile().mkdirs();
		PrintWriter sourceOut = new PrintWriter(new BufferedWriter(new FileWriter(sourceFile)));
		try
		{
			sourceOut.println(toString());
			log.info("Wrote to: " + sourceFile.getAbsolutePath());
		} finally
		{
			sourceOut.flush();
			sourceOut.close();
		}
	}

	public String getFileName()
	{
		String fn = getName() + ".java";
		if (packageName != null)
		{
			fn = packageName.replace(".", System.getProperty("file.separator")) + "/" + fn;
		}
		return fn;
	}

	@Override
	public String toString()
	{
		String src = "";
		if (packageName != null)
		{
			src += "package " + packageName + ";\n\n";
		}
		if (!importByName.isEmpty())
		{

			for (Iterator<String> i = importByName.keySet().iterator(); i.hasNext();)
			{
				src += "import " + importByName.get(i.next()).getCanonicalName() + ";\n";
			}
		}
		src += "\n";

		if (comment != null)
		{
			src += comment + "\n";
		}
		if (javadoc != null)
		{
			src += javadoc + "\n";
		}
		if (!annotations.isEmpty())
		{
			for (AnnotationSource curr : annotations)
			{
				src += curr + "\n";
			}
		}
		if (visibility != null)
		{
			src += visibility + " ";
		}
		src += type + " " + getName() + " ";
		if (!extending.isEmpty())
		{
			src += "extends ";
			for (Iterator<Class<?>> i = extending.iterator(); i.hasNext();)
			{
				Class<?> curr = i.next();
				src += curr.getSimpleName();
				if (i.hasNext())
				{
					src += ", ";
				}
			}
			src += " ";
		}
		if (!interfaces.isEmpty())
		{
			src += "implements ";
			for (Iterator<Class<?>> i = interfaces.iterator(); i.hasNext();)
			{
				Class<?> curr = i.next();
				src += curr.getSimpleName();
				if (i.hasNext())
				{
					src += ", ";
				}
			}
		}
		src += "\n{\n";
		if (!fields.isEmpty())
		{
			for (Iterator<FieldSource> i = fields.iterator(); i.hasNext();)
			{
				src += i.next().toString(2);
			}
			src += "\n";
		}
		if (!constructors.isEmpty())
		{
			for (Iterator<ConstructorSource> i = constructors.iterator(); i.hasNext();)
			{
				src += i.next().toString(2);
			}
			src += "\n";
		}
		if (!methods.isEmpty())
		{
			for (Iterator<MethodSource> i = methods.iterator(); i.hasNext();)
			{
				src += i.next().toString(2);
				if (i.hasNext())
				{
					src += "\n";
				}
			}
			src += "\n";
		}
		src += "\n}";
		return src;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void delete()
	{
		// no actions yet.
	}

	public static ClassSource parseFrom(File curr) throws ParseException, ClassNotFoundException, IOException
	{
		ParseContext ctx = new ParseContext(IOUtil.readFromFile(curr));
		ClassSource src = new ClassSource();
		if (ctx.ifCanThenRepositionToAfter("package"))
		{
			src.packageName = ctx.parseUntil(";");
		}
		while (ctx.isBefore("import ", "class ") || ctx.isBefore("import ", "interface "))
		{
			ctx.repositionToAfter("import ");
			String className = ctx.parseUntil(";");
			Class<?> importClass = null;
			try
			{
				importClass = ClassSource.class.getClassLoader().loadClass(className);
			} catch (ClassNotFoundException e)
			{
				int pos = className.lastIndexOf(".");
				if (pos > -1)
				{
					className = className.substring(0, pos) + "$" + className.substring(pos + 1);
					importClass = Class.forName(className);
				} else
				{
					log.warn("No class found for: " + className);
				}
			}
			if (importClass != null)
			{
				src.importByName.put(importClass.getName(), importClass);
				if (log.isDebugEnabled())
				{
					log.debug("Parsed import: " + importClass.getName());
				}
			}
		}
		if (ctx.isBefore("/**", "{"))
		{
			ctx.repositionToAfter("/**");
			src.javadoc = new JavadocSource(" " + ctx.parseUntil("*/").trim());
			if (log.isDebugEnabled())
			{
				log.debug("Parsed javadoc: " + src.javadoc.comment);
			}
		}
		if (ctx.isBefore("@", "{"))
		{
			while (ctx.isBefore("@", "{"))
			{
				String line = ctx.parseUntil("\n");
				if (!line.trim().isEmpty())
				{
					src.annotations.add(new AnnotationSource(line));
				}
			}
		}
		if (ctx.isBefore("private", "{"))
		{
			src.visibility = "private";
			ctx.repositionToAfter("private ");
		} else
		{
			if (ctx.isBefore("protected", "{"))
			{
				src.visibility = "protected";
				ctx.repositionToAfter("protected ");
			} else
			{
				src.visibility = "public";
				ctx.repositionToAfter("public ");
			}
		}
		if (ctx.isBefore("interface", "{"))
		{
			src.type = "interface";
			ctx.repositionToAfter("interface ");
		} else
		{
			src.type = "class";
			ctx.repositionToAfter("class ");
		}
		// The name ends at whitespace, a type parameter or the brace, so "Ledger\n{" gives Ledger.
		String className = ctx.peekUntil("{").split("[\\s<]")[0];
		ctx.repositionToAfter(className);
		src.name = className;
		className = (src.packageName != null ? src.packageName + "." : "") + className;
		Class<?> forClass = Class.forName(className);
		src.sourceClass = forClass;
		if (ctx.isBefore("extends", "{"))
		{
			ctx.repositionToAfter("extends");

			String[] extended;
			if (ctx.isBefore("implements", "{"))
			{
				extended = TextUtil.csvToArray(ctx.parseUntil("implements"));
			} else
			{
				extended = TextUtil.csvToArray(ctx.parseUntil("{"));
			}
			for (int i = 0; i < extended.length; i++)
			{
				Class<?> extClass = resolveClass(src, extended[i]);
				if (extClass == null)
				{
					throw new ParseException("Could not resolve class: " + extended[i], -1);
				}
				src.extending.add(extClass);
				if (log.isDebugEnabled())
				{
					log.debug("extends: " + extClass.getName());
				}
			}
		}
		if (ctx.isBefore("implements", "{"))
		{
			ctx.repositionToAfter("implements");

			String[] implementing = TextUtil.csvToArray(ctx.parseUntil("{"));

			for (int i = 0; i < implementing.length; i++)
			{
				String str = implementing[i].trim();
				if (str.length() > 0)
				{
					try
					{
						src.interfaces.add(Class.forName(str));
					} catch (ClassNotFoundException e)
					{
						try
						{
							src.interfaces.add(Class.forName(src.packageName + "." + str));
						} catch (ClassNotFoundException ee)
						{
							Class<?> found = src.importByName.get(str);
							if (found != null)
							{
								src.interfaces.add(found);
							} else
							{
								log.warn("Could not easily resolve: " + str);
							}
						}
					}
				}
			}
		}

		List<AnnotationSource> currAnnotations = null;
		JavadocSource currJavadoc = null;

		for (String peek = ctx.peekUntil("\n"); peek != null; peek = ctx.peekUntil("\n"))
		{
			if (peek.contains("/**"))
			{
				ctx.repositionToAfter("/**");
				currJavadoc = new JavadocSource(" " + ctx.parseUntil("*/").trim());
				if (log.isDebugEnabled())
				{
					log.debug("Parsed javadoc: " + currJavadoc);
				}
			} else if (peek.contains("=") || (peek.trim().endsWith(";") && !peek.contains("(")))
			{
				parseField(src, ctx.parseUntil(";"));
			} else if (peek.contains("@"))
			{
				if (currAnnotations == null)
				{
					currAnnotations = new ArrayList<AnnotationSource>();
				}
				String line = ctx.parseUntil("\n");
				if (!line.trim().isEmpty())
				{
					currAnnotations.add(new AnnotationSource(line));
				}
			} else if (peek.contains("("))
			{
				String mlines = ctx.parseUntil("\n");
				if (!peek.endsWith(";"))
				{
					mlines += "\n";
					// The member runs until its braces balance, blank lines in its body included.
					while (openBraces(mlines) > 0 || (!mlines.contains("{") && !mlines.trim().endsWith(";")))
					{
						mlines += ctx.parseUntil("\n") + "\n";
					}
				}
				MemberSource memsrc; // convenience declaration.
				if (peek.matches(".*\\b" + src.sourceClass.getSimpleName() + "\\s*\\(.*"))
				{
					ConstructorSource csrc = parseConstructor(src, mlines);
					csrc.setInClass(src);
					src.constructors.add(csrc);
					memsrc = csrc;
				} else
				{
					MethodSource msrc = parseMethod(src, mlines);
					src.methods.add(msrc);
					memsrc = msrc;
				}

				if (currJavadoc != null)
				{
					memsrc.javadoc = currJavadoc;
					currJavadoc = null;
				}
				if (currAnnotations != null)
				{
					memsrc.annotations = currAnnotations;
					currAnnotations = null;
				}
			} else
			{
				log.debug("Skipped: " + ctx.parseUntil("\n"));
			}
		}
		return src;
	}

	private static ConstructorSource parseConstructor(ClassSource src, String mlines) throws ParseException
	{
		log.debug("parsing method from: " + mlines);
		int pos = mlines.indexOf("{");
		if (pos == -1)
		{
			pos = mlines.indexOf(";");
		}
		if (pos == -1)
		{
			throw new ParseException("Expected ; or { in: " + mlines, -1);
		}

		String decl = mlines.substring(0, pos).trim();

		String vis = "default";
		if (decl.startsWith("public"))
		{
			vis = "public";
			decl = decl.substring(7);
		} else if (decl.startsWith("private"))
		{
			vis = "private";
			decl = decl.substring(8);
		} else if (decl.startsWith("protected"))
		{
			vis = "protected";
			decl = decl.substring(10);
		}

		// parse operation name and parameters
		pos = decl.indexOf("(");
		if (pos == -1)
		{
			throw new ParseException("Expected ( in: " + decl + " orig: " + mlines, -1);
		}

		Class<?>[] params = new Class[0];
		String[] names = new String[0];

		decl = decl.substring(pos + 1).trim();
		if (!decl.startsWith(")"))
		{
			pos = decl.indexOf(")");

			// Split outside type arguments, so "Map<String, Integer> m" stays one parameter.
			String[] plines = splitTopLevel(decl.substring(0, pos), ',').toArray(new String[0]);
			decl = decl.substring(pos + 1);
			params = new Class[plines.length];
			names = new String[plines.length];
			int i = 0;
			for (String p : plines)
			{
				p = p.replaceAll("<.*>", "").trim();
				pos = p.indexOf(" ");
				String pClassName = p.substring(0, pos);
				String pName = p.substring(pos + 1);
				params[i] = resolveClass(src, pClassName);
				names[i++] = pName;
			}
		} else
		{
			decl = decl.substring(1);
		}
		String body = null;
		if (mlines.contains("{"))
		{
			pos = mlines.indexOf("{");
			int pos2 = mlines.lastIndexOf("}");
			if (pos2 == -1)
			{
				throw new ParseException("Expected closing } in: " + mlines, -1);
			}
			body = mlines.substring(pos + 1, pos2);
		}
		return new ConstructorSource(vis, params, names, body);
	}

	private static Class<?> resolveClass(ClassSource containing, String classStr) throws ParseException
	{
		Class<?> resolved;
		// Type arguments play no part in the class: "List<String>" resolves as List.
		if (classStr.contains("<"))
		{
			classStr = classStr.substring(0, classStr.indexOf("<"));
		}
		boolean isArray = false;
		if (classStr.endsWith("[]"))
		{
			classStr = classStr.substring(0, classStr.length() - 2);
			isArray = true;
		}
		try
		{
			resolved = Class.forName(classStr);
		} catch (ClassNotFoundException e)
		{
			try
			{
				resolved = Class.forName(containing.packageName + "." + classStr);
			} catch (ClassNotFoundException ee)
			{
				try
				{
					resolved = Class.forName("java.lang." + classStr);
				} catch (ClassNotFoundException eee)
				{

					resolved = simpleNameToClass(classStr);
					if (resolved == null)
					{
						for (Iterator<Class<?>> i = containing.importByName.values().iterator(); i.hasNext();)
						{
							Class<?> imported = i.next();
							if (imported.getSimpleName().equals(classStr))
							{
								resolved = imported;
								break;
							}
						}
					}
					if (resolved == null)
					{
						throw new ParseException("Could not find class for: " + classStr + " from within: " + containing.getSourceClass().getName(), -1);
					}
				}
			}
		}
		// An array type resolves to the array class, not its element class.
		return isArray ? java.lang.reflect.Array.newInstance(resolved, 0).getClass() : resolved;
	}

	private static MethodSource parseMethod(ClassSource src, String mlines) throws ParseException, ClassNotFoundException
	{
		log.debug("parsing method from: " + mlines);
		int pos = mlines.indexOf("{");
		if (pos == -1)
		{
			pos = mlines.indexOf(";");
		}
		if (pos == -1)
		{
			throw new ParseException("Expected ; or { in: " + mlines, -1);
		}

		String decl = mlines.substring(0, pos).trim();

		String vis = "default";
		if (decl.startsWith("public"))
		{
			vis = "public";
			decl = decl.substring(7);
		} else if (decl.startsWith("private"))
		{
			vis = "private";
			decl = decl.substring(8);
		} else if (decl.startsWith("protected"))
		{
			vis = "protected";
			decl = decl.substring(10);
		}
		// Other modifiers stay with the visibility, so "static void main" keeps its static, also when
		// the parameters run onto further lines.
		while (decl.matches("(?s)(static|final|abstract|synchronized|native|strictfp)\\s.*"))
		{
			pos = decl.indexOf(" ");
			vis += " " + decl.substring(0, pos);
			decl = decl.substring(pos + 1).trim();
		}

		Class<?> retClass = null;
		if (decl.startsWith("void"))
		{
			decl = decl.substring(5);
		} else if (!decl.startsWith(src.sourceClass.getSimpleName()))
		{
			pos = decl.indexOf(" ");
			if (pos == -1)
			{
				throw new ParseException("Expected a return type in: " + decl, -1);
			}
			String classStr = decl.substring(0, pos);
			retClass = resolveClass(src, classStr);
			decl = decl.substring(pos + 1);
		}
		// parse operation name and parameters
		pos = decl.indexOf("(");
		if (pos == -1)
		{
			throw new ParseException("Expected ( in: " + decl + " orig: " + mlines, -1);
		}

		String name = decl.substring(0, pos);

		Class<?>[] params = new Class[0];
		String[] names = new String[0];

		decl = decl.substring(pos + 1).trim();
		if (!decl.startsWith(")"))
		{
			pos = decl.indexOf(")");

			// Split outside type arguments, so "Map<String, Integer> m" stays one parameter.
			String[] plines = splitTopLevel(decl.substring(0, pos), ',').toArray(new String[0]);
			decl = decl.substring(pos + 1);
			params = new Class[plines.length];
			names = new String[plines.length];
			int i = 0;
			for (String p : plines)
			{
				p = p.replaceAll("<.*>", "").trim();
				pos = p.indexOf(" ");
				String pClassName = p.substring(0, pos);
				String pName = p.substring(pos + 1);
				params[i] = resolveClass(src, pClassName);
				names[i++] = pName;
			}
		} else
		{
			decl = decl.substring(1);
		}
		String body = null;
		if (mlines.contains("{"))
		{
			pos = mlines.indexOf("{");
			int pos2 = mlines.lastIndexOf("}");
			if (pos2 == -1)
			{
				throw new ParseException("Expected closing } in: " + mlines, -1);
			}
			body = mlines.substring(pos + 1, pos2);
		}
		return new MethodSource(name, vis, params, names, retClass, body);
	}

	private static Class<?> simpleNameToClass(String className)
	{
		if ("int".equals(className))
		{
			return int.class;
		} else if ("double".equals(className))
		{
			return double.class;
		} else if ("long".equals(className))
		{
			return long.class;
		} else if ("char".equals(className))
		{
			return char.class;
		} else if ("boolean".equals(className))
		{
			return boolean.class;
		} else if ("float".equals(className))
		{
			return float.class;
		} else if ("short".equals(className))
		{
			return short.class;
		} else if ("byte".equals(className))
		{
			return byte.class;
		}
		return null;
	}

	private static void parseField(ClassSource src, String declaration) throws ParseException
	{
		log.debug("Parsing field from: " + declaration);
		List<String> declarators = splitTopLevel(declaration, ',');
		String decl = declarators.get(0);
		String value = null;
		int pos = decl.indexOf("=");
		if (pos > -1)
		{
			value = decl.substring(pos + 1).trim();
			decl = decl.substring(0, pos);
		}
		// Modifiers, then the type (generics dropped) and the name.
		String[] words = decl.replaceAll("<.*>", "").trim().split("\\s+");
		FieldSource field = new FieldSource("", resolveClass(src, words[words.length - 2]), words[words.length - 1]);
		for (int i = 0; i < words.length - 2; i++)
		{
			if (words[i].equals("static"))
			{
				field.isStatic = true;
			} else if (words[i].equals("final"))
			{
				field.isFinal = true;
			} else
			{
				field.visibility = (field.visibility + " " + words[i]).trim();
			}
		}
		field.value = value;
		field.setInClass(src);
		src.fields.add(field);
		// Each further name of "public boolean paid, sent" is declared with the same modifiers and type.
		String modifiersAndType = String.join(" ", Arrays.copyOf(words, words.length - 1));
		for (String other : declarators.subList(1, declarators.size()))
		{
			parseField(src, modifiersAndType + " " + other.trim());
		}
	}

	/**
	 * How many braces of the code stay open, outside string and character literals and line
	 * comments.
	 */
	private static int openBraces(String code)
	{
		String bare = code.replaceAll("\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'|//[^\n]*", "");
		return bare.replace("}", "").length() - bare.replace("{", "").length();
	}

	/**
	 * Splits the code at each separator outside brackets and string and character literals.
	 */
	private static List<String> splitTopLevel(String code, char separator)
	{
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < code.length(); i++)
		{
			char c = code.charAt(i);
			if (c == '"' || c == '\'')
			{
				// The literal is kept whole, escaped characters included.
				int end = i + 1;
				while (end < code.length() && code.charAt(end) != c)
				{
					end += code.charAt(end) == '\\' ? 2 : 1;
				}
				part.append(code, i, Math.min(end + 1, code.length()));
				i = end;
				continue;
			}
			if (c == separator && depth == 0)
			{
				parts.add(part.toString());
				part.setLength(0);
				continue;
			}
			depth += "([{<".indexOf(c) > -1 ? 1 : ")]}>".indexOf(c) > -1 ? -1 : 0;
			part.append(c);
		}
		parts.add(part.toString());
		return parts;
	}

	public static void append(File sourceFile, String body) throws IOException
	{
		String src = IOUtil.readFromFile(sourceFile);
		if (!src.contains(body))
		{
			int pos = src.lastIndexOf("}");
			if (pos == -1)
			{
				src += "\n" + body;
			} else
			{
				src = src.substring(0, pos) + "\n" + body + "\n" + src.substring(pos);
			}
			IOUtil.write(src, sourceFile);
		}
	}

	public static ClassSource parseSourceOf(Class<?> containedClass) throws ParseException, ClassNotFoundException, IOException
	{
		String name = containedClass.getName().replace(".", "/") + ".java";
		File srcFile = new File("src/" + name);
		if (!srcFile.exists())
		{
			srcFile = new File("src/main/java/" + name);
		}
		if (!srcFile.exists())
		{
			throw new FileNotFoundException("Could not find: " + name + " within src/ or src/main/java");
		}
		return parseFrom(srcFile);
	}

	public List<MethodSource> getMethods()
	{
		return methods;
	}

	public boolean exists(File dynRoot)
	{
		return new File(dynRoot, getFileName()).exists();
	}

	public static ClassSource parseFrom(String sourceFile) throws ParseException, ClassNotFoundException, IOException
	{
		return parseFrom(new File(sourceFile));
	}

}

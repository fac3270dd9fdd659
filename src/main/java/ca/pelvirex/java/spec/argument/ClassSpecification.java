/*
 * Builds an argument specification from the instance fields of a class and of its superclasses,
 * each field becoming one argument named after the field and typed by it. Annotations on a field
 * set its description, requiredness, suggested default, length, password flag and display name.
 * Other defaults come from the field values of a given instance, or of one constructed for the
 * purpose. Introspection happens in the constructor, so the specification is complete once built.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.Display;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads a class and generates the argument specification from its fields and the annotations present
 */
public class ClassSpecification extends ArgumentSpecification {

	private static Logger log = Logger.getLogger(ClassSpecification.class);
	private final Class<?> declaringClass;
	private List<AnnotationPair> annotations;

	public ClassSpecification(Object instance) throws SpecificationException {
		this(instance.getClass(), instance);
	}

	public ClassSpecification(Class<?> forClass) throws SpecificationException {
		this(forClass, null);
	}

	/**
	 * The superclass constructor needs the name and the class-level Description first. The fields
	 * are read before the display name is set from Display or from the simple class name.
	 */
	public ClassSpecification(Class<?> forClass, Object instance) throws SpecificationException {
		super(forClass.getName(),
		      forClass.isAnnotationPresent(Description.class)
				      ? forClass.getAnnotation(Description.class).value()
				      : null);
		declaringClass = forClass;
		introspectClassArguments(instance);
		if (forClass.isAnnotationPresent(Display.class)) {
			setDisplay(forClass.getAnnotation(Display.class).value());
		} else {
			setDisplay(forClass.getSimpleName());
		}
	}

	/**
	 * Field and type markers read by the specification; DisplayCols and DisplayRows carry sizes
	 * with defaults of 40 and 10, and only Password and Ignore are consulted in this class.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface DisplayCols {
		public int value() default 40;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface DisplayRows {
		public int value() default 10;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Password {
		public boolean value() default true;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.TYPE})
	public @interface Ignore {
		public boolean value() default true;
	}

	public Class<?> getDeclaringClass() {
		return declaringClass;
	}

	@SuppressWarnings("unchecked")
	private void introspectClassArguments(Object instance) throws SpecificationException {
		// Without an instance, one is constructed with accessibility enabled. If that fails, the
		// failure is logged at debug level and fields get no defaults from instance values.
		if (instance == null) {
			try {
				ReflectionCache cache = ReflectionCache.getCache(declaringClass);
				cache.setUseAccessibility();
				instance = cache.construct();
			} catch (InstantiationException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error instatiating a " + declaringClass.getName()
							          + ".  Will not introspect default values...\nMight want to specify non-instatiating"
							          + " field values with @Suggest", e);
				}
			}
		}
		annotations = AnnotationPair.getPairs(declaringClass.getAnnotations());
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Inserting each class at the front orders the list from the topmost superclass down, so
		// for C extends B extends A the fields of A become arguments before those of B and C.
		for (Class<?> hierClass = declaringClass; !Object.class.equals(hierClass);
		     hierClass = hierClass.getSuperclass()) {
			classes.add(0, hierClass);
		}
		for (Class<?> currClass : classes) {
			Field[] fields = currClass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field curr = fields[i];
				curr.setAccessible(true);
				if (Modifier.isStatic(curr.getModifiers())) {
					log.debug("Skipping static field: " + curr.getName());
				} else if (Modifier.isTransient(curr.getModifiers())) {
					log.debug("Skipping transient field: " + curr.getName());
				} else if (curr.isAnnotationPresent(Ignore.class)) {
					log.debug("Ignoring field: " + curr.getName());
				} else {
					String name = curr.getName();
					String desc = curr.isAnnotationPresent(Description.class)
							? curr.getAnnotation(Description.class).value() : null;
					Class<?> type = curr.getType();
					// Are we required to set this field manually or is it instantiated upon construction?
					boolean required = curr.isAnnotationPresent(Required.class)
							? curr.getAnnotation(Required.class).value() : false;
					// Required takes its value from the annotation, while RequiredToConstruct only
					// needs to be present; either one keeps the argument from being marked
					// optional below.
					if (!required) {
						required = curr.isAnnotationPresent(RequiredToConstruct.class);
					}
					Argument arg = specArg(new String[]{name}, desc, type);
					arg.setAnnotations(curr.getAnnotations());
					// Suggest overrides the instance value. An empty Suggest sets no default at
					// all, and the instance field is then not read.
					if (curr.isAnnotationPresent(Suggest.class)) {
						String val = curr.getAnnotation(Suggest.class).value();
						if (val.length() > 0) {
							arg.setInstanceValue(val);
						}
					} else if (instance != null) {
						try {
							// Any failure reading the field is logged at debug level and leaves
							// the argument without a default.
							arg.setInstanceValue(curr.get(instance));
						} catch (Throwable e) {
							log.debug("Error getting default value for: " + declaringClass.getName() + "."
									          + curr.getName() + ".  Ignoring (not providing default value).", e);
						}
					}
					if (curr.isAnnotationPresent(StringLength.class)) {
						arg.setLength(curr.getAnnotation(StringLength.class).value());
					}
					if (curr.isAnnotationPresent(Password.class)) {
						arg.setIsPassword();
					}

					if (!required) {
						arg.setIsOptional();
					}
					if (curr.isAnnotationPresent(Display.class)) {
						Display display = curr.getAnnotation(Display.class);
						arg.setDisplayName(display.value());
					} else {
						// Without Display, the label is derived from the field name by
						// TextUtil.titleFromUpcases.
						arg.setDisplayName(TextUtil.titleFromUpcases(curr.getName()));
					}
				}
			}
		}
	}
}

/*
 * A ClassLoader subclass that adds no behaviour of its own.
 */
package ca.pelvirex.java.loader;

public class PluggableClassLoader extends ClassLoader {

}

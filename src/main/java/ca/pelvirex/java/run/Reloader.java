/*
 * Implemented by JarDirClassReloader, whose reload returns a fresh loader and deactivates the old
 * one.
 */
package ca.pelvirex.java.run;

public interface Reloader
{
	Reloader reload();
}

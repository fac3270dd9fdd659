/*
 * Checked exception for a missing marker; its message names only the source.
 */
package ca.pelvirex.java.util;

public class NoSuchMarkerException extends Exception
{
    public NoSuchMarkerException(String marker, String source) {
        super("Could not find marker string in: "+source);
    }
}

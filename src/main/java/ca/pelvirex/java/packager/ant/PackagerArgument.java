package ca.pelvirex.java.packager.ant;

/**
 * Marker for arguments nested in the packager ant task.
 */
public interface PackagerArgument
{
}

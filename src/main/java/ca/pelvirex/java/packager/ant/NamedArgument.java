/*
 * Holds one argument string given through its setter and returns it unchanged from toString, which
 * gives null until setName is called.
 */
package ca.pelvirex.java.packager.ant;

/**
 * A nested argument of the packager task, as a build file declares it with typedef:
 * {@code <arg name="--list"/>}.
 */
public class NamedArgument implements PackagerArgument
{
    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}

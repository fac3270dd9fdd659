/*
 * Ant task that collects nested PackagerArgument elements and classpath settings on a
 * CommandlineJava; execute only prints the task's text form, "packager: " followed by each
 * argument on its own line.
 */
package ca.pelvirex.java.packager.ant;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class PackagerTask extends Task
{
    private final CommandlineJava cmdl = new CommandlineJava();
    private String msg;
    private final List<PackagerArgument> args = new ArrayList<PackagerArgument>();

    /**
     * Overwritten from the {@link Task#execute} method of the parent class
     * {@link Task}.
     */
    @Override
    public void execute() throws BuildException
    {
        System.out.println(this);
    }

    public void add(PackagerArgument arg)
    {
        args.add(arg);
    }

    public void setClasspath(Path s)
    {
        createClasspath().append(s);
    }

    /**
     * Each call adds a new nested path to the command line's classpath, so setClasspath and
     * setClasspathRef each add a separate element.
     */
    public Path createClasspath()
    {
        return getCommandLine().createClasspath(getProject()).createPath();
    }

    public void setClasspathRef(Reference r)
    {
        createClasspath().setRefid(r);
    }

    public CommandlineJava getCommandLine()
    {
        return cmdl;
    }

    @Override
    public String toString()
    {
        String msg = "packager: ";
        for (PackagerArgument arg : args)
        {
            msg += "\n" + arg;
        }
        return msg;
    }

}

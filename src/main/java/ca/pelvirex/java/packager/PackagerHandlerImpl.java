package ca.pelvirex.java.packager;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

/**
 * Base class with no-op callbacks and a default priority of 50. Subclasses must keep a constructor
 * taking a Packager.
 */
public abstract class PackagerHandlerImpl implements PackagerHandler, Comparable<Object>
{
    protected Packager pkgr;
    protected Integer priority = 50;    //'middle' priority

    public PackagerHandlerImpl(Packager pkgr)
    {
        this.pkgr = pkgr;
    }

    @Override
    public Integer getPriority()
    {
        return priority;
    }

    /**
     * Do nothing.
     */
    @Override
    public void specifyArguments(ArgumentSpecification spec)
    {
    }

    /**
     * Do nothing.
     */
    @Override
    public void onBuildPackage(ArgumentContext ctx) throws Throwable
    {
    }

    /**
     * Do nothing.
     */
    @Override
    public void onRestorePackage() throws Throwable
    {
    }

    /**
     * Ascending by priority, with equal priorities giving 0. Packager orders handlers by its
     * keys, by the same priority, not by this method.
     */
    @Override
    public int compareTo(Object o)
    {
        if (!(o instanceof PackagerHandlerImpl))
        {
            return -1;  //stash at the end
        }
        PackagerHandlerImpl op = (PackagerHandlerImpl) o;
        return priority.compareTo(op.priority);
    }
}

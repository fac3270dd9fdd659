package ca.pelvirex.java.packager;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

@Register
public interface PackagerHandler
{
    /**
     * Packager runs handlers in ascending order of it.
     */
    Integer getPriority();

    void specifyArguments(ArgumentSpecification spec);

    /**
     * Called once per selected handler. A throw is logged and the next handler still runs.
     */
    void onBuildPackage(ArgumentContext ctx) throws Throwable;

    /**
     * Notification should revert the package resources to their source state.
     */
    void onRestorePackage() throws Throwable;
}

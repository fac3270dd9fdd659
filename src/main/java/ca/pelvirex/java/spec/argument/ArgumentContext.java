package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/**
 * Hold the arguments that are applicable to the given arguments
 */
public class ArgumentContext
{

  /**
   * Argument context and values, will never be null if parsed without a
   * problem.
   */
  private final Map<Argument, ArgumentValue> ctxByArgument = new HashMap<Argument, ArgumentValue>();

  private final ArgumentSpecification spec;

  public ArgumentContext()
  {
    // Uses a new specification so getSpecification never returns null here.
    this.spec = new ArgumentSpecification();
  }

  public ArgumentContext(ArgumentSpecification spec)
  {
    this.spec = spec;
  }

  /**
   * All contexts are associated with a given spec
   * 
   * @return The spec that this context was parsed from
   */
  public ArgumentSpecification getSpecification()
  {
    return spec;
  }

  public void addArgValue(ArgumentValue ctx)
  {
    // Argument defines no equals or hashCode, so lookups match only the same instance. A second
    // value for that argument replaces the first.
    ctxByArgument.put(ctx.arg, ctx);
  }

  /**
   * Returns true if a value was provided for the given argument
   */
  public boolean wasProvided(Argument curr)
  {
    return ctxByArgument.containsKey(curr);
  }

  /**
   * Returns the context for the given argument. If no argument was provided,
   * then null will be returned unless the argument is required. If the
   * argument is required and no value was given, an exception is thrown.
   * 
   * @param argument
   * @return The context for the given argument or null if none was provide
   * @throws IllegalArgumentException
   */
  public ArgumentValue getArgCtx(Argument argument) throws IllegalArgumentException
  {
    ArgumentValue argCtx = ctxByArgument.get(argument);
    // A missing optional argument gives null. A missing required one throws instead.
    if (argCtx == null && argument.isRequired())
    {
      throw new IllegalArgumentException("No value given for: " + argument.getNames().get(0) + ".");
    }
    return argCtx;
  }

  public void setProvided(Argument arg)
  {
    if (!arg.isUnary())
    {
      throw new IllegalStateException("Only applicable to unary arguments, which: " + arg + " is not");
    }
    // The entry is built from the argument alone. Its presence is what marks the flag as given.
    ctxByArgument.put(arg, new ArgumentValue(arg));
  }
}

/*
 * A checked exception that carries only a message, with no cause.
 */
package ca.pelvirex.java.spec.argument;

public class ArgumentException extends Exception {

  private static final long serialVersionUID = 1L;

  public ArgumentException( String message) {
    super( message );
  }

}

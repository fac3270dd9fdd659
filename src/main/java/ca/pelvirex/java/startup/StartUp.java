/*
 * Empty interface marked @Register; its registered implementations are what StartUpManager loads.
 */
package ca.pelvirex.java.startup;

import ca.pelvirex.java.annotations.Register;

@Register
public interface StartUp {

}

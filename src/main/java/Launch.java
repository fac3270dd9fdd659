/** This class is just used to hold a main method
 * that delegates to ca.pelvirex.java.run.Launch.
 */
public class Launch {
	public static void main(String[] args) {
		// Fully qualified because this class has the same simple name.
		ca.pelvirex.java.run.Launch.main(args);
	}
}

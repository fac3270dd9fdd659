/*
 * Opens pom.xml in the working directory, holds it unclosed for twenty seconds, then calls close:
 * it exits 0 if close throws IOException, -2 if close succeeds, and -1 for any other exception.
 */
package test.ca.pelvirex.java.javassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DanglingStreamCulprit {
	public static void main(String[] args) {
		try {
			final InputStream in = new FileInputStream(new File("pom.xml"));
			System.out.println("Waiting 20s to simulate unclosed stream.  Should be automatically closed.");
			Thread.sleep(20000);
			try {
				in.close();
				System.err.println("Failed. Should have been automatically closed.");
				System.exit(-2);
			} catch (IOException e) {
				System.out.println("Success.  Automatically closed.");
				e.printStackTrace();
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}

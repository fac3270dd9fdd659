/*
 * Parses a Java source file with ClassSource and prints the parsed result, defaulting to this
 * class's own source path when no argument is given.
 */
package test.ca.pelvirex.java.source;

import ca.pelvirex.java.source.ClassSource;

public class SourceTester {

    public static void main(String[] args) {
        try {
            String sourceFile = null;
            if (args.length == 0) {
                // Example: test.ca.pelvirex.java.source.SourceTester becomes
                // src/main/java/test/ca/pelvirex/java/source/SourceTester.java, relative to the
                // working directory.
                sourceFile = "src/main/java/" + SourceTester.class.getName().replace(".", "/") + ".java";
            } else {
                // Only the first argument is used; any further ones are ignored.
                sourceFile = args[0];
            }
            ClassSource source = ClassSource.parseFrom(sourceFile);
            System.out.println("Source for: " + sourceFile + "\n" + source);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

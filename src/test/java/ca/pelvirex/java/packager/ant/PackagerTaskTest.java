/*
 * Loads an Ant build file that defines PackagerTask and its nested NamedArgument, then runs its
 * target. It captures standard output to see the arguments the task passed on.
 */
package ca.pelvirex.java.packager.ant;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

public class PackagerTaskTest {
	@Test
	public void buildFileRunsTheTaskWithItsNestedArguments() throws Exception {
		File build = File.createTempFile("build", ".xml");
		// The target gives the packager two nested arg elements, --list and -o, in that order.
		Files.write(build.toPath(), ("<project name='p' default='pack'>"
				+ "<taskdef name='packager' classname='" + PackagerTask.class.getName() + "'/>"
				+ "<typedef name='arg' classname='" + NamedArgument.class.getName() + "'/>"
				+ "<target name='pack'><packager><arg name='--list'/><arg name='-o'/></packager></target>"
				+ "</project>").getBytes());
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a capturing stream and restored in finally, even if the target
		// fails.
		System.setOut(new PrintStream(printed, true));
		try {
			project.executeTarget("pack");
		} finally {
			System.setOut(out);
		}
		// The task is expected to print "packager: " and then each argument on its own line, in
		// the given order.
		assertTrue(printed.toString(), printed.toString().contains("packager: \n--list\n-o"));
	}
}

/*
 * Starts Launch in a fresh JVM, waits for it, and keeps its exit status and merged output. project
 * builds a throwaway working folder for it. Class path entries without the absolute root resolve
 * against that working folder, so they pick up the copy that project made.
 */
package ca.pelvirex.java.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a program the way the README starts it, in its own JVM from a working folder, and keeps
 * its exit code and output.
 */
public class Launched {
	public final int exit;
	public final String out;

	private Launched(int exit, String out) {
		this.exit = exit;
		this.out = out;
	}

	/**
	 * A new working folder holding a copy of the built classes in build/java, as a checkout has
	 * after the build.
	 */
	public static File project() throws Exception {
		File dir = Files.createTempDirectory("project").toFile();
		Path from = Paths.get("build/java");
		// Files.copy does not create parents, so build must exist before the walk starts. The walk
		// visits a folder before its contents, so each copied folder exists before its files
		// arrive.
		Files.createDirectories(dir.toPath().resolve("build"));
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path curr : (Iterable<Path>) paths::iterator)
				if (!curr.toString().contains("META-INF"))
					Files.copy(curr, dir.toPath().resolve("build/java").resolve(from.relativize(curr)));
		}
		return dir;
	}

	/**
	 * Runs "Launch args..." in dir, with -D settings given before the class name as "-Dk=v". The
	 * class path is dir's build/java, the test classes, the jars of lib/java and dir's lib/.
	 */
	public static Launched launch(File dir, String... args) throws Exception {
		String root = new File("").getAbsolutePath();
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djava.library.path=" + root + "/build/native",
				"-cp", "build/java:" + root + "/build/test:" + root + "/lib/java/*:lib/*"));
		int i = 0;
		// Only -D arguments at the front become JVM options. For example, (dir, "-Dk=v", "X",
		// "--a") runs java ... -Dk=v Launch X --a.
		while (i < args.length && args[i].startsWith("-D"))
			cmd.add(args[i++]);
		cmd.add("Launch");
		cmd.addAll(Arrays.asList(args).subList(i, args.length));
		File log = File.createTempFile("launched", ".out");
		// Output and errors go together to a temp file rather than a pipe, so a program that
		// prints a lot cannot block on a full buffer.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		// After 120 seconds the process is killed, and the output it has written so far goes into
		// the failure message.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("Timed out: " + cmd + "\n" + read(log));
		}
		return new Launched(p.exitValue(), read(log));
	}

	private static String read(File log) throws Exception {
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		return text;
	}

	@Override
	public String toString() {
		return "exit " + exit + ":\n" + out;
	}
}

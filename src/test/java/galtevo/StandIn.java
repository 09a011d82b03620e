/*
 * Starts MPStandIn as a child Java process with the given name=value settings and waits for its
 * ready line. It then keeps collecting everything the process prints, so tests can search it
 * through output().
 */
package galtevo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MP stand-in of stubs/ in a process of its own, started as the README starts it.
 */
class StandIn {
	private Process process;
	private StringBuffer output = new StringBuffer();

	StandIn(String... settings) throws IOException {
		// Launches the single source file with the java of the running JRE; the path is relative
		// to the working directory.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/MPStandIn.java"));
		command.addAll(Arrays.asList(settings));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// Blocks until a line ending in ready, which MPStandIn prints after it listens on every
		// address; earlier lines are kept.
		while ((line = out.readLine()) != null && !line.endsWith("ready"))
			output.append(line).append('\n');
		// The process closed its output before printing that line.
		if (line == null)
			throw new IOException("The MP stand-in did not start:\n" + output);
		// Reading on keeps the child's output pipe from filling and adds later log lines; output
		// is a StringBuffer because this thread appends while tests read it.
		new Thread() {
			public void run() {
				try {
					for (String line = out.readLine(); line != null; line = out.readLine())
						output.append(line).append('\n');
				} catch (IOException e) {
				}
			}
		}.start();
	}

	String output() {
		return output.toString();
	}

	void stop() {
		process.destroy();
	}
}

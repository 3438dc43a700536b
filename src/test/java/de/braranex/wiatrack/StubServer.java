/*
 * Test helper that runs a tracking server script as a separate JVM process on a given port. A
 * daemon thread queues the process's combined stdout and stderr lines, and tests consume them in
 * order with next(prefix). The constructor blocks until the first line announces listening.
 */
package de.braranex.wiatrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in tracking server of stubs/ as the README does, and collects what it prints. */
public class StubServer {
	public final int port;
	private final Process process;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port. The socket closes on return, so another process
		// could take the port first.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public StubServer(int port) throws Exception {
		this.port = port;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/TrackingServer.java", "" + port).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// A read failure is queued as a line, so next() reports it instead of just timing
				// out.
				lines.add("reader: " + e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		next("listening");
	}

	/** The next printed line, which must start with prefix. */
	public String next(String prefix) throws Exception {
		// Waits at most 20 seconds; a null line means nothing arrived in time.
		String line = lines.poll(20, TimeUnit.SECONDS);
		if (line == null || !line.startsWith(prefix)) {
			throw new AssertionError("expected a line starting with \"" + prefix + "\" from the server, got: " + line);
		}
		return line;
	}

	public void stop() throws Exception {
		process.destroyForcibly().waitFor();
	}
}

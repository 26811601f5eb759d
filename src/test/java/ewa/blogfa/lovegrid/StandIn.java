/*
 * Shared by the test classes. start() launches one server process per test JVM on a free port,
 * waits until it accepts connections, and routes plain HTTP through it so the URLs the app uses
 * reach it. freePort() also gives tests a port that refuses connections.
 */
package ewa.blogfa.lovegrid;

import java.net.ServerSocket;
import java.net.Socket;

/** Runs stubs/ImageServer.java once for the tests and points the proxy setting at it. */
public class StandIn {
	private static String port;

	public static synchronized void start() throws Exception {
		// port also marks the server as started, and synchronized keeps two callers from launching
		// two processes.
		if (port == null) {
			port = String.valueOf(freePort());
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/ImageServer.java", port, "stubs/images").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls up to 300 times with 100 ms pauses, about 30 s. If the server never answers,
			// it carries on anyway.
			for (int i = 0; i < 300; i++) {
				try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	/** A port that nothing listens on. */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

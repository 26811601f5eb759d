/*
 * Plain JUnit tests for moduleFileDownloader against an in-process HTTP server. Each test starts
 * downloads into temporary files and counts the completion and failure callbacks, which arrive on
 * other threads. Those callbacks write atomic counters and a volatile progress array, so the test
 * thread sees their updates. awaitEnds waits for the expected number of ends, so an extra callback
 * would show up in the counts.
 */
package modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import ewa.blogfa.lovegrid.StandIn;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class moduleFileDownloaderTest {
	/**
	 * A fixed seed gives the same bytes on every run. 20000 is a multiple of 500, so /slow writes
	 * only whole chunks.
	 */
	private static final byte[] DATA = new byte[20000];
	private static String host;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AtomicInteger completed = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();
	private volatile int[] progress;

	/** Serves DATA at /file at once, at /slow 500 bytes each 100 ms; anything else is a 404. */
	@BeforeClass
	public static void startServer() throws Exception {
		new Random(7).nextBytes(DATA);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The thread pool lets /slow keep streaming while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, DATA.length);
			exchange.getResponseBody().write(DATA);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, DATA.length);
			try {
				for (int i = 0; i < DATA.length; i += 500) {
					exchange.getResponseBody().write(DATA, i, 500);
					exchange.getResponseBody().flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// the download was cancelled
			}
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private moduleFileDownloader download(String url, File file) {
		moduleFileDownloader downloader = new moduleFileDownloader();
		downloader.download(url, file.getPath(),
				(percent, bytes, total) -> progress = new int[] {percent, bytes, total},
				completed::incrementAndGet, failed::incrementAndGet);
		return downloader;
	}

	/** Waits for that many ends, and a little longer for any further call. */
	private void awaitEnds(int ends) throws InterruptedException {
		for (int i = 0; i < 200 && completed.get() + failed.get() < ends; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	@Test
	public void downloadReplacesTheFileWithProgressAndCompletes() throws Exception {
		File file = folder.newFile();
		// The file starts with 3 bytes, so ending with exactly DATA shows the download replaces
		// the file rather than appending.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		download(host + "/file", file);
		awaitEnds(1);
		assertEquals(1, completed.get());
		assertEquals(0, failed.get());
		// The last report must be 100 percent, with 20000 of 20000 bytes.
		assertArrayEquals(new int[] {100, DATA.length, DATA.length}, progress);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void missingFileAndRefusedConnectionFail() throws Exception {
		// A refused connection and a 404 must each end in one failure and no completion.
		download("http://127.0.0.1:" + StandIn.freePort() + "/file", folder.newFile());
		download(host + "/missing", folder.newFile());
		awaitEnds(2);
		assertEquals(2, failed.get());
		assertEquals(0, completed.get());
	}

	@Test
	public void cancelEndsASlowDownloadAsFailed() throws Exception {
		moduleFileDownloader downloader = download(host + "/slow", folder.newFile());
		// Waiting for the first progress report makes the cancel land mid-transfer, since /slow
		// needs about 4 s for its 40 chunks.
		for (int i = 0; i < 200 && progress == null; i++) {
			Thread.sleep(50);
		}
		downloader.cancelDownload();
		awaitEnds(1);
		assertEquals(1, failed.get());
		assertEquals(0, completed.get());
	}
}

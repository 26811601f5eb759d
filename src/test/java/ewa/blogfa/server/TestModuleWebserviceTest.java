/*
 * Drives TestModuleWebservice.loadImages against the StandIn server, a local faulty server and a
 * port that refuses connections, switching between them only through the http.proxyPort property,
 * and checks ModuleWebservice's fail codes directly. The static images field is the signal: tests
 * null it, call loadImages and poll it. @After restores the proxy and clears the list so each test
 * starts the same way. expireCache ages the cached answers in UILApplication.DIR_CACHE to force a
 * network fetch.
 */
package ewa.blogfa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import ewa.blogfa.lovegrid.StandIn;
import ewa.blogfa.lovegrid.UILApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestModuleWebserviceTest {
	private static String standInPort;
	private static String faultyPort;

	/** Beside the stand-in, a service that answers list.php with no JSON and redirects /loop to itself. */
	@BeforeClass
	public static void startServices() throws Exception {
		StandIn.start();
		standInPort = System.getProperty("http.proxyPort");
		// Port 0 picks a free port. The images-service.example host is never looked up directly,
		// because requests go through the proxy.
		HttpServer faulty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		faulty.createContext("/list.php", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		faulty.createContext("/loop", exchange -> {
			// Redirects to the same URL, so HttpURLConnection keeps following until it hits its
			// redirect limit and throws ProtocolException.
			exchange.getResponseHeaders().add("Location", "http://images-service.example/loop");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		faulty.start();
		faultyPort = String.valueOf(faulty.getAddress().getPort());
		// Starts null so awaitList waits for the answer to the start-up request instead of finding
		// an old list.
		TestModuleWebservice.images = null;
	}

	/** Each test's app has called loadImages at its start. */
	@Before
	public void awaitStartUpList() throws Exception {
		awaitList();
	}

	@After
	public void reset() {
		System.setProperty("http.proxyPort", standInPort);
		TestModuleWebservice.images = null;
	}

	private static void awaitList() throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s. On timeout it returns silently and leaves the
		// failure to the assertions.
		for (int i = 0; i < 200 && TestModuleWebservice.images == null; i++) {
			Thread.sleep(50);
		}
	}

	private static void expireCache() {
		for (File file : new File(UILApplication.DIR_CACHE).listFiles()) {
			// 31 days back makes each cached answer older than any expiry shorter than that, so
			// the next loadImages goes to the network.
			file.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		}
	}

	@Test
	public void startUpFillsTheListThatTheCacheThenAnswersWithinItsExpiry() throws Exception {
		assertEquals(5, TestModuleWebservice.images.length);
		assertEquals("http://images-service.example/s/giving-a-rose-163.png", TestModuleWebservice.images[0]);

		// With a refused port, only the cache can answer; images is checked right after the call
		// returns, which relies on cache hits being reported on the calling thread.
		System.setProperty("http.proxyPort", String.valueOf(StandIn.freePort()));
		TestModuleWebservice.images = null;
		TestModuleWebservice.loadImages();
		assertEquals(5, TestModuleWebservice.images.length);

		expireCache();
		TestModuleWebservice.images = null;
		TestModuleWebservice.loadImages();
		// Once the cache has expired the request fails on the refused port. The half second lets
		// the worker finish, and the assertion shows that a failed fetch leaves images null.
		Thread.sleep(500);
		assertNull(TestModuleWebservice.images);
	}

	@Test
	public void answerThatIsNoJsonArrayLeavesAnEmptyList() throws Exception {
		// The faulty list.php answers "oops" with status 200, so the request succeeds and only
		// parsing fails.
		System.setProperty("http.proxyPort", faultyPort);
		expireCache();
		TestModuleWebservice.images = null;
		TestModuleWebservice.loadImages();
		awaitList();
		assertEquals(0, TestModuleWebservice.images.length);
	}

	private static int failCode(String url) throws InterruptedException {
		// onDataReceive records 0, so a success reads as 0, not as a fail code. poll waits up to
		// 10 s and returns null on timeout, which makes the unboxing to int throw.
		final BlockingQueue<Integer> codes = new ArrayBlockingQueue<Integer>(1);
		new ModuleWebservice().url(url).inputArguments(new ArrayList<>())
				.listener(new ModuleWebservice.Listener() {
					@Override
					public void onDataReceive(String data) {
						codes.add(0);
					}

					@Override
					public void onFail(int failCode) {
						codes.add(failCode);
					}
				}).read();
		return codes.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void failuresReachOnFailWithTheirCodes() throws Exception {
		System.setProperty("http.proxyPort", faultyPort);
		assertEquals(-1, failCode("http://images-service.example/loop"));
		System.setProperty("http.proxyPort", String.valueOf(StandIn.freePort()));
		// The connection through the refused port fails with an IOException.
		assertEquals(-2, failCode("http://images-service.example/list.php"));
		// An ftp URL opens a connection that is not an HttpURLConnection, so the cast fails with a
		// runtime exception.
		assertEquals(-3, failCode("ftp://images-service.example/list.php"));
	}
}

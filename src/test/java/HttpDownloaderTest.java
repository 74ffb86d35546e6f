/*
 * Runs HttpDownloader against the JDK's HttpServer on a free loopback port, with one context per
 * case: a small XML reply, a reply shorter than its declared length, a POST that records its
 * method and body, and a reply that waits until it is released. Tests poll http.state: 5 and above
 * end a request, 6 meant success and 5 failure in these cases, and takeResponse returns the body.
 * The XML reply is also stepped through XmlParser token by token.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpDownloaderTest {
	HttpServer server;
	String base;
	String posted;
	/**
	 * arrived tells the test that the slow request reached the server; release lets its handler
	 * answer.
	 */
	CountDownLatch arrived = new CountDownLatch(1);
	CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/shop.xml", ex -> reply(ex,
				"<?xml version=\"1.0\"?><shop open=\"yes\"><item>Sword</item ><sold/></shop>"));
		server.createContext("/cut", ex -> {
			// Declares 10 bytes but writes 3 and closes, so the body ends early.
			ex.sendResponseHeaders(200, 10);
			ex.getResponseBody().write("cut".getBytes("UTF-8"));
			ex.close();
		});
		server.createContext("/save", ex -> {
			posted = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			reply(ex, "ok");
		});
		server.createContext("/slow", ex -> {
			arrived.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			reply(ex, "late");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Counting release down first lets a held handler finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	static void reply(HttpExchange ex, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/* waits until the request has ended, well or not */
	static void settle(HttpDownloader http) throws Exception {
		// Up to 500 sleeps of 10 ms, about 5 seconds; it then returns whatever the state is, and
		// the caller asserts.
		for (int i = 0; i < 500 && http.state < 5; i++)
			Thread.sleep(10);
	}

	static String finish(HttpDownloader http) throws Exception {
		settle(http);
		assertEquals(6, http.state);
		return new String(HttpDownloader.takeResponse(), "UTF-8");
	}

	@Test
	public void getReplyReadsBackAsXml() throws Exception {
		HttpDownloader http = new HttpDownloader();
		http.startRequest(base + "/shop.xml", null);
		String xml = finish(http);
		XmlParser parser = new XmlParser(xml, xml.length());
		assertTrue(parser.next());
		// In this parser 17 is the declaration, 3 is text and 15 is an end tag; the end tag
		// "</item >" with a space is still read as item.
		assertEquals(17, parser.tokenType);
		assertTrue(parser.next());
		assertEquals("shop", parser.name);
		assertEquals("yes", parser.getAttribute("open"));
		assertTrue(parser.next());
		assertEquals("item", parser.name);
		assertTrue(parser.next());
		assertEquals(3, parser.tokenType);
		assertEquals("Sword", parser.text);
		assertTrue(parser.next());
		assertEquals(15, parser.tokenType);
		assertEquals("item", parser.name);
		assertTrue(parser.next());
		assertEquals("sold", parser.name);
		assertTrue(parser.selfClosing);
		assertTrue(parser.next());
		assertEquals("shop", parser.name);
		assertFalse(parser.next());
	}

	@Test
	public void postBodyReachesTheServer() throws Exception {
		HttpDownloader http = new HttpDownloader();
		http.startRequest(base + "/save", "hero=Ayla&gold=120".getBytes("UTF-8"));
		assertEquals("ok", finish(http));
		assertEquals("POST hero=Ayla&gold=120", posted);
		// The second URL has no scheme, yet the POST still reaches /save.
		http.startRequest(base.substring("http://".length()) + "/save", "hero=Ayla".getBytes("UTF-8"));
		assertEquals("ok", finish(http));
		assertEquals("POST hero=Ayla", posted);
	}

	@Test
	public void aReplyShorterThanItsLengthFails() throws Exception {
		HttpDownloader http = new HttpDownloader();
		http.startRequest(base + "/cut", null);
		settle(http);
		assertEquals(5, http.state);
	}

	@Test
	public void tickTimesOutARequestTheServerHolds() throws Exception {
		HttpDownloader http = new HttpDownloader();
		// With a 1000 ms timeout, tick(400) leaves state 2 and tick(600) brings the total to 1000
		// and ends the request with state 5.
		HttpDownloader.setTimeout(1000);
		http.startRequest(base + "/slow", null);
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		http.tick(400);
		assertEquals(2, http.state);
		http.tick(600);
		assertEquals(5, http.state);
		release.countDown();
		// A reply that arrives after the timeout is not taken up: the state stays 5 and
		// takeResponse returns null.
		Thread.sleep(300);
		assertEquals(5, http.state);
		assertNull(HttpDownloader.takeResponse());
	}
}

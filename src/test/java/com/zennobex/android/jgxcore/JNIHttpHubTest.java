/*
 * Tests JNIHttpHub against a local HttpServer that records each exchange, with a listener that
 * logs each callback as its name plus the URL path. Requests are queued with request and only go
 * out and report back as Update is called, so pump calls Update between checks. The held answer
 * and the gate let a test keep a sync worker busy. tearDown opens the gate so no server thread is
 * left waiting.
 */
package com.zennobex.android.jgxcore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnodor.jsg.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JNIHttpHubTest {
	interface Answer { void on(HttpExchange x) throws IOException; }
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();
	private final List<HttpExchange> seen = new CopyOnWriteArrayList<>();
	private final Map<HttpExchange, byte[]> bodies = new ConcurrentHashMap<>();
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Opened once per test, by the test itself or by tearDown; a CountDownLatch cannot be closed
	 * again.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	// answers "ok" once the gate opens, holding its thread until then
	private final Answer held = x -> {
		try {
			gate.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		send(x, "text/plain", "ok".getBytes());
	};
	private HttpServer server;
	private ActivityController<SimpleActivity> act;
	private JNIHttpHub hub;

	private final JNIHttpListener rec = new JNIHttpListener() {
		public int OnHttpOpen(JNIHttpStub s) { return log("open", s); }
		public int OnHttpDone(JNIHttpStub s) { return log("done", s); }
		public int OnHttpError(JNIHttpStub s) { return log("error", s); }
		public int OnHttpCancel(JNIHttpStub s) { return log("cancel", s); }
	};

	private int log(String e, JNIHttpStub s) {
		// Strips scheme and host, so a URL with no path logs with a trailing space, e.g. "done ".
		events.add(e + " " + s.getURL().replaceFirst("http://[^/]*", ""));
		return 0;
	}

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			bodies.put(x, x.getRequestBody().readAllBytes());
			seen.add(x);
			answers.getOrDefault(x.getRequestURI().getPath(), y -> send(y, "text/plain", "ok".getBytes())).on(x);
		});
		server.start();
		act = Robolectric.buildActivity(SimpleActivity.class).setup();
		hub = JNIApp.sharedInstance().mHttpHub;
	}

	@After
	public void tearDown() {
		gate.countDown();
		act.pause().stop().destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private void pump(BooleanSupplier c) {
		Wait.until(() -> {
			hub.Update();
			return c.getAsBoolean();
		});
	}

	private JNIHttpStub get(String u, boolean async, int priority) {
		return hub.request(u, rec, 0, async, priority);
	}

	private List<String> paths() {
		List<String> l = new ArrayList<>();
		for (HttpExchange x : seen)
			l.add(x.getRequestURI().getPath());
		return l;
	}

	@Test
	public void engineRequestIsAnsweredThroughUpdate() throws Exception {
		// Nothing reaches the server within 600 ms until Update runs; the stub must then reach
		// status 1 with the body.
		JNIHttpStub s = (JNIHttpStub) hub.request(url("/n"), 9, 1, 0, 0);
		Thread.sleep(600);
		assertTrue(seen.isEmpty());
		pump(() -> s.getStatus() == 1 && s.getRespondContent() != null);
		assertEquals(200, s.getStatusCode());
		assertEquals("ok", new String(s.getRespondContent()));
		assertEquals(Arrays.asList("/n"), paths());
	}

	@Test
	public void syncThreadTakesTheHighestPriorityFirstAndTheEarliestOnTies() {
		// /first holds the sync thread so the next four queue together. The order they leave in
		// shows the choice: highest priority first, and the earlier request on ties.
		answers.put("/first", held);
		get(url("/first"), false, 0);
		pump(() -> !seen.isEmpty());
		get(url("/p0"), false, 0);
		get(url("/p5a"), false, 5);
		get(url("/p9"), false, 9);
		get(url("/p5b"), false, 5);
		gate.countDown();
		pump(() -> events.contains("done /p0"));
		assertEquals(Arrays.asList("/first", "/p9", "/p5a", "/p5b", "/p0"), paths());
	}

	@Test
	public void wmlAnswerIsRetriedOnceAndWmlcUpToThreeTimesUnreported() {
		answers.put("/w", x -> send(x, "text/vnd.wap.wml", "w".getBytes()));
		answers.put("/c", x -> send(x, "application/vnd.wap.wmlc", "c".getBytes()));
		// Reset so the final count reflects only these requests.
		hub.wmlCount = 0;
		get(url("/w"), false, 2);
		get(url("/c"), false, 1);
		get(url("/z"), false, 0);
		pump(() -> events.contains("done /z"));
		// The WML answer is fetched twice and reported done. The WMLC answer is fetched three
		// times with no done or error callback, and wmlCount ends at 4.
		assertEquals(Arrays.asList("/w", "/w", "/c", "/c", "/c", "/z"), paths());
		assertTrue(events.contains("done /w"));
		assertFalse(events.contains("done /c") || events.contains("error /c"));
		assertEquals(4, hub.wmlCount);
	}

	@Test
	public void postBodyGzipAnswerAndIfModifiedSince() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(bo)) {
			z.write("unzipped".getBytes());
		}
		answers.put("/g", x -> {
			x.getResponseHeaders().set("Content-Encoding", "gzip");
			send(x, "text/plain", bo.toByteArray());
		});
		JNIHttpStub p = get(url("/post"), true, 0);
		p.setMethod("POST");
		p.setRequestContent("body".getBytes());
		// A nonzero time is sent as an If-Modified-Since header in GMT HTTP-date form.
		JNIHttpStub g = hub.request(url("/g"), rec, 1420453230000L, true, 0);
		pump(() -> events.contains("done /post") && events.contains("done /g"));
		HttpExchange x = seen.get(paths().indexOf("/post"));
		assertEquals("POST", x.getRequestMethod());
		assertEquals("body", new String(bodies.get(x)));
		assertEquals("unzipped", new String(g.getRespondContent()));
		String ims = seen.get(paths().indexOf("/g")).getRequestHeaders().getFirst("If-Modified-Since");
		assertEquals("Mon, 05 Jan 2015 10:20:30 GMT", ims);
	}

	@Test
	public void proxyGetsThePathAndTheHostGoesInXOnlineHost() {
		// Through setProxy, the proxy receives the path and query while X-Online-Host names the
		// target host; a host-only URL arrives as /.
		hub.setProxy("127.0.0.1:" + server.getAddress().getPort());
		get("http://api.gamehost.example", true, 0);
		get("http://gamehost.example/x?y=1", true, 0);
		pump(() -> events.contains("done /x?y=1") && (events.contains("done ") || events.contains("error ")));
		assertTrue(events.contains("done "));
		assertEquals("api.gamehost.example", seen.get(paths().indexOf("/")).getRequestHeaders().getFirst("X-Online-Host"));
		HttpExchange x = seen.get(paths().indexOf("/x"));
		assertEquals("gamehost.example", x.getRequestHeaders().getFirst("X-Online-Host"));
		assertEquals("y=1", x.getRequestURI().getQuery());
		hub.setProxy(null);
		// With sPathProxy instead, the request goes to the same server without an X-Online-Host
		// header.
		hub.sPathProxy = "127.0.0.1:" + server.getAddress().getPort();
		get("http://api.gamehost.example/pp", true, 0);
		pump(() -> events.contains("done /pp"));
		assertNull(seen.get(paths().indexOf("/pp")).getRequestHeaders().getFirst("X-Online-Host"));
	}

	@Test
	public void resetCancelsQueuedAndRunningStubsAndFreeThreadsStopsTheWorkers() throws Exception {
		answers.put("/r1", held);
		get(url("/r1"), false, 0);
		pump(() -> !seen.isEmpty());
		get(url("/r2"), false, 0);
		get(url("/r3"), true, 0);
		// Reset cancels the queued sync stub, then the queued async one, then the running one. The
		// running /r1 must not report an error later when its reply finishes.
		hub.Reset();
		assertEquals(Arrays.asList("open /r1", "cancel /r2", "cancel /r3", "cancel /r1"), events);
		gate.countDown();
		get(url("/r5"), false, 0);
		pump(() -> events.contains("done /r5"));
		assertFalse(events.contains("error /r1"));
		// After freeThreads, a queued request stays unsent across Update until initThread starts a
		// worker again.
		hub.freeThreads();
		get(url("/r4"), true, 0);
		Thread.sleep(600);
		hub.Update();
		assertEquals(Arrays.asList("/r1", "/r5"), paths());
		hub.initThread(1);
		pump(() -> events.contains("done /r4"));
		assertEquals(Arrays.asList("/r1", "/r5", "/r4"), paths());
	}
}

/*
 * Exercises JNIFileLoader against a local HttpServer. Per-path handlers in answers decide each
 * reply, and every exchange and its request body are recorded. Loads are queued through loadFile
 * and advanced by pump, which runs app frames until a condition holds; results are read back
 * through the loader's cache with cached. Package tests call downloadPackage on a separate thread,
 * then idle the main looper so the progress dialog state can be checked. setUp gives each test a
 * fresh activity and server, and tearDown destroys both.
 */
package com.zennobex.android.jgxcore;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnodor.jsg.Wait;
import com.zennobex.android.jgxcore.JNIFileLoader.FileStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JNIFileLoaderTest {
	/**
	 * Per-path reply handler; setUp falls back to a 404 with no body for any path without an
	 * entry.
	 */
	interface Answer { void on(HttpExchange x) throws IOException; }
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();
	/**
	 * Every exchange in arrival order; tests count requests and read their paths and headers from
	 * it.
	 */
	private final List<HttpExchange> seen = new CopyOnWriteArrayList<>();
	/**
	 * Bodies are read before the handler runs, so a handler such as the batch one can parse the
	 * request after its stream is consumed.
	 */
	private final Map<HttpExchange, byte[]> bodies = new ConcurrentHashMap<>();
	private HttpServer server;
	private ActivityController<SimpleActivity> act;
	private JNIApp app;
	private JNIFileLoader fl;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the OS pick a free port, which url reads back. The cached thread pool lets a
		// handler block, as the slow package reply does, without stalling other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			bodies.put(x, x.getRequestBody().readAllBytes());
			seen.add(x);
			answers.getOrDefault(x.getRequestURI().getPath(), y -> send(y, 404, "text/plain", null, null)).on(x);
		});
		server.start();
		act = Robolectric.buildActivity(SimpleActivity.class).setup();
		app = JNIApp.sharedInstance();
		fl = app.mFileLoader;
	}

	@After
	public void tearDown() {
		act.pause().stop().destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void send(HttpExchange x, int code, String type, String cc, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		if (cc != null)
			x.getResponseHeaders().set("Cache-Control", cc);
		// A length of -1 tells HttpExchange there is no body, so a null body gives an empty reply
		// such as the 304.
		x.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			x.getResponseBody().write(body);
		x.close();
	}

	/**
	 * Each poll runs one app frame before checking, so queued loads can move forward between
	 * checks.
	 */
	private void pump(BooleanSupplier c) {
		Wait.until(() -> {
			app.onDrawFrame(null);
			return c.getAsBoolean();
		});
	}

	private FileStub load(String u) {
		return (FileStub) fl.loadFile(u, 0, 0, 1, 0, 0);
	}

	/**
	 * Returns the cached body decoded in the platform charset, or null when the loader holds no
	 * entry for u.
	 */
	private String cached(String u) {
		JNIFileLoader.CacheStub c = fl.getCacheFile(u);
		return c == null ? null : new String(c.fileData);
	}

	private List<String> paths() {
		List<String> l = new ArrayList<>();
		for (HttpExchange x : seen)
			l.add(x.getRequestURI().getPath());
		return l;
	}

	/**
	 * Reads a four-byte length followed by that many UTF-8 bytes, the string form the batch
	 * request uses.
	 */
	private static String utf(DataInputStream in) throws IOException {
		byte[] t = new byte[in.readInt()];
		in.readFully(t);
		return new String(t, "UTF-8");
	}

	@Test
	public void httpFileIsCachedThenServedFromTheCache() {
		String u = url("/a.txt");
		answers.put("/a.txt", x -> send(x, 200, "text/a", null, "hello".getBytes()));
		load(u);
		pump(() -> cached(u) != null);
		assertEquals("hello", cached(u));
		// A second load of a cached URL has no HTTP stub after update and reuses the stored
		// content type, so the server still sees one request.
		FileStub s = load(u);
		fl.update();
		assertNull(s.oHttpStub);
		assertEquals("text/a", s.sContentType);
		assertEquals(1, seen.size());
	}

	@Test
	public void staleEntryRevalidatesAnd304OrErrorFallsBackToTheCache() throws Exception {
		String u = url("/s.txt"), e = url("/e.txt"), n = url("/n.txt"), z = url("/z.txt");
		// Two replies are cacheable for one second; the no-cache and max-age=0 replies must not be
		// stored at all.
		answers.put("/s.txt", x -> send(x, 200, "text/s", "public, max-age=1", "s1".getBytes()));
		answers.put("/e.txt", x -> send(x, 200, "text/e", "max-age=1", "e1".getBytes()));
		answers.put("/n.txt", x -> send(x, 200, "text/n", "no-cache", "n1".getBytes()));
		answers.put("/z.txt", x -> send(x, 200, "text/z", "max-age=0", "z1".getBytes()));
		FileStub a = load(u), b = load(e), c = load(n), d = load(z);
		pump(() -> a.sContentType.equals("text/s") && b.sContentType.equals("text/e")
				&& c.sContentType.equals("text/n") && d.sContentType.equals("text/z"));
		assertEquals(1, fl.getCacheFile(u).iMaxAge);
		assertNull(cached(n));
		assertNull(cached(z));
		// Sleeping past the one-second max-age makes the s and e entries stale, so the next loads
		// revalidate with If-Modified-Since.
		Thread.sleep(1100);
		answers.put("/s.txt", x -> send(x, 304, "text/x", "max-age=100", null));
		answers.put("/e.txt", x -> send(x, 500, "text/x", null, "oops".getBytes()));
		// stderr is captured because the check runs on that text: it must show two-byte data with
		// the original content types after both the 304 and the 500.
		PrintStream err = System.err;
		ByteArrayOutputStream engine = new ByteArrayOutputStream();
		System.setErr(new PrintStream(engine, true));
		try {
			FileStub s = load(u), t = load(e);
			pump(() -> s.sContentType.equals("text/s") && t.sContentType.equals("text/e"));
		} finally {
			System.setErr(err);
		}
		assertTrue(engine.toString(), engine.toString().contains("byte[2], \"text/s\")") && engine.toString().contains("byte[2], \"text/e\")"));
		// Four first fetches plus two revalidations. The 304's max-age=100 then keeps the s entry
		// fresh, so the final load sends nothing.
		assertEquals(6, seen.size());
		for (HttpExchange x : seen.subList(4, 6))
			assertNotNull(x.getRequestHeaders().getFirst("If-Modified-Since"));
		assertEquals("s1", cached(u));
		assertEquals("e1", cached(e));
		assertEquals(100, fl.getCacheFile(u).iMaxAge);
		FileStub f = load(u);
		fl.update();
		assertNull(f.oHttpStub);
		assertEquals(6, seen.size());
	}

	@Test
	public void batchPostsOneRequestAndCachesEachEntry() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<>();
		// Reads an entry count, then two strings per entry: a URL and a second string. Each entry
		// gets status 200, a length-prefixed content type, max-age 60 and a one-byte body.
		answers.put("/batch", x -> {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bodies.get(x)));
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			for (int i = in.readInt(); i > 0; i--) {
				String u = utf(in);
				sent.add(u);
				sent.add(utf(in));
				out.writeInt(200);
				out.writeInt(6);
				out.writeBytes("text/b");
				out.writeInt(60);
				out.writeInt(1);
				// The body byte is the character five from the end of the URL, e.g. '1' for
				// .../b/1.txt. This way each cached entry shows which URL it came from.
				out.writeByte(u.charAt(u.length() - 5));
			}
			send(x, 200, "application/octet-stream", null, bo.toByteArray());
		});
		answers.put("/b/3.txt", x -> send(x, 200, "text/plain", null, "3".getBytes()));
		String b1 = url("/b/1.txt"), b2 = url("/b/2.txt"), b3 = url("/b/3.txt");
		// URLs under the /b/ prefix are gathered into one POST to /batch instead of separate GETs.
		fl.setHttpBatch(url("/b/"), url("/batch"));
		load(b1);
		load(b2);
		pump(() -> cached(b2) != null);
		assertEquals(Arrays.asList("/batch"), paths());
		assertEquals("POST", seen.get(0).getRequestMethod());
		assertEquals(4, sent.size());
		assertEquals(b1, sent.get(0));
		assertEquals(b2, sent.get(2));
		assertTrue(sent.get(1), sent.get(1).matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d 19\\d\\d"));
		assertEquals("1", cached(b1));
		assertEquals("2", cached(b2));
		assertEquals(60, fl.getCacheFile(b1).iMaxAge);
		assertEquals("text/b", fl.getCacheFile(b2).sContentType);
		// /b/3.txt is also under the prefix, yet this later load arrives as a plain GET.
		load(b3);
		pump(() -> cached(b3) != null);
		assertEquals(Arrays.asList("/batch", "/b/3.txt"), paths());
	}

	@Test
	public void fileAndDktLoadAndCancelledLoadsAreNotSent() throws Exception {
		File f = new File(app.mMainActivity.getFilesDir(), "x.txt");
		Files.write(f.toPath(), "local".getBytes());
		FileStub a = (FileStub) fl.loadFile("file://" + f.getPath() + "?v=1#g", 0, 0, 0, 0, 1);
		fl.mDKTPath = "file://" + f.getParent() + "/";
		FileStub d = load("dkt://x.txt");
		answers.put("/c3", x -> send(x, 200, "text/plain", null, "3".getBytes()));
		// A load cancelled before update, and c2 cancelled after one update, must never reach the
		// server; only /c3 is requested.
		fl.cancel(load(url("/c1")));
		FileStub c2 = load(url("/c2"));
		fl.update();
		assertEquals("local", new String(a.aData));
		assertEquals("txt", a.sContentType);
		assertEquals("local", new String(d.aData));
		fl.cancel(c2);
		load(url("/c3"));
		pump(() -> cached(url("/c3")) != null);
		assertEquals(Arrays.asList("/c3"), paths());
	}

	@Test
	public void cacheIsClearedByNameSlotAndWildcard() throws Exception {
		String p = "http://h.example/p.jml?v=2", a = "http://h.example/a.png#f", i1 = "http://h.example/img/1.png",
				i2 = "http://h.example/img/2.png", o = "http://o.example/img/3.png";
		for (String u : new String[] { p, a, i1, i2, o })
			fl.saveDataAsCache(u.getBytes(), u);
		assertEquals(p, cached(p));
		// An entry stored by saveDataAsCache satisfies a load without any HTTP request.
		FileStub s = load(p);
		fl.update();
		assertNull(s.oHttpStub);
		fl.clearSystemCache(p);
		fl.clearSystemCache(a);
		assertNull(cached(p));
		assertNull(cached(a));
		// A second saveCodeSeg for the same URL leaves the first data in place.
		fl.saveCodeSeg(o, "code".getBytes());
		fl.saveCodeSeg(o, "other".getBytes());
		assertEquals("code", new String(fl.loadCodeSeg(o)));
		// The wildcard clears both img entries on h.example, while the o.example entry stays
		// cached.
		fl.clearSystemCache("http://h.example/img/*");
		assertNull(cached(i1));
		assertNull(cached(i2));
		assertEquals(o, cached(o));
		assertNull(fl.loadCodeSeg(o));
		fl.setmAppCache("g1");
		fl.saveDataAsCache(a.getBytes(), a);
		assertEquals(a, cached(a));
		fl.clearmAppCache(a);
		assertNull(cached(a));
		fl.closemAppCache();
		// clearTemp and clearCache must delete stray files in mTempDir and mCacheDir and drop
		// cached entries, yet the cache still accepts saves afterwards.
		File t = new File(fl.mTempDir, "t"), pkg = new File(fl.mCacheDir, "pkg.zip");
		assertTrue(t.createNewFile() && pkg.createNewFile());
		fl.clearTemp();
		fl.clearCache();
		assertFalse(t.exists() || pkg.exists());
		assertNull(cached(o));
		fl.saveDataAsCache(o.getBytes(), o);
		assertEquals(o, cached(o));
	}

	/**
	 * Three entries (a.txt, the directory d/ and d/b.txt), which is why the progress dialog counts
	 * to 3.
	 */
	private static byte[] zip() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("a.txt"));
			z.write('A');
			z.putNextEntry(new ZipEntry("d/"));
			z.putNextEntry(new ZipEntry("d/b.txt"));
			z.write("BB".getBytes());
		}
		return bo.toByteArray();
	}

	private FutureTask<Integer> startDownload(String u, String base) {
		FutureTask<Integer> f = new FutureTask<>(() -> fl.downloadPackage(u, base, "dl", "unzip", "cancel"));
		new Thread(f).start();
		return f;
	}

	/**
	 * Waits for the download, then idles the main looper so work posted there finishes before the
	 * result is read.
	 */
	private int done(FutureTask<Integer> f) throws Exception {
		Wait.until(f::isDone);
		shadowOf(Looper.getMainLooper()).idle();
		return f.get();
	}

	private File part(String u) {
		return new File(fl.mCacheDir, u.replace('/', '_').replace(':', '_'));
	}

	@Test
	public void packageIsDownloadedAndUnzippedIntoTheCache() throws Exception {
		byte[] zip = zip();
		answers.put("/p.zip", x -> send(x, 200, "application/zip", null, zip));
		assertEquals(0, done(startDownload(url("/p.zip"), "http://g.example/pk/")));
		assertEquals("A", cached("http://g.example/pk/a.txt"));
		assertEquals("BB", cached("http://g.example/pk/d/b.txt"));
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, d.getMax());
		assertEquals(3, d.getProgress());
		assertFalse(d.isShowing());
	}

	@Test
	public void partialPackageResumesWithRangeOrRestartsOnA200() throws Exception {
		byte[] zip = zip();
		String u = url("/r.zip");
		// Ten bytes already on disk make the loader ask for bytes=10- and append the 206 body to
		// complete the archive.
		Files.write(part(u).toPath(), Arrays.copyOf(zip, 10));
		answers.put("/r.zip", x -> send(x, 206, "application/zip", null, Arrays.copyOfRange(zip, 10, zip.length)));
		assertEquals(0, done(startDownload(u, "http://g.example/r/")));
		assertEquals("bytes=10-", seen.get(0).getRequestHeaders().getFirst("Range"));
		assertArrayEquals(zip, Files.readAllBytes(part(u).toPath()));
		// A 200 answer means a restart, so the ten bogus bytes are overwritten rather than kept.
		Files.write(part(u).toPath(), "0123456789".getBytes());
		answers.put("/r.zip", x -> send(x, 200, "application/zip", null, zip));
		assertEquals(0, done(startDownload(u, "http://g.example/r2/")));
		assertArrayEquals(zip, Files.readAllBytes(part(u).toPath()));
		assertEquals("BB", cached("http://g.example/r2/d/b.txt"));
	}

	@Test
	public void proxiedPackageUrlWithNoPathKeepsItsHost() throws Exception {
		byte[] zip = zip();
		answers.put("/", x -> send(x, 200, "application/zip", null, zip));
		((WifiManager) app.mMainActivity.getSystemService("wifi")).setWifiEnabled(false);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			assertEquals(0, done(startDownload("http://api.gamehost.example", "http://g.example/h/")));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals("api.gamehost.example", seen.get(0).getRequestHeaders().getFirst("X-Online-Host"));
		assertEquals("A", cached("http://g.example/h/a.txt"));
	}

	@Test
	public void packageCancelAndFailuresGiveTheirStatus() throws Exception {
		byte[] zip = zip();
		// Holds the slow reply part-way through so the download is still running when the dialog
		// button is pressed.
		CountDownLatch gate = new CountDownLatch(1);
		answers.put("/bad.zip", x -> send(x, 200, "application/zip", null, "not a zip".getBytes()));
		answers.put("/slow.zip", x -> {
			x.sendResponseHeaders(200, zip.length);
			x.getResponseBody().write(zip, 0, 20);
			x.getResponseBody().flush();
			try {
				gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(zip, 20, zip.length - 20);
			x.close();
		});
		// Expected statuses: -3 when the server answers 404, -2 when the body is not a zip (which
		// also removes the partial file), and -1 after cancelling.
		assertEquals(-3, done(startDownload(url("/none.zip"), "http://g.example/n/")));
		assertEquals(-2, done(startDownload(url("/bad.zip"), "http://g.example/b/")));
		assertFalse(part(url("/bad.zip")).exists());
		FutureTask<Integer> f = startDownload(url("/slow.zip"), "http://g.example/s/");
		// The third request is the slow one, and its dialog must be showing before the button can
		// be clicked.
		Wait.until(() -> seen.size() == 3 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		assertEquals(-1, done(f));
		assertNull(cached("http://g.example/s/a.txt"));
	}

	// a worker that fails before download() waits still wakes it
	@Test
	public void packageWorkerFailingAtOnceStillWakesTheCaller() throws Exception {
		JNIFileLoader.PackageDownloader dl = fl.new PackageDownloader();
		FutureTask<Integer> f = new FutureTask<>(() -> dl.download("bad://x", "http://g.example/q/", "dl", "unzip", "cancel"));
		Thread caller = new Thread(f);
		synchronized (dl.mLocker) {
			caller.start();
			Wait.until(() -> caller.getState() == Thread.State.BLOCKED);
			Thread.sleep(300);
		}
		assertEquals(-2, (int) f.get(5, TimeUnit.SECONDS));
	}
}

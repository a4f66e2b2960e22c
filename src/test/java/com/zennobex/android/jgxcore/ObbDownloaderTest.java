/*
 * Runs ObbDownloader against a local HTTP server on a random port. The server sends 6000 bytes in
 * two halves, answers 404 for paths ending in missing.obb, and for slow.obb holds back the second
 * half until the latch opens. The listener from download() logs each callback as a string in got.
 * last() waits for "done" or "failed" and then returns the final entry.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiManager;
import com.sun.net.httpserver.HttpServer;
import com.telnodor.jsg.Wait;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
	private final List<String> got = new ArrayList<>();
	/**
	 * Also opened in tearDown, so a handler still blocked on slow.obb is released before the
	 * server stops.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	private final Context ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the server thread writes it and the test thread reads it. Each request
	 * overwrites it, so only the latest request's header counts.
	 */
	private volatile String onlineHost;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			onlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
			if (ex.getRequestURI().getPath().endsWith("missing.obb")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			byte[] half = new byte[3000];
			// The declared length of 6000 is what the downloader reports as total, so the expected
			// progress strings read cur/6000.
			ex.sendResponseHeaders(200, 6000);
			OutputStream o = ex.getResponseBody();
			o.write(half);
			o.flush();
			if (ex.getRequestURI().getPath().endsWith("slow.obb"))
				try {
					slow.await();
				} catch (InterruptedException e) {
				}
			o.write(half);
			o.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		slow.countDown();
		server.stop(0);
		// These properties are process-wide, so clearing them keeps later tests from routing
		// through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private ObbDownloader download(String url) {
		return new ObbDownloader(ctx, url, new ObbDownloader.ObbDownloaderListener() {
			public void onDownloading(int cur, int total) { got.add(cur + "/" + total); }
			public void onDownloadFailed() { got.add("failed"); }
			public void onDownloadDone() { got.add("done"); }
		});
	}

	private String last() {
		Wait.until(() -> got.contains("done") || got.contains("failed"));
		return got.get(got.size() - 1);
	}

	@Test
	public void downloadsToFilesDirWithProgress() {
		download(base + "/obb/main.1.obb");
		assertEquals("done", last());
		// The entry just before "done" must be the full 6000/6000 progress report.
		assertEquals("6000/6000", got.get(got.size() - 2));
		// The file is saved in filesDir as "_obb_" followed by the last path segment.
		assertEquals(6000, new File(ctx.getFilesDir(), "_obb_main.1.obb").length());
	}

	@Test
	public void failureCancelAndProxyHost() {
		download(base + "/obb/missing.obb");
		last();
		assertEquals("[failed]", got.toString());
		got.clear();
		ObbDownloader d = download(base + "/obb/slow.obb");
		// The first progress entry means the download is mid-stream, held after 3000 bytes by the
		// latch, when cancel runs.
		Wait.until(() -> !got.isEmpty());
		d.cancel();
		slow.countDown();
		assertEquals("failed", last());
		((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// The proxy is this same server, so the request for obb.example reaches its handler, which
		// records X-Online-Host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		got.clear();
		download("http://obb.example");
		last();
		assertEquals("obb.example", onlineHost);
	}
}

/*
 * Each HTTP handler first records the raw request body under its path in sReceived, then builds a
 * reply, so a body is recorded even when the reply turns out to be a 400. The pay server decodes
 * the body as a URL-encoded form and hands it to pay, which creates orders and reads their
 * statuses from sOrders and sStatus under the class lock, so setOrderStatus calls made between
 * requests show up in later status queries. The two https servers parse the body as JSON:
 * /promotion.tag goes to promotion, and any other path gets result "0". Any parse or lookup
 * failure while building the reply gives HTTP 400 with result "1".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the code talks to, all on 127.0.0.1 (host names through stubs/hosts):
 * the game's pay server (http, port 80), the TAG login server (https, port 34086) and the
 * tracking/promotion server (https, port 443); the https servers use the key from -Dstub.keystore,
 * promotions come from -Dstub.data/promotions.json.
 * API: start() (once per JVM); received(path) bodies received on a path, clear() forgets them;
 * orderIds(), order(payId) the form an order was created with, setOrderStatus(payId, status).
 * Pay statuses: UNPAID 0 (every new order), PAID 1, FAILED 2, DONE 4 (delivered, the client drops
 * it); an unknown order answers FAILED.
 */
public class StubServers {
	public static final int UNPAID = 0, PAID = 1, FAILED = 2, DONE = 4;

	private static boolean sStarted = false;
	private static final Map<String, List<String>> sReceived = new HashMap<String, List<String>>();
	private static final Map<String, Map<String, String>> sOrders = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, Integer> sStatus = new HashMap<String, Integer>();
	private static int sNextOrder = 1;

	public static synchronized void start() {
		if (sStarted)
			return;
		try {
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "StubServers");
				t.setDaemon(true);
				return t;
			});
			HttpServer pay = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			pay.createContext("/", handler(true));
			HttpsConfigurator tls = new HttpsConfigurator(sslContext(System.getProperty("stub.keystore")));
			HttpsServer login = HttpsServer.create(new InetSocketAddress("127.0.0.1", 34086), 0);
			login.setHttpsConfigurator(tls);
			login.createContext("/", handler(false));
			HttpsServer tracking = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			tracking.setHttpsConfigurator(tls);
			tracking.createContext("/", handler(false));
			// started from a daemon thread, so the servers' dispatcher threads are daemons too
			executor.submit(() -> {
				for (HttpServer s : new HttpServer[] { pay, login, tracking }) {
					s.setExecutor(executor);
					s.start();
				}
			}).get();
			sStarted = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static List<String> received(String path) {
		synchronized (sReceived) {
			List<String> bodies = sReceived.get(path);
			return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
		}
	}

	public static void clear() {
		synchronized (sReceived) {
			sReceived.clear();
		}
	}

	public static synchronized List<String> orderIds() {
		return new ArrayList<String>(sOrders.keySet());
	}

	public static synchronized Map<String, String> order(String payId) {
		Map<String, String> form = sOrders.get(payId);
		return form == null ? null : Collections.unmodifiableMap(form);
	}

	public static synchronized void setOrderStatus(String payId, int status) {
		sStatus.put(payId, status);
	}

	private static synchronized int status(String payId) {
		Integer status = sStatus.get(payId);
		return status == null ? FAILED : status;
	}

	private static SSLContext sslContext(String keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static HttpHandler handler(final boolean pay) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					String path = ex.getRequestURI().getPath();
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					synchronized (sReceived) {
						sReceived.computeIfAbsent(path, k -> new ArrayList<String>()).add(body);
					}
					int code = 200;
					String reply;
					try {
						reply = pay ? pay(form(body)) : path.equals("/promotion.tag") ? promotion(new JSONObject(body)) : ack(new JSONObject(body));
					} catch (Exception e) {
						code = 400;
						reply = "{\"result\":\"1\"}";
					}
					byte[] out = reply.getBytes(StandardCharsets.UTF_8);
					ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
					ex.sendResponseHeaders(code, out.length);
					try (OutputStream os = ex.getResponseBody()) {
						os.write(out);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.close();
				}
			}
		};
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	// model=1 creates an unpaid order; model=2 answers each of payIds; model=receipt answers the
	// order named by the purchase's developer payload {"orderid","userdata"}.
	private static String pay(Map<String, String> form) throws Exception {
		String model = form.get("model");
		if ("1".equals(model)) {
			String payId;
			synchronized (StubServers.class) {
				payId = "PAY" + sNextOrder++;
				sOrders.put(payId, form);
				sStatus.put(payId, UNPAID);
			}
			return new JSONObject().put("payId", payId).toString();
		}
		JSONArray list = new JSONArray();
		if ("2".equals(model)) {
			for (String payId : form.get("payIds").split(","))
				list.put(new JSONObject().put("payId", payId).put("status", status(payId)));
		} else if ("receipt".equals(model)) {
			JSONObject purchase = new JSONObject(form.get("signedData"));
			String payId = new JSONObject(purchase.getString("developerPayload")).getString("orderid");
			list.put(new JSONObject().put("status", status(payId)));
		} else {
			throw new IllegalArgumentException("model " + model);
		}
		return list.toString();
	}

	private static String ack(JSONObject body) throws Exception {
		return new JSONObject().put("result", "0").toString();
	}

	// The promotions the data file holds for the request's character: minlevel <= characterlv,
	// serverid empty or the request's. No userkey is an error.
	private static String promotion(JSONObject req) throws Exception {
		if (req.optString("userkey").isEmpty())
			return new JSONObject().put("result", "1").toString();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "promotions.json")), StandardCharsets.UTF_8));
		int level = Integer.parseInt(req.optString("characterlv", "0").trim());
		JSONArray items = data.getJSONArray("items"), list = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String server = item.optString("serverid");
			if (item.getInt("minlevel") <= level && (server.isEmpty() || server.equals(req.optString("serverid"))))
				list.put(new JSONObject(item.toString()).put("tryreward", "false"));
		}
		JSONObject notice = data.getJSONObject("notice");
		return new JSONObject().put("result", "0").put("noticeid", notice.getString("id"))
				.put("noticehtml", notice.getString("html")).put("list", list).toString();
	}
}

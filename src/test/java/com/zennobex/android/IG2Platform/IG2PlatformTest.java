/*
 * Runs the IG2 main screen and JSMainPlatform against local stub servers: login results, the token
 * built from them, orders sent to the pay URL, status polling, and orders reloaded from the saved
 * history file. Private state is read by reflection, so the tests depend on the field names
 * mNotifyList, mOrderList, mOrderID, mStatus and mUserData.
 */
package com.zennobex.android.IG2Platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import com.telnodor.jsg.Wait;
import com.telnodor.tagloginsdk.TAGAgreementActivity;
import com.zennobex.android.jgxcore.JNIApp;
import java.io.*;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class IG2PlatformTest {
	@Before
	public void up() {
		StubServers.start();
	}

	/**
	 * Looks only in the object's own class, not its superclasses; a missing field fails the test.
	 */
	public static Object f(Object o, String n) {
		try {
			Field x = o.getClass().getDeclaredField(n);
			x.setAccessible(true);
			return x.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A sorted set of orderID:status:userData, so the text does not depend on list order, e.g.
	 * [G1:1:, G2:0:].
	 */
	public static String notes(Object p) {
		Set<String> s = new TreeSet<>();
		for (Object i : (List<?>) f(p, "mNotifyList"))
			s.add(f(i, "mOrderID") + ":" + f(i, "mStatus") + ":" + f(i, "mUserData"));
		return s + "";
	}

	public static Map<?, ?> orders(Object p) {
		return (Map<?, ?>) f(p, "mOrderList");
	}

	static ActivityController<JSMainActivity> start(String url) {
		JNIApp.sharedInstance().setProperty("PAYCENTER_URL", url);
		return Robolectric.buildActivity(JSMainActivity.class).setup();
	}

	static String token(String type, String id, String token) throws Exception {
		return new JSONObject().put("type", type).put("id", id).put("token", token).toString();
	}

	@Test
	public void mainScreensTakeDebugAndPayUrl() {
		JNIApp.sharedInstance().setProperty("DEBUG", "true");
		ActivityController<JSMainActivity> ca = start("http://pay.example/pay/j2");
		ActivityController<?> cb = Robolectric.buildActivity(com.zennobex.android.IGAPlatform.JSMainActivity.class).setup();
		JSMainActivity a = ca.get();
		Activity b = cb.get();
		assertTrue(ShadowLog.getLogsForTag("kongzhong").stream().anyMatch(l -> l.msg.equals("===debug")));
		assertTrue(ShadowLog.getLogsForTag("JSKongzhong").stream().anyMatch(l -> l.msg.equals("===debug")));
		a.myJSPlatform.payPurchase("p", "n", "d", "1", "100", "u", "cb", "ud");
		((com.zennobex.android.IGAPlatform.JSMainPlatform) f(b, "myJSPlatform")).payPurchase("p", "n", "d", "1", "100", "u", "cb", "ud");
		// Each screen sends one request to the same pay path, so two arrive.
		Wait.until(() -> StubServers.received("/pay/j2").size() == 2);
		JNIApp.sharedInstance().setProperty("DEBUG", "false");
		for (ActivityController<?> c : Arrays.asList(ca, cb)) { // a rotation keeps the game screen
			Configuration land = new Configuration(c.get().getResources().getConfiguration());
			land.orientation = Configuration.ORIENTATION_LANDSCAPE;
			Activity before = c.get();
			c.configurationChange(land);
			assertSame(before, c.get());
		}
	}

	@Test
	public void loginPayPollFinish() throws Exception {
		String url = "http://pay.example/pay/ig2";
		JSMainActivity a = start(url).get();
		JSMainPlatform p = a.myJSPlatform;
		Thread.sleep(500); // clear of an earlier test's click; the second login comes 5 ms later
		p.login("");
		Thread.sleep(5);
		p.login("");
		// Two logins 5 ms apart start only one agreement screen.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(TAGAgreementActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(7000, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("loginType", "Google").putExtra("id", "g19").putExtra("email", "e").putExtra("token", "t19"));
		assertTrue(p.isLogined());
		// A Google login gives the token type taggoogle with the returned id and token.
		assertEquals(token("taggoogle", "g19", "t19"), p.getToken());

		p.payPurchase("gem", "Gem", "d", "1", "1999", "u19", "cb", "ud19");
		Wait.until(() -> !orders(p).isEmpty());
		String id = (String) orders(p).keySet().iterator().next();
		// A price of 1999 must reach the server as 19, and the order's subid is the login token.
		assertEquals("19", StubServers.order(id).get("price"));
		assertEquals(p.getToken(), StubServers.order(id).get("subid"));

		p.logout();
		r = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(r.intent.getBooleanExtra("Logout", false));
		assertEquals(7001, r.requestCode);
		assertFalse(p.isLogined());
		assertEquals("", p.getToken());

		StubServers.setOrderStatus(id, StubServers.PAID);
		// Once the order is paid on the server, polling turns it into a note with status 1 and the
		// payment's user data.
		p.startPurchase(1, 3);
		Wait.until(() -> notes(p).contains(id));
		assertEquals("[" + id + ":1:ud19]", notes(p));
		p.update();
		assertEquals("[]", notes(p));
		p.finishPurchase(id);
		// A new platform reloads saved orders, so finishPurchase must also have removed the order
		// from the saved history.
		assertTrue(orders(new JSMainPlatform(a, false, url)).isEmpty());
	}

	@Test
	public void makesStoreRequests() {
		// With only strings after the app id, all of them are product ids; a String[] after a
		// second string makes that string the action.
		CommandRequest.Parameter v = CommandRequest.Parameter.makeParam("app", "p1", "p2");
		CommandRequest c = CommandRequest.makeRequest("m", v);
		assertEquals("m", c.method);
		assertSame(v, c.param);
		assertEquals("app", v.appid);
		assertNull(v.action);
		assertEquals(Arrays.asList("p1", "p2"), v.product_id);
		v = CommandRequest.Parameter.makeParam("app", "act", new String[] { "p" });
		assertEquals("act", v.action);
		assertEquals(Arrays.asList("p"), v.product_id);
	}

	@Test
	public void loginTypesPriceAndSavedOrderStatuses() throws Exception {
		String url = "http://pay.example/pay/ig2s";
		JSMainActivity a = start(url).get();
		JSMainPlatform p = a.myJSPlatform;
		// Both guest spellings give the fixed guest token; Google maps to taggoogle, and any other
		// type, such as Line, maps to facebook.
		String[][] types = { { "guest", "guest" }, { "Guest", "guest" }, { "Google", "taggoogle" }, { "Facebook", "facebook" }, { "Line", "facebook" } };
		for (String[] t : types) {
			p.onActivityResult(7000, Activity.RESULT_OK, new Intent().putExtra("loginType", t[0]).putExtra("id", "i").putExtra("token", "k"));
			assertEquals(t[1].equals("guest") ? token("guest", "Guest_uid", "Guest_token") : token(t[1], "i", "k"), p.getToken());
		}
		p.onActivityResult(7001, Activity.RESULT_OK, new Intent());
		p.onActivityResult(7000, Activity.RESULT_CANCELED, null);
		assertFalse(p.isLogined());
		// The price must parse as a whole number, so 9.99 throws at once.
		assertThrows(NumberFormatException.class, () -> p.payPurchase("x", "x", "x", "1", "9.99", "u", "cb", "d"));
		// A pay URL the test expects to fail: the error shows as a toast and no order is kept.
		JSMainPlatform e = new JSMainPlatform(a, false, "http://pay.example:34086/");
		e.payPurchase("x", "x", "x", "1", "100", "u", "cb", "d");
		Wait.until(() -> "Network Error...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(orders(e).isEmpty());

		pollSavedOrders(new File(a.getFilesDir(), "KuaiFaHistory.dat"), "/pay/ig2s", "G", () -> new JSMainPlatform(a, false, url));
	}

	/**
	 * The sorted ids after payIds= in the decoded body, e.g. payIds=G0%2CG3 gives [G0, G3].
	 */
	static String payIds(String body) throws Exception {
		return new TreeSet<>(Arrays.asList(URLDecoder.decode(body, "UTF-8").split("payIds=")[1].split(","))) + "";
	}

	/** Saved orders of server status 0-4 and 7 (and one finished earlier) are reloaded and polled. */
	public static void pollSavedOrders(File history, String path, String k, java.util.function.Supplier<Object> platform) throws Exception {
		DataOutputStream d = new DataOutputStream(new FileOutputStream(history));
		// Record layout: the order count, then for each order two ints and five strings, the
		// second string being the id.
		String[] ids = { k + "0", k + "1", k + "2", k + "3", k + "4", k + "7", k + "S" };
		d.writeInt(ids.length);
		for (String id : ids) {
			// The S order is saved with 1, the rest with -1.
			int s = id.endsWith("S") ? 1 : -1;
			d.writeInt(s);
			d.writeInt(s);
			for (String u : new String[] { "p", id, "cb", "ch", "" })
				d.writeUTF(u);
			// Each unfinished order gets a server status from the digit after the one-character
			// prefix, e.g. G3 gets 3.
			if (s < 0)
				StubServers.setOrderStatus(id, id.charAt(1) - '0');
		}
		d.close();
		Object q = platform.get();
		// The two expected polls ask for different ids, so the second call must not start another
		// round.
		for (int i = 0; i < 2; i++)
			q.getClass().getMethod("startPurchase", int.class, int.class).invoke(q, 1, 2);
		Wait.until(() -> StubServers.received(path).size() == 2);
		// Waits long enough that a third poll would be seen; the empty wait then delivers the
		// posted results.
		Thread.sleep(1500);
		Wait.until(() -> true);
		List<String> polls = StubServers.received(path);
		assertEquals(2, polls.size());
		assertEquals("[K0, K1, K2, K3, K4, K7]".replace("K", k), payIds(polls.get(0)));
		// Statuses 1, 2 and 4 end polling for their orders, while 0, 3 and 7 are asked for again.
		assertEquals("[K0, K3, K7]".replace("K", k), payIds(polls.get(1)));
		// Statuses 1 and 2 become notes 1 and 0, the S order becomes a note without any poll, and
		// status 4 drops its order.
		assertEquals("[K1:1:, K2:0:, KS:1:]".replace("K", k), notes(q));
		assertFalse(orders(q).containsKey(k + "4"));
	}
}

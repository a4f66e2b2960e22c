package com.zennobex.android.gpv3purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.zennobex.android.IG2Platform.IG2PlatformTest.*;

import android.app.Activity;
import android.content.Intent;
import com.telnodor.jsg.MainActivity;
import com.telnodor.jsg.Wait;
import com.zennobex.android.gpv3purchase.util.*;
import java.lang.reflect.Field;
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
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GPV3PurchaseTest {
	ActivityController<MainActivity> controller;
	MainActivity a;
	GPV3Purchase p;

	@Before
	public void start() throws Exception {
		StubServers.start();
		a = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		Field f = GPV3Activity.class.getDeclaredField("mPurchase");
		f.setAccessible(true);
		p = (GPV3Purchase) f.get(a);
	}

	// pays and waits for the store's purchase screen; the order id from its payload
	IntentForResult pay(String ud) {
		p.payPurchase("gem", "Gem", "120", "cb", "u", "ch", ud, "", "", "", "");
		Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	static String id(IntentForResult r) throws Exception {
		return new JSONObject(r.intent.getStringExtra("developerPayload")).getString("orderid");
	}

	void answer(IntentForResult r, int status) throws Exception {
		String pl = r.intent.getStringExtra("developerPayload");
		StubServers.setOrderStatus(id(r), status);
		String json = new JSONObject().put("productId", "gem").put("developerPayload", pl).toString();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig"));
	}

	static boolean consumed(String id) {
		return ShadowLog.getLogsForTag("GPV3Purchase").stream().anyMatch(l -> l.msg.startsWith("Consumption finished") && l.msg.contains(id));
	}

	@Test
	public void purchaseFlow() throws Exception {
		IntentForResult r = pay("ud17");
		assertEquals(IabHelper.ACTION_PURCHASE, r.intent.getAction());
		assertEquals(2323, r.requestCode);
		assertEquals("com.telnodor.jsg.gem", r.intent.getStringExtra("sku"));
		String id = id(r);
		assertEquals("120", StubServers.order(id).get("price"));
		answer(r, StubServers.PAID);
		Wait.until(() -> notes(p).contains(id));
		assertEquals("[" + id + ":1:ud17]", notes(p));
		p.update();
		assertEquals(1, ((List<?>) f(p, "mNotifyList")).size());
		p.startPurchase(20, 7);
		p.update();
		p.stopPurchase();
		assertEquals("[]", notes(p));
		p.finishPurchase(id);
		Wait.until(() -> consumed(id));
		assertFalse(((Map<?, ?>) f(p, "mPurchaseList")).containsKey(id));
	}

	@Test
	public void errorPathsAndOutstandingPurchase() throws Exception {
		IntentForResult r = pay("a");
		p.payPurchase("gem", "Gem", "1", "cb", "u", "ch", "b", "", "", "", "");
		Wait.until(() -> notes(p).contains(":b"));
		String b = StubServers.orderIds().get(StubServers.orderIds().size() - 1);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		answer(r = pay("c"), StubServers.FAILED);
		String c = id(r);
		Wait.until(() -> notes(p).contains(":c"));
		int n = StubServers.received("/pay/googleplay").size();
		String e = id(r = pay("e"));
		answer(r, StubServers.UNPAID);
		Wait.until(() -> StubServers.received("/pay/googleplay").size() == n + 2);
		String d = id(r = pay("d"));
		answer(r, StubServers.DONE);
		Wait.until(() -> consumed(d));
		GPV3Purchase.GPV3Config.PayURL = "http://pay.example:1/";
		p.payPurchase("gem", "Gem", "1", "cb", "u", "ch", "f", "", "", "", "");
		Wait.until(() -> notes(p).contains(":f"));
		assertEquals("[:0:, :0:f, " + b + ":0:b, " + c + ":0:c]", notes(p));

		// e is paid and c delivered while the game is closed: the next start checks both with the pay server
		StubServers.setOrderStatus(e, StubServers.PAID);
		StubServers.setOrderStatus(c, StubServers.DONE);
		controller.pause().stop().destroy();
		start();
		Wait.until(() -> notes(p).contains(e) && consumed(c));
		assertEquals("[" + e + ":1:e]", notes(p));
		p.finishPurchase(e);
		Wait.until(() -> consumed(e));
	}
}

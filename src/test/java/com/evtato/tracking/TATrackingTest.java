/*
 * Tests that each TATracking call posts its event to its own path, read back through got from
 * TagCpTest. The first test sets the device id and stored referrer, then sends install, run,
 * login, character and purchase events and checks the fields each carries. The second test checks
 * which install fields are left out for null or empty values.
 */
package com.evtato.tracking;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.test.TAMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

import static com.evtato.tagcp.TagCpTest.got;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TATrackingTest {
	@Before
	public void up() {
		StubServers.start();
	}

	@Test
	public void eachEventIsPostedToItsServer() throws Exception {
		Activity a = Robolectric.buildActivity(TAMainActivity.class).setup().get();
		// Set first because the context-taking calls below report aid31 as userkey and ref31 as
		// referrer.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "aid31");
		InternalStorage.setReferrer(a, "ref31");
		// Seconds, like the time field, which must be within 60 of this value.
		long now = System.currentTimeMillis() / 1000;
		TATracking.traceInstall("cid31", "ref31i", "gaid31", "aid31");
		TATracking.traceInstall(a, "ref31a");
		TATracking.traceRun(a);
		TATracking.traceLogin(a, "user31");
		TATracking.traceCharacter(a, "user31", "s31", "c31", "7", "");
		TATracking.tracePurchase(a, "user31", "s31", "c31p", "7", "1", "p31", "Gems", "1.99", "USD");

		JSONObject e = got("/install.tag", "cid31");
		assertEquals("ref31i", e.getString("referrer"));
		assertEquals("gaid31", e.getString("adid"));
		assertEquals("gaid31", e.getString("userkey"));
		assertEquals("android", e.getString("os"));
		assertEquals(Build.MODEL, e.getString("model"));
		assertEquals(Build.VERSION.RELEASE, e.getString("version"));
		assertTrue(Math.abs(Long.parseLong(e.getString("time")) - now) < 60);

		e = got("/install.tag", "ref31a");
		assertEquals("jsg_android", e.getString("contentsid"));
		// The context form of traceInstall sends an empty adid and uses ANDROID_ID as userkey.
		assertEquals("", e.getString("adid"));
		assertEquals("aid31", e.getString("userkey"));

		e = got("/run.tag", "aid31");
		assertEquals("ref31", e.getString("referrer"));
		assertEquals("jsg_android", e.getString("contentsid"));

		assertEquals("ref31", got("/login.tag", "user31").getString("referrer"));

		e = got("/character.tag", "c31");
		assertEquals("user31", e.getString("userid"));
		assertEquals("s31", e.getString("serverid"));
		assertEquals("7", e.getString("charlv"));
		assertEquals("aid31", e.getString("userkey"));
		// The empty VIP level is left out of the character event, which also carries no os field.
		assertFalse(e.has("viplv"));
		assertFalse(e.has("os"));

		e = got("/purchase.tag", "p31");
		assertEquals("c31p", e.getString("charid"));
		assertEquals("1", e.getString("viplv"));
		assertEquals("Gems", e.getString("producttitle"));
		assertEquals("1.99", e.getString("productprice"));
		assertEquals("USD", e.getString("productpricecurrencycode"));
		assertEquals("jsg_android", e.getString("contentsid"));
	}

	@Test
	public void installIdsAndReferrerOptional() throws Exception {
		// For cid-a, the null adid is replaced by the id after it, in both adid and userkey, and
		// the empty referrer is omitted. For cid-b, with both ids empty, neither field is sent.
		TATracking.traceInstall("cid-a", "", null, "aid-a");
		TATracking.traceInstall("cid-b", null, "", "");
		JSONObject e = got("/install.tag", "cid-a");
		assertEquals("aid-a", e.getString("adid"));
		assertEquals("aid-a", e.getString("userkey"));
		assertFalse(e.has("referrer"));
		e = got("/install.tag", "cid-b");
		assertFalse(e.has("adid"));
		assertFalse(e.has("userkey"));
	}
}

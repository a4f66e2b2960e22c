/*
 * Robolectric tests of the TAG CP library as TAMainActivity drives it: main-screen buttons,
 * install-referrer handling, the promotion list and its reward result, argument checks, the exit
 * popup, the notice dialog and reward completion. Each test starts StubServers, then asserts on
 * the JSON bodies recorded per path (read through got), on activities started for a result, and on
 * dialogs and toasts. Promotion screens are built by fetch from the intent the host started.
 * Wait.until keeps the main looper running while background HTTP work finishes.
 */
package com.evtato.tagcp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.test.TAMainActivity;
import com.telnodor.jsg.R;
import com.telnodor.jsg.Wait;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagCpTest {
	/**
	 * Static so the count is visible whichever Fwd instance receives the broadcast; reset before
	 * the referrer checks.
	 */
	static int forwarded;

	public static class Fwd extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			forwarded++;
		}
	}

	@Before
	public void up() {
		// Every test relies on StubServers answering and recording requests; tests that need only
		// fresh bodies also call StubServers.clear().
		StubServers.start();
	}

	private static TAMainActivity main() {
		// setup() drives the activity through create, start and resume, so its views exist when it
		// returns.
		return Robolectric.buildActivity(TAMainActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the main looper's queued tasks without waiting; work that finishes on background
		// threads needs Wait.until instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls until a body posted to path contains marker, then parses it as JSON. If several bodies
	 * match, the last one in the list wins, and an empty marker matches any body. Fails through
	 * Wait.until after 20 s.
	 */
	public static JSONObject got(String path, String marker) throws Exception {
		// A one-element array lets the lambda store the match, which stays set across polls.
		String[] b = new String[1];
		Wait.until(() -> {
			for (String s : StubServers.received(path))
				if (s.contains(marker))
					b[0] = s;
			return b[0] != null;
		});
		return new JSONObject(b[0]);
	}

	/**
	 * Takes the activity the host started for a result, checks its request code, and builds that
	 * CpActivity from the same intent. Then waits until rows appear or the screen finishes; in the
	 * finishing case the row list stays empty.
	 */
	private static CpActivity fetch(Activity host) {
		IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(CpManager.PROMOTION_ACTIVITY_FINISH, r.requestCode);
		CpActivity cp = Robolectric.buildActivity(CpActivity.class, r.intent).setup().get();
		Wait.until(() -> list(cp).getChildCount() > 0 || cp.isFinishing());
		return cp;
	}

	private static LinearLayout list(CpActivity cp) {
		return cp.findViewById(R.id.tagcp_promotion_list);
	}

	@Test
	public void testScreenShowsItsInfoAndRunsEachButton() throws Exception {
		TAMainActivity a = main();
		assertEquals("TAGSDK version : 2.8.0 (2016-11-01 01:00:00)", text(a, R.id.text_version));
		assertEquals("Application ID : jsg_android", text(a, R.id.text_application_id));
		assertEquals("Real Server...", text(a, R.id.text_server_state));
		int log = R.id.text_log;
		a.findViewById(R.id.button_main_marketing_promotion).performClick();
		assertEquals("Log Clear...", text(a, log));
		a.findViewById(R.id.button_main_marketing_show_exit_popup).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.dismiss();
		// The log now holds the exit popup's entry but not the promotion button's name.
		a.findViewById(R.id.button_main_marketing_list).performClick();
		assertTrue(text(a, log).contains(">> showExitPopup"));
		assertFalse(text(a, log).contains("button_main_marketing_promotion"));

		a.findViewById(R.id.button_main_marketing_notice_dialog).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("공지사항이 존재하지 않습니다."));

		// Clears earlier bodies so got sees only these four clicks, which post to the character,
		// login, run (from the join-check button) and install paths.
		StubServers.clear();
		for (int id : new int[] { R.id.button_tracking_tracking_character, R.id.button_tracking_tracking_login,
				R.id.button_main_marketing_join_check, R.id.button_tracking_tracking_install })
			a.findViewById(id).performClick();
		assertEquals("34", got("/character.tag", "character_01").getString("charlv"));
		assertEquals("TESTUSERKEY01", got("/login.tag", "").getString("userid"));
		assertEquals("jsg_android", got("/run.tag", "").getString("contentsid"));
		assertEquals("jsg_android", got("/install.tag", "").getString("contentsid"));

		a.findViewById(R.id.button_main_marketing_show_marketing).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CpActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("productiontest12315", r.intent.getStringExtra("userKey"));
		// Seeds the cached list with promotion p4, so the returned result names a promotion the
		// cache holds.
		InternalStorage.setCacheFile(a, "[{\"type\":\"P\",\"promotionid\":\"p4\",\"item\":\"gold\"}]");
		// Hands the host the result CpActivity would return: request and result code both
		// PROMOTION_ACTIVITY_FINISH, plus the four reward extras that show up in the log.
		shadowOf(a).receiveResult(r.intent, CpManager.PROMOTION_ACTIVITY_FINISH, new Intent()
				.putExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID, "p4").putExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM, "gold")
				.putExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID, "s4").putExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID, "c4"));
		// Runs the posted work that writes the log text and shows the reward toast.
		idle();
		assertEquals("promotionId = p4\nrewardItem = gold\nserverId = s4\ncharacterId = c4", text(a, log));
		assertEquals("리워드 지급을 완료 하였습니다.", ShadowToast.getTextOfLatestToast());

		// Back on the main screen opens the exit dialog, and its confirm button finishes the
		// activity.
		a.onBackPressed();
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.tagcp_exit_confirm).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void referrerKeptOnceAndForwarded() throws Exception {
		// Both meta-data entries name Fwd, yet only one forward is expected, so only the entry
		// keyed forward1 forwards the referrer.
		Context c = RuntimeEnvironment.getApplication();
		for (ActivityInfo r : shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).receivers)
			if (r.name.equals(InstallReferrerReceiver.class.getName())) {
				r.metaData = new Bundle();
				r.metaData.putString("forward1", Fwd.class.getName());
				r.metaData.putString("note", Fwd.class.getName());
			}
		forwarded = 0;
		c.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=r5"));
		idle();
		assertEquals("utm_source=r5", InternalStorage.getReferrer(c));
		assertEquals(1, forwarded);
		JSONObject e = got("/install.tag", "utm_source=r5");
		assertEquals("jsg_android", e.getString("contentsid"));
		assertEquals("android", e.getString("os"));

		// A second referrer leaves the first one stored, is not forwarded, and the r5 install body
		// still appears exactly once.
		c.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=again"));
		idle();
		assertEquals("utm_source=r5", InternalStorage.getReferrer(c));
		assertEquals(1, forwarded);
		assertEquals(1, StubServers.received("/install.tag").stream().filter(s -> s.contains("r5")).count());
	}

	@Test
	public void promotionListsRewardsAndReturnsTheTakenOne() throws Exception {
		TAMainActivity a = main();
		CpManager.getInstance().showPromotion(a, "u27", "server_01", "c27", "1", "0");
		CpActivity cp = fetch(a);
		JSONObject req = got("/promotion.tag", "u27");
		assertEquals("jsg_android", req.getString("contentsid"));
		assertEquals("1", req.getString("characterlv"));
		// Two rows from the server for server_01. Clicking row 1 finishes with its promotion id
		// and item plus the server and character ids given to showPromotion.
		LinearLayout list = list(cp);
		assertEquals(2, list.getChildCount());
		assertEquals("promo_welcome : gold_1000 받기", ((TextView) list.getChildAt(0)).getText().toString());
		list.getChildAt(1).performClick();
		assertTrue(cp.isFinishing());
		assertEquals(CpManager.PROMOTION_ACTIVITY_FINISH, shadowOf(cp).getResultCode());
		Intent r = shadowOf(cp).getResultIntent();
		assertEquals("promo_server01", r.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID));
		assertEquals("potion_10", r.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM));
		assertEquals("server_01", r.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID));
		assertEquals("c27", r.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID));
	}

	@Test
	public void promotionArgumentsChecked() {
		TAMainActivity a = main();
		// Each of the five arguments in turn is made null and then empty while the others stay
		// valid; none of the ten calls may start an activity.
		for (int n = 0; n < 5; n++)
			for (String bad : new String[] { null, "" }) {
				String[] v = { "u", "s", "c", "1", "0" };
				v[n] = bad;
				CpManager.getInstance().showPromotion(a, v[0], v[1], v[2], v[3], v[4]);
				assertNull(n + ":" + bad, shadowOf(a).getNextStartedActivity());
			}
	}

	@Test
	public void promotionServerErrorCloses() {
		// An intent carrying only serverId makes the promotion request fail, so the screen closes
		// with RESULT_CANCELED, no rows and the network-error toast.
		CpActivity cp = Robolectric.buildActivity(CpActivity.class, new Intent().putExtra("serverId", "s")).setup().get();
		Wait.until(cp::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());
		assertEquals(0, list(cp).getChildCount());
		assertEquals("네트워크 오류가 발생하였습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitPopupRunsTheListenerOnConfirmOnly() {
		TAMainActivity a = main();
		int[] runs = { 0 };
		// The counter rises only on confirm; cancel dismisses the dialog without calling the
		// listener.
		CpManager.getInstance().showExitPopup(a, v -> runs[0]++);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.tagcp_exit_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(0, runs[0]);
		CpManager.getInstance().showExitPopup(a, v -> runs[0]++);
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.tagcp_exit_confirm).performClick();
		assertFalse(d.isShowing());
		assertEquals(1, runs[0]);
	}

	@Test
	public void noticeShowsTheCachedPageOrAToast() throws Exception {
		TAMainActivity a = main();
		CpManager m = CpManager.getInstance();
		// A promotion fetch runs first so the notice page is saved as notice01.html before
		// showNoticeDialog, whose WebView then loads that file's URI.
		m.showPromotion(a, "u29", "server_01", "c29", "1", "0");
		fetch(a);
		m.showNoticeDialog(a);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		File f = new File(a.getFilesDir(), "notice01.html");
		assertTrue(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").contains("Server maintenance"));
		WebView w = d.findViewById(R.id.tagcp_notice_web);
		assertEquals(Uri.fromFile(f).toString(), shadowOf(w).getLastLoadedUrl());

		// An unknown notice id gives the toast ending in (f); an empty id gives the plain toast.
		CpPromotionManager.getInstance().setNoticeID(a, "gone");
		m.showNoticeDialog(a);
		assertEquals("공지사항이 존재하지 않습니다.(f)", ShadowToast.getTextOfLatestToast());
		CpPromotionManager.getInstance().setNoticeID(a, "");
		m.showNoticeDialog(a);
		assertEquals("공지사항이 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rewardCompletedStaysTaken() throws Exception {
		TAMainActivity a = main();
		CpManager m = CpManager.getInstance();
		m.showPromotion(a, "u30", "server_02", "c30", "1", "0");
		fetch(a);
		// Completing promo_welcome marks it tryreward true in the cached list.
		m.completePromotionReward(a, "promo_welcome");
		idle();
		assertEquals("리워드 지급을 완료 하였습니다.", ShadowToast.getTextOfLatestToast());
		JSONObject p = new JSONArray(InternalStorage.getCacheFile(a)).getJSONObject(0);
		assertEquals("promo_welcome", p.getString("promotionid"));
		assertEquals("true", p.getString("tryreward"));

		// A later fetch shows that row as already taken; clicking it only toasts and leaves the
		// screen open.
		m.showPromotion(a, "u30", "server_02", "c30", "1", "0");
		CpActivity cp = fetch(a);
		TextView row = (TextView) list(cp).getChildAt(0);
		assertEquals("promo_welcome : gold_1000 (지급 완료)", row.getText().toString());
		row.performClick();
		assertEquals("이미 지급된 리워드입니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(cp.isFinishing());
	}
}

package com.zennobex.android.gpv3purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the in-app billing helper (older form) that answers unpaid. Setup succeeds and the inventory
// lists the purchases the store has handed out and not consumed (both delivered on the main looper).
// launchPurchaseFlow starts the store's purchase screen: startActivityForResult(new
// Intent("com.zennobex.android.gpv3purchase.util.stub.PURCHASE") with String extras "sku" and
// "developerPayload", requestCode). handleActivityResult: other request codes give false; RESULT_OK with String
// extras "INAPP_PURCHASE_DATA" (purchase JSON) and "INAPP_DATA_SIGNATURE" gives the listener success and the
// Purchase, which the store keeps (process-wide); anything else a failed IabResult and null. consumeAsync
// succeeds for each purchase and drops it from the store (main looper).
public class IabHelper {
	public static final String ACTION_PURCHASE = "com.zennobex.android.gpv3purchase.util.stub.PURCHASE";
	public static final int IABHELPER_BAD_RESPONSE = -1002, IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				inv.mPurchases.addAll(sOwned);
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow(" + sku + ", " + requestCode + ", " + extraData + ")");
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		logDebug("handleActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && purchaseData != null && signature != null) {
			try {
				Purchase purchase = new Purchase(purchaseData, signature);
				sOwned.add(purchase);
				mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				return true;
			} catch (JSONException e) {
				logDebug("bad purchase data: " + e);
			}
		}
		mPurchaseListener.onIabPurchaseFinished(resultCode == Activity.RESULT_CANCELED
				? new IabResult(IABHELPER_USER_CANCELLED, "User canceled.")
				: new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data (result " + resultCode + ")."), null);
		return true;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				sOwned.removeAll(purchases);
				for (Purchase purchase : purchases) results.add(new IabResult(0, "Successful consume of " + purchase.getOriginalJson()));
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
		mPurchaseListener = null;
	}
}

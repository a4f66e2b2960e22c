package com.zennobex.android.gpv3purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for the in-app billing helper's Purchase: parsed from the store's purchase JSON (orderId,
// productId, developerPayload, purchaseToken) and its signature.
public class Purchase {
	private final String mOriginalJson, mSignature, mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mDeveloperPayload = new JSONObject(jsonPurchaseInfo).optString("developerPayload");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}

package com.zennobex.android.gpv3purchase;

import android.content.Intent;
import android.os.Bundle;

import com.zennobex.android.jgxcore.SimpleActivity;

// The game's base screen with Google Play purchase: owns the GPV3Purchase and hands it the
// billing activity results.
public class GPV3Activity extends SimpleActivity {
	private GPV3Purchase mPurchase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GPV3Purchase.GPV3Config is set by the subclass before super.onCreate.
		mPurchase = new GPV3Purchase(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchase.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mPurchase.free();
		super.onDestroy();
	}
}

package com.zennobex.android.platform.tagcp;

import android.app.Activity;
import android.content.Intent;

import com.evtato.tagcp.CpManager;

// The game's TAG CP platform: keeps the TAG pay URL setting and completes the promotion reward
// when the promotion screen (CpManager.showPromotion) returns.
public class TAGCPPlatform {
	public static final class config {
		public static String PayURL = "";
	}

	private Activity mActivity = null;

	public TAGCPPlatform(Activity activity) {
		mActivity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CpManager.PROMOTION_ACTIVITY_FINISH && resultCode == CpManager.PROMOTION_ACTIVITY_FINISH && data != null) {
			String promotionId = data.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID);
			CpManager.getInstance().completePromotionReward(mActivity, promotionId);
		}
	}

	public void free() {
		mActivity = null;
	}
}

/*
 * Handles each received broadcast by creating a fresh InstallReferrerReceiver and passing it the
 * same context and intent.
 */
package com.telnodor.jsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtato.tagcp.InstallReferrerReceiver;

public class MainBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		InstallReferrerReceiver tagcp = new InstallReferrerReceiver();
		tagcp.onReceive(context, intent);
	}

}

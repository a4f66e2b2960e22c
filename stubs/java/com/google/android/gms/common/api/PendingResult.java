package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

// Stand-in for Play services' PendingResult: holds its result; setResultCallback delivers it on the main looper.
public class PendingResult<R> {
	final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}

package com.google.android.gms.common.api;

// Stand-in for Play services' OptionalPendingResult: a PendingResult that is done at once.
public class OptionalPendingResult<R> extends PendingResult<R> {
	public OptionalPendingResult(R result) {
		super(result);
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return mResult;
	}
}

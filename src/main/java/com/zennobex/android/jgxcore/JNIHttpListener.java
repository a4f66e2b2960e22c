package com.zennobex.android.jgxcore;

/**
 * Callbacks of a JNIHttpStub, run by JNIHttpHub.Update (OnHttpCancel also by Reset and
 * JNIHttpThread.cancel). Return values are not used.
 */
public interface JNIHttpListener {
	int OnHttpOpen(JNIHttpStub stub);

	int OnHttpDone(JNIHttpStub stub);

	int OnHttpError(JNIHttpStub stub);

	int OnHttpCancel(JNIHttpStub stub);
}

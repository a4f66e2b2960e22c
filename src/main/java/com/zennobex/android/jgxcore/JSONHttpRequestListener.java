package com.zennobex.android.jgxcore;

/** Called on the thread that created the JSONHttpRequest; exactly one call per request. */
public interface JSONHttpRequestListener {
	void OnJSONRequestDone(JSONHttpRequestStub stub);

	/** code: the HTTP status when it is not 2xx, or -1 for an I/O or JSON parse failure. */
	void OnJSONRequestError(JSONHttpRequestStub stub, int code);

	void OnJSONRequestCancel(JSONHttpRequestStub stub);
}

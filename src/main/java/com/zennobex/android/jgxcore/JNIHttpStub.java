/*
 * Holds one JNIHttpHub request and, once answered, its result. URL, method, body, date, priority
 * and listener go in, and status code, body and response headers come out. The status, notified
 * and cancel flags and the live connection are volatile, so a write on one thread is seen at once
 * by reads on another.
 */
package com.zennobex.android.jgxcore;

import java.net.HttpURLConnection;

/**
 * One request of JNIHttpHub and its answer. Status: 0 open, 1 done, 2 error, 3 cancel.
 */
public class JNIHttpStub {
	public int iJNIPrivate = 0;
	public int iPriority = 0;

	private String sURL = null;
	private String sMethod = "GET";
	private long iDate = 0;
	private JNIHttpListener oListener = null;
	private volatile int iStatus = 0;
	private volatile int iNotified = 0;
	private volatile boolean bCancelled = false;
	private volatile HttpURLConnection oConnection = null;
	private byte[] aRequestContent = null;
	private byte[] aRespondContent = null;
	private int iStatusCode = 0;
	private String sStatusMsg = null;

	public void setURL(String url) { sURL = url; }
	public String getURL() { return sURL; }

	public void setDate(long date) { iDate = date; }
	public long getDate() { return iDate; }

	public void setListener(JNIHttpListener listener) { oListener = listener; }
	public JNIHttpListener getListener() { return oListener; }

	public void setPriority(int priority) { iPriority = priority; }

	public void setStatus(int status) { iStatus = status; }
	public int getStatus() { return iStatus; }

	public void setNotified(int notified) { iNotified = notified; }
	public int getNotified() { return iNotified; }

	/**
	 * Status becomes 3 whatever it was before, so a stub already done or in error also reads as
	 * cancelled.
	 */
	public void cancel() {
		bCancelled = true;
		iStatus = 3;
	}
	public boolean IsCancelled() { return bCancelled; }

	public void setConnection(HttpURLConnection conn) { oConnection = conn; }

	/** Reads the header from the live connection; null when there is none. */
	public String getRespondHeader(String name) {
		// Reads the volatile field once, so a connection cleared on another thread between the
		// null check and getHeaderField cannot cause a NullPointerException.
		HttpURLConnection conn = oConnection;
		return conn != null ? conn.getHeaderField(name) : null;
	}

	public void setMethod(String method) { sMethod = method; }
	public String getMethod() { return sMethod; }

	public void setRequestContent(byte[] content) { aRequestContent = content; }
	public byte[] getRequestContent() { return aRequestContent; }

	public void setStatusCode(int code) { iStatusCode = code; }
	public int getStatusCode() { return iStatusCode; }

	public void setStatusMsg(String msg) { sStatusMsg = msg; }

	public void setRespondContent(byte[] content) { aRespondContent = content; }
	public byte[] getRespondContent() { return aRespondContent; }
}

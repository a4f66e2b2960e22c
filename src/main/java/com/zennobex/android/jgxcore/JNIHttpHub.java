/*
 * Queues HTTP requests as JNIHttpStub objects on a sync list and an async list. Each JNIHttpThread
 * started by initThread is given one of those lists together with the shared iNotifyList. Update,
 * called by the owner, drains iNotifyList and invokes each stub's listener according to its
 * status. Requests made through the int-handle overload use iCommListener, which forwards each
 * callback to a native method with the stub's iJNIPrivate value. Reset cancels queued and
 * in-flight work, and freeThreads stops the workers and empties every list.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {
    /**
     * Served by the single iSyncThread, while iAsyncRequestList is shared by all async workers;
     * this class locks each list on the list object itself while changing it.
     */
    private Vector<JNIHttpStub> iSyncRequestList = new Vector<JNIHttpStub>();
    private Vector<JNIHttpStub> iAsyncRequestList = new Vector<JNIHttpStub>();
    private Vector<JNIHttpStub> iNotifyList = new Vector<JNIHttpStub>();

    private Vector<JNIHttpThread> iAsyncThreads = new Vector<JNIHttpThread>();
    private JNIHttpThread iSyncThread = null;
    
    private JNIApp mMainApp = null;
    private JNICommHttpListener iCommListener = new JNICommHttpListener();
    
    public Hashtable<String, String> htHostTable = new Hashtable<String, String>();
    public int wmlCount = 0;
    public String sPathProxy = null;

    /**
     * A zero iJNIPrivate means no native handle is attached, so the callback is skipped; every
     * callback returns 0.
     */
    private class JNICommHttpListener implements JNIHttpListener {
		@Override
		public int OnHttpCancel(JNIHttpStub aStub) {
			if (aStub.iJNIPrivate != 0) {
				nativeHttpStubCancel(aStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpDone(JNIHttpStub aStub) {
			if (aStub.iJNIPrivate != 0) {
				nativeHttpStubDone(aStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpError(JNIHttpStub aStub) {
			if (aStub.iJNIPrivate != 0) {
				nativeHttpStubError(aStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpOpen(JNIHttpStub aStub) {
			if (aStub.iJNIPrivate != 0) {
				nativeHttpStubOpen(aStub.iJNIPrivate);
			}
			return 0;
		}
    }
    
    private String sProxy = null;
	public void setProxy(final String proxy) {
		sProxy = proxy;
	}
	
    public String getProxy()
    {
    	String proxy = null;
    	
    	// A non-empty explicit proxy always wins; an empty string counts as unset.
    	if (sProxy != null && sProxy.length() > 0){
    		proxy = sProxy;
    	}
    	else {
    		WifiManager wm = (WifiManager) mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
    		
        	if (wm != null && wm.isWifiEnabled()) {
        		// a Wi-Fi connection needs no carrier proxy
        		WifiInfo wi = wm.getConnectionInfo();
        		// With Wi-Fi enabled and connection info available, no proxy is returned at all.
        		if (wi != null) {
        			return null;
        		}
        	}
    		// getDefaultPort is -1 when no system proxy is set; port 80 is left out of the string,
    		// while for example 8080 gives "host:8080".
    		int port = Proxy.getDefaultPort();
    		if(port > 0) {
    			proxy = Proxy.getDefaultHost();
    			if (80 != Proxy.getDefaultPort()){
    				proxy = proxy + ":"  + Proxy.getDefaultPort();
    			}
    		}
    	}
    	return proxy;
    }

    public JNIHttpHub(JNIApp app) {
    	mMainApp = app;
    }
    
    /**
     * Creates nAsyncNum async workers plus one sync worker; with zero, no worker created here is
     * given the async list.
     */
    public void initThread(int nAsyncNum) {
    	int i;
    	for (i = 0; i < nAsyncNum; ++i) {
    		JNIHttpThread aWorker = new JNIHttpThread(this, iAsyncRequestList, iNotifyList);
    		aWorker.Start();
    		iAsyncThreads.addElement(aWorker);
    	}
    	
    	iSyncThread = new JNIHttpThread(this, iSyncRequestList, iNotifyList);
    	iSyncThread.Start();
    }
    
    /**
     * Stops the workers and clears the lists without calling any listener, unlike Reset, so queued
     * stubs get no cancel callback.
     */
    public void freeThreads() {
    	int i;
    	for (i = 0; i < iAsyncThreads.size(); ++i) {
    		JNIHttpThread aWorker = iAsyncThreads.elementAt(i);
    		aWorker.Stop();
    	}

    	if (iSyncThread != null) {
    		iSyncThread.Stop();
    	}
    	iSyncThread = null;
    	
    	iSyncRequestList.removeAllElements();
    	iAsyncRequestList.removeAllElements();
    	iNotifyList.removeAllElements();
    	iAsyncThreads.removeAllElements();
    }
    
    /**
     * Java-side entry point: the caller's listener and cache date go into the stub, and the stub
     * is returned so the caller can track it.
     */
    public JNIHttpStub request(String aURL, JNIHttpListener aListener, long aCacheDate, boolean aAsync, int aPriority) {
        JNIHttpStub aStub = new JNIHttpStub();
        aStub.setURL(aURL);
        aStub.setDate(aCacheDate);
        aStub.setListener(aListener);
        aStub.setPriority(aPriority);
        
        if (aAsync) {
            synchronized (iAsyncRequestList) {
                iAsyncRequestList.addElement(aStub);
            }
        }
        else {
	        synchronized (iSyncRequestList) {
	        	iSyncRequestList.addElement(aStub);
	        }
        }

        return aStub;
    }
    
    /**
     * Native-facing overload: jnipvt is stored as the stub's iJNIPrivate and handed back to the
     * native callbacks through iCommListener.
     */
    public Object request(String url, int jnipvt, int async, int priority, int flag) {
        JNIHttpStub stub = new JNIHttpStub();
        stub.setURL(url);
        stub.setDate(0);
        stub.setListener(iCommListener);
        stub.iJNIPrivate = jnipvt;
        stub.setPriority(priority);

        if (async != 0) {
            synchronized (iAsyncRequestList) {
                iAsyncRequestList.addElement(stub);
            }
        }
        else {
	        synchronized (iSyncRequestList) {
	        	iSyncRequestList.addElement(stub);
	        }
        }        
        
        return stub;
    }

	public native void nativeHttpStubCancel(int jnipvt);

	public native void nativeHttpStubDone(int jnipvt);

	public native void nativeHttpStubError(int jnipvt);

	public native void nativeHttpStubOpen(int jnipvt);

	/**
	 * Calls OnHttpCancel for every queued stub on the caller's thread while holding that list's
	 * lock, then empties the list and asks each worker to cancel. Stubs already in iNotifyList are
	 * untouched and are still delivered by the next Update.
	 */
	public void Reset() {
        int i;
        synchronized (iSyncRequestList) {
	        for (i = 0; i < iSyncRequestList.size(); ++i) {
	            JNIHttpStub aStub = iSyncRequestList.elementAt(i);
	            if (aStub.getListener() != null) {
	                aStub.getListener().OnHttpCancel(aStub);
	            }
	        }
	        iSyncRequestList.removeAllElements();
        }
        
        synchronized (iAsyncRequestList) {
	        for (i = 0; i < iAsyncRequestList.size(); ++i) {
	            JNIHttpStub aStub = iAsyncRequestList.elementAt(i);
	            if (aStub.getListener() != null) {
	                aStub.getListener().OnHttpCancel(aStub);
	            }
	        }
	        iAsyncRequestList.removeAllElements();
        }
        
        for (i = 0; i < iAsyncThreads.size(); ++i) {
        	JNIHttpThread aWorker = iAsyncThreads.elementAt(i);
        	aWorker.cancel();
        }
        if (iSyncThread != null) {
        	iSyncThread.cancel();
        }
    }

    public void Update() {
    	int i, count;
        
    	// The lock on iNotifyList is held through every listener callback, and the count is read
    	// once before the loop.
    	synchronized (iNotifyList) {
	    	count = iNotifyList.size();
    	
	        for (i = 0; i < count; ++i) {
	            JNIHttpStub aStub = iNotifyList.elementAt(i);
	            
	            if (aStub == null)
	            		continue;
	
	            try {
		            // Status 0 to 3 map to open, done, error and cancel; any other status only
		            // gets the stub marked as notified.
		            switch (aStub.getStatus()) {
			            case 0:
			                if (aStub.getListener() != null) {
			                    aStub.getListener().OnHttpOpen(aStub);
			                }
			            	break;
			            case 1:
			                if (aStub.getListener() != null) {
			                    aStub.getListener().OnHttpDone(aStub);
			                }
			            	break;
			            case 2:
			                if (aStub.getListener() != null) {
			                    aStub.getListener().OnHttpError(aStub);
			                }
			            	break;
			            case 3:
			                if (aStub.getListener() != null) {
			                    aStub.getListener().OnHttpCancel(aStub);
			                }
			            	break;
		            }
	            }
	            catch (Exception e) {
	            }
	            
	            // Marks the stub as notified whatever the listener did, including when a listener
	            // threw, because exceptions from listeners are swallowed just above.
	            aStub.setNotified(1);
	        }

	        // Cleared inside the same lock, after every stub counted at the start has been
	        // processed.
	        iNotifyList.removeAllElements();
    	}
    }
}

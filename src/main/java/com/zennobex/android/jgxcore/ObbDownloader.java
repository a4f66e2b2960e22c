/*
 * Downloads one HTTP resource into the app's private files directory on a background thread and
 * reports progress, completion and failure back through a Handler. The constructor builds the
 * Handler and then starts a worker thread running run(). run() opens the connection, rewritten to
 * go through the system default proxy that getProxy() finds when Wi-Fi is not in use, and streams
 * the body to a file. The worker reads mURL, mContext and the mCancel flag that cancel() sets, and
 * talks back only by posting messages to mHandler.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ObbDownloader implements Runnable{
	private final String TAG = "ObbDownloader";
	private boolean mDebug = false;
	private Context mContext = null;
	private Thread mThread = null;
	private String  mURL  = "";
	/**
	 * Polled by the worker after each chunk it reads; once set, run() stops and reports failure
	 * rather than completion.
	 */
	private Boolean mCancel = false;
	private Handler mHandler = null;
	
	/**
	 * Message codes the worker posts to mHandler; each one maps to exactly one listener callback.
	 */
	private final int kDownloadDone = 0;
	private final int kDownloading = 1;
	private final int kDownloadFailed = 2;
	
    private ObbDownloaderListener mListener = null;

    /**
     * Callbacks run on the thread that constructed the downloader, not on the worker.
     * onDownloading gets the bytes written so far and the server's Content-Length, which is -1
     * when the server sends none.
     */
    public static interface ObbDownloaderListener{
		void onDownloading(int cur_bytes,int total_bytes);
		void onDownloadFailed();
		void onDownloadDone();
	}
    
    public ObbDownloader(Context ctx,String url,ObbDownloaderListener listener){
    	mContext = ctx;
    	mURL = url;
    	mListener = listener;
    	mThread  = new Thread(this);
    	
		// Handler() binds to the constructing thread's Looper, so the constructor must run on a
		// thread that has one. The handler is assigned before mThread.start(), so run() never sees
		// it null.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage (Message msg){
				switch(msg.what){
				case kDownloading:
					if(mListener != null){
						mListener.onDownloading(msg.arg1, msg.arg2);
					}
					break;
				case kDownloadDone:
					if(mListener != null){
						mListener.onDownloadDone();
					}
					break;
				case kDownloadFailed:
					if(mListener != null){
						mListener.onDownloadFailed();
					}
					break;
				}
			}
		};
		
		mThread.start();
    }
    
    public void cancel(){
    	mCancel = true;
    }
	
	public void run(){
		String content_url  = null;
		FileOutputStream outputStream = null;		
		InputStream dataInput = null;
		try{

			final int BUFFER_SIZE = 1 * 1024 * 1024;
	    	URL url = null;
	    	String domain = null;
	    	int end = mURL.indexOf("/", 7);
	    	if( end < 0 ){
	    		end = mURL.length();
	    	}
	    	domain = mURL.substring(7, end);
	    	String proxy = getProxy();
	    	content_url = mURL;
	    	// When a non-empty proxy is found, the request goes to the proxy address with the
	    	// original path appended, and the real host is sent in the X-Online-Host header below.
	    	if(proxy != null && proxy.length() > 0){
	    		content_url = "http://" + proxy + mURL.substring(end);
	    	}
	    	
	    	if(mDebug){
				Log.i(TAG, String.format("url : %s", content_url));
	    	}
	    	
is_continue:
			{
				url = new URL(content_url);
				HttpURLConnection serverConnection = (HttpURLConnection) url.openConnection();
					    				serverConnection.setDoInput(true);
				serverConnection.setUseCaches(false);
				
				if(proxy !=null){
					serverConnection.setRequestProperty("X-Online-Host", domain);
					serverConnection.setRequestProperty("Accept", "*/*");
				}
				serverConnection.setRequestProperty("Content-type",	"application/octet-stream");
				serverConnection.setRequestProperty("Cache-Control", "no-cache");       
			    serverConnection.setRequestProperty("Pragma", "no-cache");
				
			    // The local name is the URL's path and query with every slash turned into an
			    // underscore, so a path "/data/main.obb" becomes "_data_main.obb"; an existing
			    // file of that name is overwritten.
			    String name = new URL(mURL).getFile();
			    name = name.replace('/','_');
				final File file = new File(mContext.getFilesDir(), name);
				if(mDebug){
					Log.i(TAG, String.format("file : %s", file.getAbsolutePath()));
				}
				
				int fileLength = 0;
				
					if(file.exists()){
					}
					
					fileLength = serverConnection.getContentLength();
				
				// getResponseCode sends the request; any status other than 200 reports failure and
				// leaves the labelled block before the file is opened.
				if (HttpURLConnection.HTTP_OK != serverConnection
						.getResponseCode()) {
					mHandler.sendEmptyMessage(kDownloadFailed);
					break is_continue;
				}
				dataInput = serverConnection
						.getInputStream();
				
				int read_bytes = 0;
				int bytes_read = 0;
				byte[] buf = new byte[BUFFER_SIZE];
				 
				outputStream = new FileOutputStream(file);
				       
				while (true) {
					// Reaching end of stream is the only way to report completion. A cancel is
					// noticed only after a read returns data, so a blocked read delays it.
					bytes_read = dataInput.read(buf);
					if(bytes_read == -1){
						mHandler.sendEmptyMessage(kDownloadDone);
						break is_continue;
					}
					if(mCancel){
						throw new Exception("cancel!");
					}
					
					outputStream.write(buf, 0, bytes_read);
					read_bytes += bytes_read;
					
					// One progress message is posted per chunk, and each chunk is at most 1 MiB.
					Message msg = new Message();
					msg.what    = kDownloading;
					msg.arg1    = read_bytes;
					msg.arg2    = fileLength;
					mHandler.sendMessage(msg);
				} // end while
			} // end body
		}catch(Exception e){
			// Any exception, including the one a cancel throws, is reported as a failure.
			mHandler.sendEmptyMessage(kDownloadFailed);
		}finally{
			if(outputStream != null){
				try{
					outputStream.close();
				}catch(Exception e){}
			}
			if(dataInput != null){
				try{
					dataInput.close();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Returns null when Wi-Fi is enabled and has connection info, or when no default proxy port is
	 * set. Otherwise it returns the default proxy host, with ":port" appended unless the port is
	 * 80.
	 */
	private String getProxy(){
		String proxy = null;
		boolean wifi_using = false;
		
    	WifiManager wifimgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    	if(wifimgr != null && wifimgr.isWifiEnabled()){
    		WifiInfo ifo = wifimgr.getConnectionInfo();
    		if(ifo != null){
    			wifi_using = true;
    		}
    	}
    	
    	if(!wifi_using){
    		int cmcc_port = 0;
    		String cmcc_proxy = null;
    		cmcc_port = android.net.Proxy.getDefaultPort();
    		if(cmcc_port > 0)
    		{
    			cmcc_proxy = android.net.Proxy.getDefaultHost();
    			if(80 != android.net.Proxy.getDefaultPort())
    			{
    				cmcc_proxy = cmcc_proxy + ":" +  android.net.Proxy.getDefaultPort();
    			}
    			proxy = cmcc_proxy;
    		}
    	}
    	
		return proxy;
	}
}

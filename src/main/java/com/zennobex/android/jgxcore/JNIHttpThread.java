/*
 * Runs HTTP requests one at a time on its own worker thread. It takes them from a request vector
 * shared with a JNIHttpHub and returns finished stubs through a result vector. The run loop picks
 * the highest-priority stub. DoRequest then rewrites the URL for any path proxy or gateway proxy,
 * sends it with HttpURLConnection, buffers and gunzips the body, and records the outcome on the
 * stub. Each hand-off through AddNotifyList blocks this thread until the stub's notified flag is
 * set, so results reach the consumer one at a time. Stop sets iDone to end the loop and
 * disconnects the open connection from the caller's thread.
 */
package com.zennobex.android.jgxcore;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable
{
	private final String TAG	= "JNIHttp";

	private JNIHttpHub 					mHttpHub = null;
	private Vector<JNIHttpStub> 		vRequestList = null;
	private Vector<JNIHttpStub> 		vResultList = null;
	private Thread						oThread = null;
	private HttpURLConnection			oConnection = null;
	private JNIHttpStub					oCurStub = null;
	/**
	 * Written by Stop on another thread and polled by run and AddNotifyList; volatile makes the
	 * change visible without locking.
	 */
	private volatile int				iDone = 0;
	
	public static boolean				mDebug = false;
	
	public JNIHttpThread( 	JNIHttpHub httphub, 
							Vector<JNIHttpStub> requestlist, 
							Vector<JNIHttpStub> resultlist )							 
	{
		mHttpHub = httphub;
		
		vRequestList = requestlist;
		vResultList = resultlist;
		
		oThread = new Thread(this);								
	}

	public void Start()
	{
		// A Thread can be started only once, so when the current one is still alive its stub is
		// cancelled and a fresh Thread runs this same object, sharing all its fields.
		if ( !oThread.isAlive())
		{
			oThread.start();
		}
		else
		{
			cancel();
			
			oThread = new Thread(this);
			oThread.start();
		}
	}
	
	public void Stop()
	{
		iDone = 1;
		
		try
		{
			if ( oConnection != null )
			{
				oConnection.disconnect();
			}
		}
		catch ( Exception e)
		{}
	}
	
	public void cancel()
	{
		// Copied into a local because the worker thread rewrites oCurStub. The listener hears
		// OnHttpCancel before the stub is flagged, and DoRequest stops at its next IsCancelled
		// check.
		JNIHttpStub stub = oCurStub;
		if ( stub != null )
		{
			if ( stub.getListener() != null )
			{
				stub.getListener().OnHttpCancel(stub);
			}
			
			stub.cancel();
		}
	}
	
	@Override public void run()
	{
		try
		{
			while( 1 != iDone)
			{
				// The request list stays locked for the whole scan so producers cannot change it
				// mid-scan, and the chosen stub is removed before the lock is released.
				synchronized( vRequestList )
				{
					int curp = -1;
					int curid = -1;
					int n = 0;
					
					oCurStub = null;
					n = vRequestList.size();
					for ( int i = 0; i < n; i++ )
					{
						JNIHttpStub oStub = vRequestList.elementAt(i);
						// Strictly greater keeps the first of equal priorities, and starting curp
						// at -1 means only stubs with iPriority of 0 or more are taken. For
						// example, priorities 3, 7, 7 choose index 1.
						if ( oStub.iPriority > curp )
						{
							oCurStub = oStub;
							curp = oStub.iPriority;
							curid = i;
						}	
					}
					
					if ( oCurStub != null )
					{
						vRequestList.removeElementAt(curid);
					}
				}
				
				try 
				{
					if ( oCurStub != null )
					{
						int ntry = 0;
						int ret = 0;

						// DoRequest returns 1 only in the wml response case, which is retried.
						// With ntry capped at 3, a stub gets at most three attempts, 200 ms apart.
						do
						{
							ret = DoRequest( oCurStub );
							ntry ++;
							
							Thread.sleep(200);
						} while ( ret == 1 && ntry < 3 );
					}
					
					// Pause between polls so an empty queue does not spin.
					Thread.sleep(200);
				} 
				catch ( InterruptedException e ) 
				{
				}
			}			
		}
		catch( Exception e )
		{
			
		}
	}
	
	private int DoRequest( JNIHttpStub oStub )
	{
		URL url = null;
		InputStream				istream = null;
		OutputStream			ostream = null;
		ByteArrayOutputStream 	dstream = null;
		
		int statuscode = 0;
		int inewwap = 0;
		
		try
		{
			String surl = oStub.getURL();
				
			if ( mHttpHub.sPathProxy != null && mHttpHub.sPathProxy.length() > 0 )
			{
				int pos = surl.indexOf( "/", 7 );
				if (pos < 0 ) pos = surl.length();
				
				// Only URLs whose host part contains this name are redirected to sPathProxy,
				// keeping the path from pos on.
				int pos1 = surl.indexOf("gamehost.example");
				if ( pos1 > 0 && pos1 < pos )
				{
					pos1 = surl.indexOf(".", 7);
					if ( pos1 >= 0 )
					{
						surl = "http://" + mHttpHub.sPathProxy + surl.substring(pos);
					}
				}				
			}
			
			int pos = surl.indexOf( "/", 7 );
			if (pos < 0 ) pos = surl.length();
			String shost = surl.substring( 7, pos );
			
			String sproxy = mHttpHub.getProxy();
			if ( sproxy != null && sproxy.length() > 0 )
			{
				surl = "http://" + sproxy + surl.substring(pos);
			}
		
			// A host with no dot is rejected; the catch then marks the stub as failed with status
			// 2.
			if ( shost.indexOf(".") < 0 )
			{
				throw new Exception("Error of host!");
			}
			
			if ( oStub.IsCancelled() )
			{
				throw new Exception("User cancel!");
			}
			
			url = new URL( surl );
			oConnection = (HttpURLConnection) url.openConnection();
			
			oStub.setConnection(oConnection);
			
			oConnection.setDoInput(true);

			oConnection.setUseCaches (false);

			if ( sproxy != null && sproxy.length() > 0 )
			{
				oConnection.setRequestProperty("X-Online-Host", shost);
				oConnection.setRequestProperty("Accept", "*/*");
			}
			
			oConnection.setRequestProperty("Content-type", 
					"application/octet-stream");
			
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");
			oConnection.setRequestProperty("Accept-Encoding", "gzip");
			
			// The first hand-off comes before connecting, so the consumer sees the stub with its
			// connection set. It blocks until acknowledged.
			AddNotifyList(oStub);
			
			oConnection.setRequestMethod(oStub.getMethod());
			if (oStub.getMethod().equals("POST"))
			{
				oConnection.setDoOutput(true);
			}
			
			// getDate holds epoch milliseconds taken from an earlier response, sent back so the
			// server can answer 304 Not Modified.
			if (oStub.getDate() > 0)
			{
				// An HTTP-date in GMT, e.g. "Mon, 05 Jan 2015 10:20:30 GMT".
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				String sdate = format.format(new Date(oStub.getDate()));
				
				oConnection.setRequestProperty("If-Modified-Since", sdate);
			}
			
			if ( oStub.IsCancelled() )
			{
				throw new Exception("User cancel!");
			}
			
			oConnection.connect();
			
			// The body is written only after connect and only when non-empty. It must come before
			// getResponseCode, which completes the request.
			if ( oStub.getRequestContent() != null &&
				 oStub.getRequestContent().length > 0 )
			{
				ostream = oConnection.getOutputStream();
				ostream.write(oStub.getRequestContent());
				ostream.close();
				ostream = null;
			}
			
			statuscode = oConnection.getResponseCode();
			
			oStub.setStatusCode(statuscode);
			oStub.setStatusMsg(oConnection.getResponseMessage());
			
			if ( mDebug )
			{
				Log.i( TAG, String.format("responed code : %d", statuscode ));
			}
			
			String sContentType = oConnection.getContentType();
			// A status below 300 counts as success and the body is read; any other status, such as
			// 304 or 404, leaves the content null.
			if ( statuscode < HttpURLConnection.HTTP_MULT_CHOICE )
			{
				if ( sContentType != null )
				{
					sContentType = sContentType.toLowerCase();
					
					// A wmlc type always counts as the wml case, while a plain wml type counts
					// only while wmlCount is still 0. Both set inewwap so run retries.
					if ( sContentType.indexOf("wmlc") >= 0 )
					{
						// yes, china mobile wap proxy.
						mHttpHub.wmlCount++;
						
						inewwap = 1;
						throw new Exception("CMCC-WAP?");
					}
					
					if ( sContentType.indexOf("wml") >= 0 &&
							mHttpHub.wmlCount == 0
						)
					{
						// may be china mobile wap proxy.
						mHttpHub.wmlCount++;

						inewwap = 1;
						throw new Exception("CMCC-WAP?");
					}
				}
				
				if ( oStub.IsCancelled() )
				{
					throw new Exception("User cancel!");
				}
				
				int ncount = 0;
				byte[] abuf = new byte[512];
				
				istream = oConnection.getInputStream();
				dstream = new ByteArrayOutputStream();
				
				// Reads the whole body into memory in 512-byte chunks, checking for cancellation
				// between chunks.
				while ( true )
				{
					ncount = istream.read(abuf);
					if ( ncount != -1 )
					{
						if ( oStub.IsCancelled() )
						{
							throw new Exception("User cancel!");
						}
						
						dstream.write(abuf, 0, ncount);
					}
					else
					{
						break;
					}
				}
				
				// The request sent Accept-Encoding gzip, so a gzip Content-Encoding is inflated
				// here from the buffered bytes.
				String sencode = oConnection.getContentEncoding();
				if ( sencode != null && !sencode.equals("") )
				{
					InputStream zstream = null;
					if ( sencode.toLowerCase().indexOf("gzip") > -1 )
					{
						zstream = new GZIPInputStream( new ByteArrayInputStream(dstream.toByteArray()) );
					}
					
					if ( zstream == null )
					{
						// encoding other than gzip: keep the body as received
						oStub.setRespondContent( dstream.toByteArray() );
					}
					else
					{
						ByteArrayOutputStream dstream2 = new ByteArrayOutputStream();
						while ( true )
						{
							ncount = zstream.read(abuf);
							if ( ncount != -1 )
							{
								dstream2.write(abuf, 0, ncount);
							}
							else
							{
								break;
							}
						}
						
						oStub.setRespondContent(dstream2.toByteArray());
						zstream.close();
					}
				}
				else
				{
					oStub.setRespondContent( dstream.toByteArray() );
				}

				dstream.close();
				dstream = null;
				
				// Stored so the next request for this stub can send If-Modified-Since.
				oStub.setDate( oConnection.getDate() );
			}
			else
			{
				oStub.setRespondContent(null);
			}

			// Status 1 marks success unless something already set 2; the second hand-off then
			// reports the result.
			if ( oStub.getStatus() != 2 )
			{
				oStub.setStatus( 1 );
			}
			
			AddNotifyList(oStub);
		}
		catch( Exception e )
		{				
			try 
			{
				// In the wml case nothing is reported, so the stub stays silent while run()
				// retries it. A cancelled stub had its OnHttpCancel from cancel().
				if ( inewwap == 0 && !oStub.IsCancelled() )
				{
					oStub.setStatus( 2 );
					AddNotifyList(oStub);
				}
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
			
			if ( mDebug && inewwap == 0 )
			{
				Log.i( TAG, String.format("error : %s", e.getMessage() ));
			}
		}
		finally
		{
			try
			{
				// Everything is detached and closed whether the request succeeded, failed or was
				// cancelled. oConnection is nulled so a later Stop has nothing to disconnect.
				oStub.setConnection(null);

				if ( ostream != null ) ostream.close();
				if ( istream != null ) istream.close();
				if ( dstream != null ) dstream.close();
				if ( oConnection != null ) 
				{
					oConnection.disconnect();
					oConnection = null;
				}
			}
			catch(Exception e1){}
		}
		
		// Returns 1 only in the wml case, telling run to retry; success and all other failures
		// return 0.
		return inewwap;
	}
	
	private void AddNotifyList( JNIHttpStub oStub ) throws InterruptedException
	{
		// Nothing is queued once stopping. Otherwise the stub is appended to vResultList, and this
		// thread polls every 100 ms until getNotified turns nonzero or iDone is set.
		if ( 1 != iDone )
		{
			oStub.setNotified(0);
			
			synchronized ( vResultList )
			{
				vResultList.addElement(oStub);
			}
			
			while ( oStub.getNotified() == 0 )
			{
				if ( iDone != 0 )
				{
					break;
				}
				
				Thread.sleep(100);
			}
		}
	}
	
	public int isBusy()
	{
		// Reads oCurStub, which the worker clears at the start of each scan, so a stub counts as
		// busy from its selection until the next loop pass.
		return ( oCurStub != null ) ? 1 : 0;
	}
	
	public String getInfo()
	{
		if ( oCurStub != null )
		{
			return oCurStub.getURL();
		}
		else
		{
			return "Free";
		}		
	}
}

/*
 * Handles the install referrer broadcast once per installation. It stores the referrer string
 * through InternalStorage and reads the app id and development flag from the application's
 * manifest meta-data. It then reports the install through TATracking.traceInstall and passes the
 * same intent to other receivers listed in this receiver's own meta-data. A referrer already in
 * storage ends the call before any of this, so later broadcasts are neither reported nor
 * forwarded. The shared FEATURES development flag is only ever set to true here, never back to
 * false.
 */
package com.evtato.tagcp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evtato.tagcp.common.BUILDS;
import com.evtato.tagcp.common.DeviceAppInfo;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tracking.TATracking;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

public class InstallReferrerReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LOG.debug(">> onReceive");
		
		// >> version log
		LOG.debug("++ TACCP Library VERSION         : " + BUILDS.VERSION);		
		LOG.debug("++ TACCP Library DATE            : " + BUILDS.BUILD_DATE);
		// << version log
		
		String referrer = "";
		Bundle extras = intent.getExtras();
	    if(null != extras) 
	    {
	    	// Bundle.getString returns null for a missing key, so referrer can become null here
	    	// even though it starts as "".
	    	referrer = extras.getString("referrer");
	    }

	    LOG.debug("++ referrer == " + referrer);
	    
		// >> referrer 값 존재여부 확인
		String refValue = InternalStorage.getReferrer(context);
		if(!TextUtils.isEmpty(refValue))
		{
			LOG.debug("++ referrer value exist");
			LOG.debug("-- return");
			return;
		}
		
		// >> referrer 값 획득 성공시 내부 캐쉬에 보관
		if(null != referrer)
		{
			// A failed save is only logged, and the install is still reported and forwarded.
			// Because nothing was stored, a later broadcast would pass the check above and run
			// again.
			try 
			{
				InternalStorage.setReferrer(context, referrer);
				LOG.debug("++ referrer data save complete in cache");
			} 
			catch (FileNotFoundException e) 
			{
				LOG.debug("++ referrer data save failed - FileNotFoundException");
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				LOG.debug("++ referrer data save failed - IOException");
				e.printStackTrace();
			}		

			// >> contents id 와 androidID를 획득하여 traceInstall 수행 (manifest 의 "com.evtato.tagcp.sdk.ApplicationId" 참고)
		    String contentsId = null;
		    String androidId = DeviceAppInfo.getAndroidId(context);
		    
		    try 
			{
				// Reads the application tag's meta-data. A missing ApplicationId leaves contentsId
				// null, and a missing DevelopMode reads as false.
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(null != ai.metaData)
				{
					// application id 설정
					contentsId = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
					
					// >> release state setting
					boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
					LOG.debug("++ contentsId : " + contentsId);
					LOG.debug("++ developMode : " + developMode);
					
					if(developMode == true)
					{
						FEATURES.SUPPORT_DEVLOPMODE = true;
					}
					// << release state setting
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// If the package cannot be found, nothing is reported or forwarded, although the
				// referrer has already been saved.
				LOG.debug("-- return");
				return;
			}
		    
		    // The flag is static shared state, so a true set earlier in the process still holds
		    // here.
		    LOG.debug("++ FEATURES.SUPPORT_DEVLOPMODE : " + FEATURES.SUPPORT_DEVLOPMODE);
		    
		    // referrce 정보 전송
		    TATracking.traceInstall(contentsId, referrer, null, androidId);
		    // << contents id 와 androidID를 획득하여 traceInstall 수행 (manifest 의 "com.evtato.tagcp.sdk.ApplicationId" 참고)
		    
		    
		    // >> 다른 리시버로 리퍼러 데이터 포워딩 체크
			// <receiver android:name=“com.evtato.tagcp.InstallReferrerReceiver" android:exported="true">
			//        <intent-filter>
			//            <action android:name="com.android.vending.INSTALL_REFERRER" />
			//        </intent-filter>
			//        <meta-data android:name="forward1" android:value="com.other.InstallReferrerReceiver1" />
			//        <meta-data android:name="forward2" android:value="com.other.InstallReferrerReceiver2" />
			// </receiver>
			try 
			{
				ActivityInfo app; 
				// Meta-data is read from this receiver's own manifest entry, looked up by its
				// fixed class name, so moving or renaming the class stops forwarding.
				app = context.getPackageManager().getReceiverInfo(new ComponentName(context, "com.evtato.tagcp.InstallReferrerReceiver"), PackageManager.GET_META_DATA);
				Bundle metaData = app.metaData;  
				if(null != metaData)
				{
					Iterator<?> i = metaData.keySet().iterator();
					while(i.hasNext()) 
				    {
				        String otherReceiver = (String)i.next();
				        LOG.debug("++ otherReceiver : " + otherReceiver);
				        // Only keys that start with "forward", such as forward1 and forward2, are
				        // used; any other key is skipped.
				        if(!otherReceiver.startsWith("forward"))
				        {
				        	LOG.debug("-- continue");
				        	continue;
				        }
				            
				        String className = metaData.getString(otherReceiver);
				        // Each target is created with its no-argument constructor and called
				        // directly with the same context and intent, outside the system's
				        // broadcast dispatch.
				        BroadcastReceiver ir = (BroadcastReceiver)Class.forName(className).newInstance();
				        ir.onReceive(context, intent);
				        LOG.debug("++ Forward [" + className + "] forward referrer string to another receiver");
				    }
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// Any of these exceptions ends the loop, so forwards not yet reached are skipped;
				// which ones already ran depends on the order of the key set.
				LOG.debug("++ _Forward referrer data save failed - NameNotFoundException");
				e.printStackTrace();
			} 
			catch (InstantiationException e) 
			{
				LOG.debug("++ _Forward referrer data save failed - InstantiationException");
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				LOG.debug("++ _Forward referrer data save failed - IllegalAccessException");
				e.printStackTrace();
			} 
			catch (ClassNotFoundException e) 
			{
				LOG.debug("++ _Forward referrer data save failed - ClassNotFoundException");
				e.printStackTrace();
			}		    
			// << 다른 리시버로 리퍼러 데이터 포워딩 체크
		}
	}
}

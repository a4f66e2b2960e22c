package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification
{
	final private String				kFileName = "localpushnotification.dat";
	private AlarmManager				mAlarmManager = null;
	private Activity 					mMainActivity = null;
	
	Hashtable<String, Notification>		mNotifications = new Hashtable<String, Notification>();
	
	public LocalPushNotification( Activity mainactivity )
	{
		mMainActivity = mainactivity;

		mAlarmManager = (AlarmManager) mMainActivity.getSystemService( Context.ALARM_SERVICE );
		load();
	}

	public void free()
	{
		save();
	}
	
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second, String todokey, String message, String desc, String sound, String userdata)
	{
		// Starts from the current time and overrides only the fields not passed as -1.
		// java.util.Date takes the year as years since 1900 and counts months from 0.
		Date date = new Date();
		if ( -1 != year ) date.setYear(year);
		if ( -1 != month ) date.setMonth(month);
		if ( -1 != day ) date.setDate(day);
		if ( -1 != hour ) date.setHours(hour);
		if ( -1 != minute ) date.setMinutes(minute);
		if ( -1 != second ) date.setSeconds(second);
		
		// Gives the offset in whole seconds from now. A past date gives a negative value, which
		// the next overload raises to 0 so the alarm fires at once.
		scheduleLocal((int) ((date.getTime() - System.currentTimeMillis()) / 1000), todokey, message, desc, sound, userdata);
	}
	
	public void scheduleLocal(int interval, String todokey, String message, String desc, String sound, String userdata)
	{
		// Any alarm already set under this key is cancelled first, so each key has at most one
		// pending alarm.
		cancelLocal(todokey);

		interval = Math.max( 0, interval );

		Notification notification = new Notification();
		notification.mInterval = interval;
		notification.mTodoKey = todokey;
		notification.mMessage = message;
		notification.mDesc = desc;
		notification.mUserData = userdata;
		
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("todokey", notification.mTodoKey);
			bundle.putString("message", notification.mMessage);
			bundle.putString("desc", notification.mDesc);
			bundle.putString("sound", sound);
			bundle.putString("userdata", notification.mUserData);
			bundle.putString("entry", mMainActivity.getClass().getName());
			bundle.putString("package", mMainActivity.getPackageName());
			
			Intent intent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
			intent.putExtras( bundle );
			// The key is added as a category because PendingIntents sharing request code 0 are
			// told apart by intent equality, which counts categories but not extras. Without it,
			// every key would map to one PendingIntent.
			intent.addCategory(notification.mTodoKey);

			PendingIntent pendIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Multiplying by 1000L keeps the millisecond product in long range.
			long triggerTime = System.currentTimeMillis() + (notification.mInterval * 1000L); 
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendIntent);
			
			mNotifications.put( notification.mTodoKey, notification );
			save();
		}
		catch ( Exception e )
		{
		}
	}
	
	public void cancelLocal( String todokey )
	{
		Notification stub = mNotifications.get( todokey );
		if ( stub != null )
		{
			cancelNotification( todokey );
			mNotifications.remove( todokey );
			save();
		}
	}
	
	public void cancelAllLocal()
	{
		Notification stub = null;
		Enumeration<Notification> enumx = mNotifications.elements();
		if ( enumx != null )
		{
			while ( enumx.hasMoreElements() )
	        {
				stub = enumx.nextElement();
				// Every alarm is cancelled before the table is cleared and an empty list is saved.
				cancelNotification(stub.mTodoKey);
	        }
		}
		
		mNotifications.clear();
		save();
	}
	
	private void cancelNotification( String todokey )
	{
		try 
		{
			// Rebuilds an intent equal to the one scheduled for this key, so getBroadcast returns
			// the matching PendingIntent to cancel.
			Intent intent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
			intent.addCategory(todokey);

			PendingIntent pendIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mAlarmManager.cancel(pendIntent);
		} 
		catch ( Exception e) {}
	}
	
	private void load()
	{
		// A missing or truncated file keeps whatever entries were read so far. The interval is not
		// stored, so reloaded entries have mInterval 0.
		try ( DataInputStream istream = new DataInputStream( new FileInputStream( new File( mMainActivity.getFilesDir(), kFileName ))) )
		{
			int ncount = 0;
			Notification stub = null;
			ncount = istream.readInt();
			for ( int i = 0; i < ncount; i++ )
			{
				stub = new Notification();
				stub.mTodoKey = istream.readUTF();
				stub.mMessage = istream.readUTF();
				stub.mDesc = istream.readUTF();
				stub.mUserData = istream.readUTF();
				mNotifications.put(stub.mTodoKey, stub);
			}
		}
		catch( Exception e )
		{
			
		}
	}
	
	private void save()
	{
		try ( DataOutputStream os = new DataOutputStream( new FileOutputStream( new File( mMainActivity.getFilesDir(), kFileName ) ) ) )
		{
			// The layout is an int count, then four UTF strings per entry, in the same order load
			// reads them. A null field is written as "".
			os.writeInt(mNotifications.size());
			
			Notification stub = null;
			Enumeration<Notification> enumx = mNotifications.elements();
			if ( enumx != null )
			{
				while ( enumx.hasMoreElements() )
		        {
					stub = enumx.nextElement();
					
					os.writeUTF(stub.mTodoKey);
					os.writeUTF(stub.mMessage != null ? stub.mMessage : "");
					os.writeUTF(stub.mDesc != null ? stub.mDesc : "");
					os.writeUTF(stub.mUserData != null ? stub.mUserData : "");
		        }
			}
			
			os.flush();
		}
		catch ( Exception e )
		{
		}
	}
	
	class Notification
	{
		public int		mInterval = 0;
		public String	mTodoKey = "";
		public String	mMessage = "";
		public String	mDesc = "";
		public String	mUserData = "";
	}
}

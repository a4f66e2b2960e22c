/*
 * Turns Android key, touch and accelerometer input into integer codes for JNIApp. Key and touch
 * input is wrapped in small Runnables and handed to mMainApp.mGLView.queueEvent, so JNIApp's
 * onKeyEvent and onPenEvent run when the view runs them, not on the calling thread. These events
 * are only queued while mGLView exists and no dialog is shown. Accelerometer readings are stored
 * by onSensorChanged and reach JNIApp only when DispatchEvent is polled. startAcc and stopAcc
 * start and stop those sensor callbacks.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener
{
    private JNIApp		mMainApp = null;
	private SensorManager	mSensorMgr = null;
	private Sensor			mSensor = null;
	private float			mAccX = 0;
	private float			mAccY = 0;
	private float			mAccZ = 0;
	/**
	 * Set by onSensorChanged and cleared by DispatchEvent, so each stored reading is forwarded at
	 * most once; readings that arrive between two polls overwrite each other and only the latest
	 * is delivered.
	 */
	private boolean			mRecvAccEvent = false;
	
	/**
	 * Event kinds passed as the first argument to onKeyEvent; the pen kinds sit in the 0x10 range
	 * so they stay apart from the key kinds.
	 */
	public final int KEYDOWN = 0;
	public final int KEYUP = 1;
	public final int KEYREPEAT = 2;
	public final int PENDOWN = 0x10;
	public final int PENUP = 0x11;
	public final int PENMOVE = 0x12;
	
    public JNIEvent(JNIApp app)
    {
    	mMainApp = app;
    	// Reads mMainApp.mMainActivity, so the app must have its activity set before this object
    	// is built.
    	mSensorMgr = (SensorManager)mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    
	public void startAcc()
	{
		// SENSOR_DELAY_GAME sets the delivery rate; onSensorChanged callbacks only begin after
		// this registration.
		mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void stopAcc()
	{
		// Removes this listener from every sensor it was registered for.
		mSensorMgr.unregisterListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// While the GL view is missing or a dialog is shown, nothing is queued and false is
		// returned, so the caller can let the platform handle the key.
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
	        switch(keyCode){
	            case KeyEvent.KEYCODE_BACK:
	            	// Each Android key maps to a fixed negative engine code, and DPAD_CENTER and
	            	// SPACE share -5; the same table is repeated in onKeyUp and onKeyLongPress, so
	            	// all three must change together.
	            	AddKeyEvent(KEYDOWN, -7);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_MENU:
	            	AddKeyEvent(KEYDOWN, -8);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	AddKeyEvent(KEYDOWN, -1);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	AddKeyEvent(KEYDOWN, -2);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	AddKeyEvent(KEYDOWN, -3);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	AddKeyEvent(KEYDOWN, -4);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            case KeyEvent.KEYCODE_SPACE:
	            	AddKeyEvent(KEYDOWN, -5);
	                handled = true;
	                break;
	        }
		}
		
		// startTracking is what makes the framework later call onKeyLongPress for a held key, so
		// only mapped keys can produce KEYREPEAT.
		if (handled)
			event.startTracking();
		return handled;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
	        switch(keyCode){
	            case KeyEvent.KEYCODE_BACK:
	            	AddKeyEvent(KEYUP, -7);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_MENU:
	            	AddKeyEvent(KEYUP, -8);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	AddKeyEvent(KEYUP, -1);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	AddKeyEvent(KEYUP, -2);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	AddKeyEvent(KEYUP, -3);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	AddKeyEvent(KEYUP, -4);
	                handled = true;
	                break;
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            case KeyEvent.KEYCODE_SPACE:
	            	AddKeyEvent(KEYUP, -5);
	                handled = true;
	                break;
	        }
		}
		
		return handled;
	}

	/**
	 * No view or dialog check here; AddKeyEvent drops the event in that state, yet true is still
	 * returned.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
	    switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        	AddKeyEvent(KEYREPEAT, -7);
            return true;
        case KeyEvent.KEYCODE_MENU:
        	AddKeyEvent(KEYREPEAT, -8);
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        	AddKeyEvent(KEYREPEAT, -1);
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	AddKeyEvent(KEYREPEAT, -2);
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	AddKeyEvent(KEYREPEAT, -3);
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	AddKeyEvent(KEYREPEAT, -4);
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_SPACE:
        	AddKeyEvent(KEYREPEAT, -5);
            return true;
	    }
	    
	    return false;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// A move reports every active pointer with its own pointer id, truncating coordinates and
		// size to int.
		if (MotionEvent.ACTION_MOVE == event.getAction()){
            for (int i = 0, point_count = event. getPointerCount(); i < point_count; ++i){
            	AddPenEvent(event.getPointerId(i), PENMOVE, (int)event.getX(i), (int)event.getY(i), (int)event.getSize(i));
            }
            return true;
		}
		
		// getAction is compared unmasked, so the pointer index in the upper bits picks the case:
		// ACTION_POINTER_DOWN (5) for index 1 is 5 + (1 << 8) = 261 and matches the case below.
		// Indices above 2 match no case and are dropped, but true is still returned.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// For index 0 the event's primary coordinates are used, which are those of pointer
				// index 0.
				AddPenEvent(event.getPointerId(0), PENDOWN, (int)event.getX(), (int)event.getY(), (int)event.getSize());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				AddPenEvent(event.getPointerId(0), PENUP, (int)event.getX(), (int)event.getY(), (int)event.getSize());
				break;
			case MotionEvent.ACTION_POINTER_DOWN + (1 << MotionEvent.ACTION_POINTER_ID_SHIFT):
				AddPenEvent(event.getPointerId(1), PENDOWN, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
				break;
			case MotionEvent.ACTION_POINTER_UP + (1 << MotionEvent.ACTION_POINTER_ID_SHIFT):
				AddPenEvent(event.getPointerId(1), PENUP, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
				break;
			case MotionEvent.ACTION_POINTER_DOWN + (2 << MotionEvent.ACTION_POINTER_ID_SHIFT):
				AddPenEvent(event.getPointerId(2), PENDOWN, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
				break;
			case MotionEvent.ACTION_POINTER_UP + (2 << MotionEvent.ACTION_POINTER_ID_SHIFT):
				AddPenEvent(event.getPointerId(2), PENUP, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
				break;
		}

		return true;
	}
	
	/**
	 * Repeats the view and dialog check because onKeyLongPress calls this without one.
	 */
	private void AddKeyEvent(int event, int key)
	{
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
			mMainApp.mGLView.queueEvent(new _KeyEvent(event, key));
	}
	
	private void AddPenEvent(int id, int event, int x, int y, int size)
	{
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
			mMainApp.mGLView.queueEvent(new _TouchEvent(id, event, x, y, size));
	}
	
	/**
	 * Meant to be polled; it scales each axis by 1/10 and negates Z, so a reading of (0, 0, 9.8)
	 * reaches onAccEvent as (0.0, 0.0, -0.98).
	 */
	public void DispatchEvent()
	{
		if (mRecvAccEvent){
			mRecvAccEvent = false;
	    	mMainApp.onAccEvent(mAccX / 10.0, mAccY / 10.0, -mAccZ / 10.0);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For the accelerometer, values[0..2] are the X, Y and Z acceleration in m/s².
		mAccX = event.values[0];
		mAccY = event.values[1];
		mAccZ = event.values[2];
		mRecvAccEvent = true;
	}
	
	/**
	 * Copies the touch values when it is created, so the queued callback does not depend on the
	 * MotionEvent, which the framework may recycle after onTouchEvent returns.
	 */
	private class _TouchEvent implements Runnable
	{
		private	int mId = 0;
		private int mEvent = 0;
		private int	mX = 0;
		private	int mY = 0;
		private int mSize = 0;
		
		public _TouchEvent(int id, int event, int x, int y, int size)
		{
			mId = id;
			mEvent = event;
			mX = x;
			mY = y;
			mSize = size;
		}

		@Override
		public void run() {
			mMainApp.onPenEvent(mId, mEvent, mX, mY, mSize);
		}
	}
	
	/**
	 * Carries the event kind and key code so onKeyEvent can run later with the values captured at
	 * queue time.
	 */
	private class _KeyEvent implements Runnable
	{
		private int mEvent = 0;
		private int	mKey = 0;
		
		public _KeyEvent(int event, int key)
		{
			mEvent = event;
			mKey = key;
		}
		
		@Override
		public void run() {
			mMainApp.onKeyEvent(mEvent, mKey);
		}
	}
}

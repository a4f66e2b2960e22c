/*
 * Hosts a native-backed app: loading this class loads the jgxcore native library, and every
 * lifecycle, key and dialog callback is forwarded to the JNIApp instance. For resume, pause and
 * destroy the forward happens before the superclass call, and for the other lifecycle callbacks
 * after it. Key and dialog results come straight from JNIApp.
 */
package com.zennobex.android.jgxcore;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

public class SimpleActivity extends ActionBarActivity{
	static {
		System.loadLibrary("jgxcore");
	}
	/**
	 * Fetched when the activity object is constructed, so it is already set when onCreate hands
	 * this activity to it.
	 */
	public JNIApp mMainApp = JNIApp.sharedInstance();
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a fullscreen window before the native side is created.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        mMainApp.onCreate(this);
    }
    
 	@Override 
	public void onActivityResult(int requestCode, 
			int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode,resultCode,data);
	}
	@Override
	protected void onStart() {
		super.onStart();
		mMainApp.onStart();
	}
	@Override
	protected void onStop(){
		super.onStop();
		mMainApp.onStop();
	}	 
	@Override
	protected void onResume() {
		mMainApp.onResume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mMainApp.onPause();
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy(){
		mMainApp.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {        
        return false;
    }
   
    /**
     * Key events are not passed to the superclass; JNIApp's return value alone tells the system
     * whether the event was consumed.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mMainApp.onKeyDown(keyCode,event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	 return mMainApp.onKeyUp(keyCode,event);
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event){
    	return mMainApp.onKeyLongPress(keyCode, event);
    }
   
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return mMainApp.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id,dialog);
    	mMainApp.onPrepareDialog(id,dialog);
    }
}

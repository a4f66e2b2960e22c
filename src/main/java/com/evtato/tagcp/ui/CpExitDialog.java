/*
 * A title-less confirm dialog; confirm dismisses it and then calls the listener passed in, and
 * cancel only dismisses.
 */
package com.evtato.tagcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.telnodor.jsg.R;

/** Asks to leave: confirm dismisses and runs the caller's listener, cancel dismisses. */
public class CpExitDialog extends Dialog 
{
	public CpExitDialog(Activity activity, final View.OnClickListener clickListener)
	{
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tagcp_exit_dialog);
		
		findViewById(R.id.tagcp_exit_confirm).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The dialog is dismissed before the listener runs, so it is already gone if the
				// listener finishes the activity.
				dismiss();
				clickListener.onClick(v);
			}
		});
		findViewById(R.id.tagcp_exit_cancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
	}
}

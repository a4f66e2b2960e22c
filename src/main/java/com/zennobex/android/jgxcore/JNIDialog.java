package com.zennobex.android.jgxcore;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The dialog state: mShowDialog is set while a managed dialog of the activity is on screen (from
 * onPrepareDialog until it is dismissed), and JNIEvent drops key and touch input meanwhile.
 */
public class JNIDialog implements DialogInterface.OnDismissListener {
	public boolean mShowDialog = false;

	public void onPrepareDialog(int id, Dialog dialog) {
		mShowDialog = true;
		dialog.setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mShowDialog = false;
	}
}

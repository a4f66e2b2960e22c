/*
 * Shows, in a WebView, the HTML page named after the manager's current notice id in the app's
 * files dir, with a button that dismisses it.
 */
package com.evtato.tagcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.evtato.tagcp.data.CpPromotionManager;
import com.telnodor.jsg.R;

import java.io.File;

/** Shows the notice page <filesDir>/<noticeID>.html with a close button. */
public class CpNoticeDialog extends Dialog 
{
	public CpNoticeDialog(Activity activity)
	{
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tagcp_notice_dialog);
		
		// A null notice id makes the name "null.html".
		File noticeFile = new File(activity.getFilesDir(), CpPromotionManager.getInstance().getNoticeID() + ".html");
		WebView webView = (WebView) findViewById(R.id.tagcp_notice_web);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(noticeFile).toString());
		
		findViewById(R.id.tagcp_notice_close).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
	}
}

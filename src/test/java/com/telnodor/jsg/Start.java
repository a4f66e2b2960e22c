/*
 * After setup and an idle main looper, walks the window's view tree in child order and prints each
 * shown TextView's text and the class name of each other shown leaf view. A showing dialog and the
 * latest toast follow.
 */
package com.telnodor.jsg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host for one activity, named by -Dactivity (default MainActivity),
 * with the server stand-ins up; drives it to resumed and prints what its window shows.
 *   mvn -q test -Dtest=Start [-Dactivity=com.telnodor.test.TestActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		stubs.StubServers.start();
		String name = System.getProperty("activity", MainActivity.class.getName());
		// asSubclass makes a class that is not an Activity fail at once with ClassCastException;
		// an unknown name fails with ClassNotFoundException.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name + " shows:");
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view) {
		// A hidden view prunes its whole subtree. A TextView subclass such as Button prints its
		// text and is not walked further.
		if (!view.isShown())
			return;
		if (view instanceof TextView)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		else
			System.out.println(view.getClass().getSimpleName());
	}
}

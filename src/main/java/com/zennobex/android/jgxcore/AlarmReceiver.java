package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * Fires for a LocalPushNotification alarm: posts a notification titled with the message, with the
 * description as text, which opens the entry activity. Each todokey keeps its own notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "localpush";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent open = new Intent(Intent.ACTION_MAIN);
		// The package and entry extras name the component to launch.
		open.setComponent(new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("entry")));
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these alarms share one PendingIntent,
		// updated to the latest component.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder;
		// Android O and later need a channel; creating an existing one again has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("message"))
				.setContentText(intent.getStringExtra("desc"))
				.setContentIntent(pendIntent)
				.setAutoCancel(true);
		// Any non-empty sound extra turns on the default sound; its value is not used.
		if (!TextUtils.isEmpty(intent.getStringExtra("sound"))) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		nm.notify(intent.getStringExtra("todokey"), 0, builder.build());
	}
}

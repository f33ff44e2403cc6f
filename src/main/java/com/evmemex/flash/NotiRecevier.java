/*
 * Turns a broadcast that carries a "text" extra into a status-bar notification. The notification
 * uses a custom RemoteViews layout, the app's title string and the given text, and a tap on it
 * opens the package's launch activity. On Android 8 and later a channel is registered first,
 * because the builder there needs a channel id; older versions use the plain builder.
 */
package com.evmemex.flash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.alsatra.res.R;

/**
 * Receives the alarm that Tool.Notification schedules and posts its "text" as a notification,
 * which opens the launcher when tapped. A newer notification replaces the one before it.
 */
public class NotiRecevier extends BroadcastReceiver {
	/**
	 * Every broadcast creates the channel again under this same id, so the system still holds only
	 * one channel.
	 */
	private static final String CHANNEL = "notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		String text = intent.getStringExtra("text");
		String title = context.getString(R.string.mxw_push_notifacation_title);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notitfication_layout);
		views.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.text, text);
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT makes every broadcast reuse the same
		// PendingIntent instead of adding a new one.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// The title and text are set as well as the custom view, so the notification's extras
		// carry them; BridgeTest reads EXTRA_TEXT from there.
		builder.setSmallIcon(R.drawable.ic_notification_status).setContent(views)
				.setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true);
		// Id 0 is fixed, so each post replaces the notification already shown instead of stacking
		// beside it.
		nm.notify(0, builder.build());
	}
}

/*
 * Turns a fired alarm's extras into a system notification unless the game takes it first.
 * onReceive hands extraData to KxLibrary.instance().receivedNotification and stops if that returns
 * true. Otherwise it may cancel an earlier notification, and on API 26+ it picks a channel keyed
 * by sound and vibrate. It then fills a Notification.Builder from the extras and posts the
 * notification under requestCode. Tapping the notification starts the activity named by
 * contextClassName. drawableId resolves both icon names.
 */
package com.zalrinia.android.plugins.kxlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Receives the alarms that KxLibrary.scheduleNotification sets. While the game is in the
 * foreground the notification goes to the game; otherwise it is shown with requestCode as its id.
 */
public class AlarmManagerReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "kxlibrary";

	@Override
	public void onReceive(Context context, Intent intent) {
		// When this returns true nothing else happens: no cancel, no channel and no notification.
		if(KxLibrary.instance().receivedNotification(intent.getStringExtra("extraData"))) {
			return;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Presence alone decides, so an extra holding 0 still cancels notification id 0.
		if(intent.hasExtra("cancelsNotificationId")) {
			nm.cancel(intent.getIntExtra("cancelsNotificationId", 0));
		}

		int requestCode = intent.getIntExtra("requestCode", 0);
		boolean sound = intent.getIntExtra("sound", 0) == 1;
		boolean vibrate = intent.getIntExtra("vibrate", 0) == 1;
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= 26) {
			// sound and vibration belong to the channel from Android 8 on, so each mix has its own
			String channelId = CHANNEL_ID + (sound ? "-sound" : "") + (vibrate ? "-vibrate" : "");
			// Channel ids are "kxlibrary", "kxlibrary-sound", "kxlibrary-vibrate" or
			// "kxlibrary-sound-vibrate", and the name equals the id. Registering an id that
			// already exists adds no second channel.
			NotificationChannel channel = new NotificationChannel(channelId, channelId,
					sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(vibrate);
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}

		builder.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("subtitle"))
				.setTicker(intent.getStringExtra("tickerText"))
				.setSmallIcon(drawableId(context, intent.getStringExtra("smallIcon")))
				.setGroupSummary(intent.getBooleanExtra("isGroupSummary", false))
				.setAutoCancel(true);

		if(intent.hasExtra("largeIcon")) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId(context, intent.getStringExtra("largeIcon"))));
		}
		if(intent.hasExtra("color")) {
			builder.setColor(intent.getIntExtra("color", 0));
		}
		if(intent.hasExtra("groupKey")) {
			builder.setGroup(intent.getStringExtra("groupKey"));
		}
		if(sound) {
			String soundUri = intent.getStringExtra("soundUri");
			builder.setSound(soundUri == null || soundUri.isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(soundUri));
		}
		if(vibrate) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		Intent openIntent = new Intent().setClassName(context, intent.getStringExtra("contextClassName"));
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// requestCode gives each notification its own PendingIntent, and FLAG_UPDATE_CURRENT
		// refreshes the one already under that code. NEW_TASK is needed because the activity is
		// started from a receiver's context.
		builder.setContentIntent(PendingIntent.getActivity(context, requestCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Log.i(KxLibraryBase.TAG, "showing notification: " + requestCode);
		nm.notify(requestCode, builder.build());
	}

	/** The app's drawable of that name, or the app's own icon when there is none. */
	private static int drawableId(Context context, String name) {
		// A null name skips the lookup, and getIdentifier gives 0 when nothing matches, so both
		// cases fall back to the app's icon.
		int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? id : context.getApplicationInfo().icon;
	}
}

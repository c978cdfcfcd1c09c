/*
 * Drives scheduled notifications from KxLibrary.scheduleNotification through Robolectric's alarm
 * and notification shadows. Each test schedules from the JSON that details builds and fires the
 * alarm either in the foreground or, through fireInBackground, with the process marked cached.
 * Cancelling is checked against both pending alarms and shown notifications.
 */
package com.zalrinia.android.plugins.kxlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends GameFixture {
	/**
	 * Fired by hand: no alarm goes off unless a test fires it.
	 */
	private ShadowAlarmManager _alarms;
	/**
	 * Holds the notifications actually posted, keyed by requestCode.
	 */
	private ShadowNotificationManager _shown;

	@Before
	public void managers() {
		_alarms = shadowOf((AlarmManager) _game.getSystemService(Context.ALARM_SERVICE));
		_shown = shadowOf((NotificationManager) _game.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void scheduledNotificationIsShownInTheBackground() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals(7, KxLibrary.instance().scheduleNotification(details(7).toString()));
		ShadowAlarmManager.ScheduledAlarm alarm = _alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// A 1000 ms tolerance covers the time between reading now and scheduling; secondsFromNow
		// 60 gives now + 60000.
		assertEquals(now + 60000, alarm.triggerAtTime, 1000);

		fireInBackground();
		Notification notification = _shown.getNotification(7);
		assertEquals("Daily deal", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back for it", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ticker", notification.tickerText);
	}

	@Test
	public void cancelNotificationRemovesTheAlarmAndTheNotification() throws Exception {
		KxLibrary.instance().scheduleNotification(details(7).toString());
		fireInBackground();
		// The second schedule leaves a pending alarm, so one cancel must clear both the shown
		// notification and the alarm.
		KxLibrary.instance().scheduleNotification(details(7).toString());

		KxLibrary.instance().cancelNotification(7);
		assertNull(_alarms.peekNextScheduledAlarm());
		assertEquals(0, _shown.size());
	}

	@Test
	public void missingKeyReturnsMinusOneAndSchedulesNothing() throws Exception {
		JSONObject details = details(7);
		// Dropping one key, soundUri here, makes scheduleNotification return -1 without setting an
		// alarm.
		details.remove("soundUri");
		assertEquals(-1, KxLibrary.instance().scheduleNotification(details.toString()));
		assertNull(_alarms.peekNextScheduledAlarm());
	}

	@Test
	public void inTheForegroundTheGameGetsTheNotification() throws Exception {
		KxLibrary.instance().scheduleNotification(details(7).toString());
		// Without fireInBackground the game counts as in the foreground, so the receiver passes
		// extraData "deal-7" to Unity and posts nothing.
		_alarms.fireAlarm(_alarms.peekNextScheduledAlarm());
		assertEquals(Collections.singletonList(message("notificationReceived", "deal-7")), sent());
		assertEquals(0, _shown.size());
	}

	@Test
	public void optionalValuesShapeTheNotification() throws Exception {
		// the app's icon is changed so that a named icon can be told from it
		_game.getApplicationInfo().icon = android.R.drawable.star_on;
		KxLibrary.instance().scheduleNotification(details(3).toString());
		fireInBackground();
		// details(3) names no usable small icon, so drawableId falls back to the app's icon set
		// above.
		assertEquals(android.R.drawable.star_on, _shown.getNotification(3).getSmallIcon().getResId());

		// Notification 4 cancels 3 when it fires and names a real drawable, so its icon differs
		// from the app's.
		JSONObject details = details(4).put("cancelsNotificationId", 3).put("smallIcon", "app_icon");
		KxLibrary.instance().scheduleNotification(details.toString());
		fireInBackground();
		assertNull(_shown.getNotification(3));
		int appIcon = _game.getResources().getIdentifier("app_icon", "drawable", _game.getPackageName());
		assertEquals(appIcon, _shown.getNotification(4).getSmallIcon().getResId());
	}

	@Test
	public void cancelAllNotificationsClearsThemAll() throws Exception {
		KxLibrary.instance().scheduleNotification(details(1).toString());
		KxLibrary.instance().scheduleNotification(details(2).toString());
		fireInBackground();
		// Each call fires only the next alarm, so two alarms need two calls.
		fireInBackground();
		assertEquals(2, _shown.size());
		// This third alarm stays pending, so cancelAllNotifications must remove scheduled and
		// shown ones alike.
		KxLibrary.instance().scheduleNotification(details(3).toString());

		KxLibrary.instance().cancelAllNotifications();
		assertEquals(0, _shown.size());
		assertNull(_alarms.peekNextScheduledAlarm());
	}

	private void fireInBackground() {
		// A cached importance takes the game out of the foreground, so the receiver shows the
		// notification itself. The process list stays set for the rest of the test.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(_game.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) _game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		_alarms.fireAlarm(_alarms.peekNextScheduledAlarm());
		idle();
	}

	private static JSONObject details(int requestCode) throws Exception {
		// The alarm is set to fire 60 s later, and extraData is "deal-" plus the request code,
		// e.g. "deal-7".
		return new JSONObject().put("secondsFromNow", 60).put("requestCode", requestCode)
				.put("title", "Daily deal").put("subtitle", "Come back for it").put("tickerText", "ticker")
				.put("extraData", "deal-" + requestCode).put("isGroupSummary", false).put("groupKey", "")
				.put("smallIcon", "").put("largeIcon", "").put("color", 0).put("cancelsNotificationId", 0)
				.put("useExactTiming", false).put("soundUri", "").put("vibrate", false).put("sound", false);
	}
}

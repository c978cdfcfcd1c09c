package com.zalrinia.android.plugins.kxlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The example: plays Unity's part and the device's around calls of the plug-in, under Robolectric.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *     -Dexec.mainClass=com.zalrinia.android.plugins.kxlibrary.KxLibraryHost -Dexec.args="STEP [+ STEP ...]"
 *
 * A step is a public KxLibrary method with its arguments, as Unity's AndroidJavaObject.Call makes
 * it; for the camera and the album one more argument names the picture that the user takes or
 * picks, and none means the user cancels. Two steps are the device's: "background", the user leaves
 * the game, and "wait", time passes until every alarm has fired.
 */
public class KxLibraryHost {
	private static final String ARGS = "kxlibrary.host.args";

	public static void main(String[] args) {
		// the sandbox loads its own copy of this class, so the arguments travel as a property
		System.setProperty(ARGS, String.join("\u0000", args));
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		private UnityPlayerActivity _game;
		private int _galleryRows;

		@Test
		public void run() throws Exception {
			_game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
			String[] args = System.getProperty(ARGS).split("\u0000");
			int start = 0;
			for (int i = 0; i <= args.length; i++) {
				if (i == args.length || args[i].equals("+")) {
					step(Arrays.copyOfRange(args, start, i));
					start = i + 1;
				}
			}
		}

		private void step(String[] args) throws Exception {
			System.out.println("> " + String.join(" ", args));
			if (args[0].equals("background")) {
				ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
						_game.getPackageName(), Process.myPid(), null);
				process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
				shadowOf((ActivityManager) _game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
			} else if (args[0].equals("wait")) {
				ShadowAlarmManager alarms = shadowOf((AlarmManager) _game.getSystemService(Context.ALARM_SERVICE));
				while (alarms.peekNextScheduledAlarm() != null) {
					alarms.fireAlarm(alarms.peekNextScheduledAlarm());
					shadowOf(Looper.getMainLooper()).idle();
				}
			} else {
				call(args);
			}
			shadowOf(Looper.getMainLooper()).idle();
			show();
		}

		/** Calls the method as Unity does, converting each argument to its parameter's type. */
		private void call(String[] args) throws Exception {
			Method method = null;
			for (Method candidate : KxLibrary.class.getMethods()) {
				if (candidate.getName().equals(args[0])) {
					method = candidate;
				}
			}
			if (method == null) {
				throw new IllegalArgumentException("KxLibrary has no public method " + args[0]);
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String arg = args[i + 1];
				values[i] = types[i] == int.class ? Integer.valueOf(arg)
						: types[i] == long.class ? Long.valueOf(arg)
						: types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
			}
			Object returned = method.invoke(KxLibrary.instance(), values);
			if (method.getReturnType() != void.class) {
				System.out.println("returned: " + returned);
			}
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(_game).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + describe(started));
				if (started.getComponent() != null && started.getComponent().getClassName().equals(KxLibraryProxyActivity.class.getName())) {
					proxy(started, args.length > types.length + 1 ? new File(args[types.length + 1]) : null);
				}
			}
		}

		/** Plays the camera app or the gallery that the proxy starts. */
		private void proxy(Intent started, File picture) throws Exception {
			KxLibraryProxyActivity proxy = Robolectric.buildActivity(KxLibraryProxyActivity.class, started).setup().get();
			Intent request = shadowOf(proxy).getNextStartedActivity();
			if (request != null) {
				System.out.println("proxy started: " + describe(request));
				Intent result = null;
				if (picture != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
					Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					try (OutputStream stream = proxy.getContentResolver().openOutputStream(output)) {
						stream.write(Files.readAllBytes(picture.toPath()));
					}
				} else if (picture != null) {
					result = new Intent().setData(Uri.fromFile(picture));
				}
				shadowOf(proxy).receiveResult(request, picture != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
			}
			System.out.println("proxy finished: " + proxy.isFinishing());
		}

		/** Prints what the host shows: the window's flag, the alarms, the notifications, the gallery. */
		private void show() {
			boolean keepScreenOn = (_game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
			System.out.println("window keeps the screen on: " + keepScreenOn);
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) _game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				System.out.println("alarm: type " + alarm.type + ", in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s, "
						+ describe(shadowOf(alarm.operation).getSavedIntent()));
			}
			for (Notification notification : shadowOf((NotificationManager) _game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				System.out.println("notification: " + notification + " " + describe(notification.extras));
			}
			ShadowContentResolver resolver = shadowOf(_game.getContentResolver());
			for (; _galleryRows < resolver.getInsertStatements().size(); _galleryRows++) {
				ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(_galleryRows);
				System.out.println("gallery row: " + insert.getUri() + " " + insert.getContentValues());
			}
		}

		private static String describe(Intent intent) {
			return intent + " " + describe(intent.getExtras());
		}

		private static String describe(Bundle extras) {
			StringBuilder text = new StringBuilder("{");
			for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof Intent ? describe((Intent) value) : value);
			}
			return text.append(" }").toString();
		}
	}
}

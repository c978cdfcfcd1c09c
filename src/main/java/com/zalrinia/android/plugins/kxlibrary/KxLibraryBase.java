package com.zalrinia.android.plugins.kxlibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * What the plug-in shares with Unity: the one KxLibrary, the game's activity, and the messages
 * sent back to the game object.
 */
public class KxLibraryBase {
	public static final String TAG = "KxLibrary";
	// the Unity game object whose methods receive the plug-in's messages
	private static final String GAME_OBJECT = "KxLibraryManager";
	private static KxLibrary _instance;

	/**
	 * This is synchronized so that calls from different threads at the same moment still create
	 * only one KxLibrary.
	 */
	public static synchronized KxLibrary instance() {
		if(_instance == null) {
			_instance = new KxLibrary();
		}
		return _instance;
	}

	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Runs the runnable on the game activity's UI thread. A missing activity or an exception is
	 * logged rather than thrown into Unity.
	 */
	protected void runSafelyOnUiThread(final Runnable runnable) {
		Activity activity = getActivity();
		if(activity == null) {
			Log.e(TAG, "runSafelyOnUiThread: there is no activity to run on");
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch(Exception e) {
					Log.e(TAG, "runSafelyOnUiThread: " + e, e);
				}
			}
		});
	}

	protected void UnitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
	}

	/**
	 * True only while the game's activity exists, is not finishing, and the app is in the
	 * foreground.
	 */
	protected boolean isActivityAlive() {
		Activity activity = getActivity();
		if(activity == null || activity.isFinishing()) {
			return false;
		}

		// getMyMemoryState fills in this process's importance. Anything other than foreground,
		// such as cached, counts as not alive and makes notifications be shown instead.
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}

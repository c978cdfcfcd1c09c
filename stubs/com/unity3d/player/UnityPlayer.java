/*
 * Stand-in for Unity's UnityPlayer: not Unity itself. It holds the game's activity and prints each
 * message that the plug-in sends to the game, so that the plug-in can run without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Unity delivers the message to the named object's method; this stub only prints it.
		System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}

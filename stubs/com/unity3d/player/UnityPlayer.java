// Stand-in for Unity's player, which is not rebuilt here: it lets the plug-in run without the engine.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** Set while a game runs. */
	public static Activity currentActivity;

	/**
	 * Throws UnsatisfiedLinkError while no game runs, as the real one does before its native
	 * library loads; else hands the message to the game object by logging it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		if (currentActivity == null) {
			throw new UnsatisfiedLinkError("Unity is not running");
		}
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}

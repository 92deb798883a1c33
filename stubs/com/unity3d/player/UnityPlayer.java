/*
 * Stand-in for the Unity engine's player view (not the engine: no game is rendered here).
 * It is a plain View that logs each call, so the app's code runs without the engine. The game
 * talks to the app only through the SharedPreferences file named after the package, so a run or
 * a test plays the game's part by writing MATCH_STATUS and MATCH_COMMAND there.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
	private static final String TAG = "UnityPlayer";
	private final Bundle m_settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
		Log.d(TAG, "created");
	}

	public Bundle getSettings() {
		return m_settings;
	}

	public void init(int glesMode, boolean trueColor) {
		Log.d(TAG, "init " + glesMode + " " + trueColor);
	}

	public void resume() {
		Log.d(TAG, "resume");
	}

	public void pause() {
		Log.d(TAG, "pause");
	}

	public void quit() {
		Log.d(TAG, "quit");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "windowFocusChanged " + hasFocus);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}

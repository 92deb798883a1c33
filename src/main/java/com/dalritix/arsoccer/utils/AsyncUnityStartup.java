package com.dalritix.arsoccer.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.fragments.FragmentSplashScreen.SplashScreenListener;

/**
 * Loads the Unity player off the UI thread, then reports to the listener on the UI thread: the
 * player is ready, or the error that stopped it.
 */
public class AsyncUnityStartup extends AsyncTask<Integer, Void, Throwable> {
	public static final int ERROR_UNITY_STARTUP = 1;

	private final SplashScreenListener m_listener;

	public AsyncUnityStartup(SplashScreenListener listener) {
		m_listener = listener;
	}

	@Override
	protected Throwable doInBackground(Integer... params) {
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
			return null;
		} catch (Throwable t) {
			Log.e("ARSoccerWC", "Unity startup failed", t);
			return t;
		}
	}

	@Override
	protected void onPostExecute(Throwable error) {
		if (m_listener == null)
			return;
		if (error == null)
			m_listener.onUnityInitialized();
		else
			m_listener.onUnityError(ERROR_UNITY_STARTUP, Utilities.getLocalizedString(R.string.error_unknown));
	}
}

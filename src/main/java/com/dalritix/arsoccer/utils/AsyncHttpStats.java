package com.dalritix.arsoccer.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.photon.PhotonClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends one action, with the player id and the app version, to the game server. The answer to
 * ACTION_OPEN says whether a new version exists, and whether it is forced: both are kept in the
 * default preferences, where the main menu reads them. Failures are only logged.
 */
public class AsyncHttpStats extends AsyncTask<String, Void, Void> {
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_GAMESTART = "gamestart";
	public static final String ACTION_GAMEEND = "gameend";

	private static final String STATS_URL = "http://arsoccer.example/stats/";

	@Override
	protected Void doInBackground(String... actions) {
		String action = actions[0];
		try {
			Context context = ApplicationManager.getContext();
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			URL url = new URL(STATS_URL + "?action=" + action + "&id=" + URLEncoder.encode(PhotonClient.getPlayerId(), "UTF-8")
					+ "&v=" + URLEncoder.encode(version, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0)
				answer.write(buffer, 0, length);
			in.close();
			if (ACTION_OPEN.equals(action)) {
				JSONObject versions = new JSONObject(answer.toString("UTF-8"));
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("new_version", versions.optBoolean("new_version"))
						.putBoolean("force_new_version", versions.optBoolean("force_new_version"))
						.commit();
			}
		} catch (Exception e) {
			Log.d("ARSoccerWC", "Stats " + action + " not sent: " + e);
		}
		return null;
	}
}

/*
 * The whole avatar file is read into memory and posted in one request, with 5-second connect and
 * read timeouts. Any exception, including a missing file or a non-200 answer, is caught, and the
 * task then returns false.
 */
package com.dalritix.arsoccer.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.photon.PhotonClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the saved avatar for this player's id. On success the avatar is marked as uploaded, in
 * the default preferences and on the player's descriptor; a failure is only logged, so the next
 * start tries again.
 */
public class AsyncAvatarUpdate extends AsyncTask<String, Void, Boolean> {
	private final String m_serverUrl;

	public AsyncAvatarUpdate(String serverUrl) {
		m_serverUrl = serverUrl;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			Context context = ApplicationManager.getContext();
			File file = new File(context.getFilesDir(), "arsoccer_avatar");
			// The buffer is sized from the file's length. A missing file gives length 0, and then
			// the FileInputStream constructor below throws.
			byte[] avatar = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			// A single read may return fewer bytes than asked for, so the loop keeps going until
			// the buffer is full.
			while (read < avatar.length)
				read += in.read(avatar, read, avatar.length - read);
			in.close();

			// The player id is URL-encoded and sent as the id query parameter, with cmd=PUT.
			URL url = new URL(m_serverUrl + "?cmd=PUT&id=" + URLEncoder.encode(PhotonClient.getPlayerId(), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "image/png");
			OutputStream out = connection.getOutputStream();
			out.write(avatar);
			out.close();
			// Only HTTP 200 counts as success. Any other code throws and leaves both flags as they
			// were.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("server answered " + connection.getResponseCode());

			// Both flags are set only after the server has accepted the upload.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("avatarUpdated", true).commit();
			ApplicationManager.playerDescriptor.avatarUpdated = true;
			return true;
		} catch (Exception e) {
			Log.d("ARSoccerWC", "Avatar not uploaded: " + e);
			return false;
		}
	}
}

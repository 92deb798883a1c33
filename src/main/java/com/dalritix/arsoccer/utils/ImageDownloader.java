/*
 * Each call to download starts its own one-shot AsyncTask, so several images can load at the same
 * time. Downloads are not cached or cancelled.
 */
package com.dalritix.arsoccer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images off the UI thread and shows them in an ImageView. A failed fetch leaves the view
 * as it was.
 */
public class ImageDownloader {

	public void download(final String url, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					InputStream in = connection.getInputStream();
					// decodeStream returns null for data it cannot decode, and that ends the same
					// way as a network failure.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				} catch (Exception e) {
					Log.d("ARSoccerWC", "Image not downloaded: " + url + " " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null result leaves whatever image the view already shows.
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}
}

package com.dalritix.arsoccer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;

import java.util.Locale;

public class Utilities {
	private static final int FADE_DURATION = 250;

	public static String getLocalizedString(int resId) {
		return ApplicationManager.getContext().getString(resId);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(int resId) {
		return ApplicationManager.getContext().getResources().getDrawable(resId);
	}

	/**
	 * Returns 0 when there is no resource with that name.
	 */
	public static int getResourceID(String name, String type, String packageName) {
		return ApplicationManager.getContext().getResources().getIdentifier(name, type, packageName);
	}

	public static Point getScreenSize() {
		DisplayMetrics metrics = ApplicationManager.getContext().getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Formats milliseconds as "mm:ss", e.g. 2,400,000 gives "40:00". Partial seconds are dropped.
	 */
	public static String formatSeconds(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Shows an alert with an OK button on the current activity. It may be called from any thread.
	 */
	public static void alert(final String title, final String message) {
		final Activity activity = ApplicationManager.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	/**
	 * Fades the view's background from what it shows now to the drawable. It may be called from
	 * any thread.
	 */
	public static void setImageDrawableWithFade(final View view, final Drawable drawable) {
		view.post(new Runnable() {
			@Override
			public void run() {
				Drawable current = view.getBackground() == null ? new ColorDrawable(0) : view.getBackground();
				TransitionDrawable fade = new TransitionDrawable(new Drawable[] { current, drawable });
				fade.setCrossFadeEnabled(true);
				view.setBackground(fade);
				fade.startTransition(FADE_DURATION);
			}
		});
	}
}

package com.dalritix.arsoccer;

import android.app.ProgressDialog;

/**
 * A progress dialog with a message over the current activity. Call both from the UI thread.
 */
public class ProgressBar {
	private static ProgressDialog s_dialog;

	public static void show(String message) {
		hide();
		s_dialog = ProgressDialog.show(ApplicationManager.getCurrentActivity(), null, message, true);
	}

	public static void hide() {
		if (s_dialog != null) {
			s_dialog.dismiss();
			s_dialog = null;
		}
	}
}

package com.dalritix.arsoccer.popups;

import android.app.Activity;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

/**
 * Full-screen popup with the game's instructions. Shown before a game, it offers "don't show
 * again", which keeps dontShowInstructions in the default preferences. Closing it tells the
 * listener, when there is one.
 */
public class InstructionsPopup implements OnClickListener {

	public interface InstructionsListener {
		void onInstructionsClosed();
	}

	PopupWindow popupWindow;
	private Activity _activity;
	private CheckBox _dontShowAgain;
	private InstructionsListener _listener;

	/**
	 * Before a game: the popup offers "don't show again".
	 */
	public void showInstructions(Activity activity, View view, InstructionsListener listener) {
		showInstructions(activity, view, listener, false);
	}

	/**
	 * With informationOnly set, "don't show again" is not offered.
	 */
	public void showInstructions(Activity activity, View view, InstructionsListener listener, boolean informationOnly) {
		_activity = activity;
		_listener = listener;

		Point size = Utilities.getScreenSize();
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.fragment_instructions_popup, null, false);

		popupWindow = new PopupWindow(popupView, size.x, size.y, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

		_dontShowAgain = (CheckBox) popupView.findViewById(R.id.dontShowAgain);
		_dontShowAgain.setVisibility(informationOnly ? View.GONE : View.VISIBLE);
		popupView.findViewById(R.id.closeBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (_dontShowAgain.getVisibility() == View.VISIBLE && _dontShowAgain.isChecked()) {
			PreferenceManager.getDefaultSharedPreferences(_activity).edit().putBoolean("dontShowInstructions", true).commit();
		}
		popupWindow.dismiss();
		if (_listener != null)
			_listener.onInstructionsClosed();
	}
}

/*
 * Each instance lives only as long as one showing: the constructor inflates the layout, shows the
 * window straight away and sets up the close button, and the popup itself handles that button's
 * click. The listener is the only thing told when the popup closes.
 */
package com.dalritix.arsoccer.popups;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

/**
 * Full-screen popup with the current game's bet. The caption, when given, replaces the default
 * one. Closing it tells the listener.
 */
public class BetPopup implements OnClickListener {

	public interface BetListener {
		void onBetDialogClosed();
	}

	PopupWindow popupWindow;
	private BetListener _listener;

	public BetPopup(Activity context, View view, BetListener listener, String caption) {
		_listener = listener;

		Point size = Utilities.getScreenSize();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.fragment_bet_popup, null, false);

		// The window is as big as the screen in pixels, so it covers everything. The last argument
		// makes it focusable, so it takes touches and the back key.
		popupWindow = new PopupWindow(popupView, size.x, size.y, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

		// For example, with gameBet 50 and caption "Win", the text reads "Win 50". With no
		// caption, the localized bet string is used.
		String text = (caption == null ? Utilities.getLocalizedString(R.string.bet) : caption) + " " + ApplicationManager.gameDescriptor.gameBet;
		((TextView) popupView.findViewById(R.id.betTextView)).setText(text);
		popupView.findViewById(R.id.closeBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		popupWindow.dismiss();
		// The listener may be null, and then closing only dismisses the window.
		if (_listener != null)
			_listener.onBetDialogClosed();
	}
}

/*
 * Same pattern as the bet popup but with no listener. Once shown, the close button is the only
 * code path that dismisses it.
 */
package com.dalritix.arsoccer.popups;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

/**
 * Full-screen popup with the credits and a close button.
 */
public class CreditsPopup implements OnClickListener {

	PopupWindow popupWindow;

	public CreditsPopup(Activity context, View view) {
		Point size = Utilities.getScreenSize();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.fragment_credits_popup, null, false);

		// The window is screen-sized and focusable, so it covers the whole display and takes the
		// input.
		popupWindow = new PopupWindow(popupView, size.x, size.y, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

		popupView.findViewById(R.id.closeBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Nothing else is notified, and the caller keeps no hold on this instance.
		popupWindow.dismiss();
	}
}

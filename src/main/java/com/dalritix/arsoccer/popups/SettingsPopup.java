/*
 * Shows a full-screen settings popup as soon as it is constructed, where the player switches music
 * and sound effects and opens help or credits. The constructor inflates the layout, shows the
 * window over the given view, then routes the popup's root view and its five buttons to the single
 * onClick handler. Music and effects state lives in ApplicationManager's static flags, and
 * updateOnOffState mirrors those flags into two overlay images after construction and after each
 * toggle. Help and credits close the popup before handing control to the listener.
 */
package com.dalritix.arsoccer.popups;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

public class SettingsPopup implements OnClickListener {
	
	PopupWindow popupWindow;
	private ImageButton btnClose,btnMusic,btnEffects,btnHelp,btnCredits;
	private ImageView musicOffMask,effectsOffMask;
	private View popupView,_view;
	private Activity _activity;
	private SettingsPopupListener _listener;
	
	/**
	 * Implemented by the host to open help or credits once this popup has closed itself.
	 */
	public interface SettingsPopupListener{
		public void onSharePattern();
		public void onShowHelp();
		public void onShowCredits();
	}

	public SettingsPopup(Activity context,View view,SettingsPopupListener listener) {
		
		_activity = context;
		_view = view;
		_listener = listener;
		
		Point size = Utilities.getScreenSize();		

		LayoutInflater layoutInflater = (LayoutInflater) _activity.getSystemService(_activity.LAYOUT_INFLATER_SERVICE);
		int layout = R.layout.fragment_settings_popup;
		popupView = layoutInflater.inflate(layout, null, false);
		
		// Width and height come from the screen size, so the window covers the whole screen;
		// focusable=true lets it take touch and key input ahead of the activity.
		popupWindow = new PopupWindow(
			popupView, 
			size.x,   
			size.y, 
			true
		);
		
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		
		popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);

		
		// A click that lands on the root view itself, not on one of its buttons, counts as a
		// request to close (see onClick).
		popupView.setOnClickListener(this);
		 
		btnClose = (ImageButton) popupView.findViewById(R.id.btnSettingsClose);
		btnMusic = (ImageButton) popupView.findViewById(R.id.btnSettingsMusic);
		btnEffects = (ImageButton) popupView.findViewById(R.id.btnSettingsEffects);
		btnHelp = (ImageButton) popupView.findViewById(R.id.btnSettingsHelp);
		btnCredits = (ImageButton) popupView.findViewById(R.id.btnSettingsCredits);
		musicOffMask = (ImageView) popupView.findViewById(R.id.musicOffMask);
		effectsOffMask = (ImageView) popupView.findViewById(R.id.effectsOffMask);
		
		btnClose.setOnClickListener(this);
		btnMusic.setOnClickListener(this);
		btnEffects.setOnClickListener(this);
		btnCredits.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		
		// Sets the masks once so the popup opens showing the current music and effects state.
		updateOnOffState();
		
	}

	/**
	 * Each mask is an "off" overlay: it is shown when its flag is false and hidden with INVISIBLE,
	 * which keeps its layout space, when the flag is true.
	 */
	private void updateOnOffState() {
		musicOffMask.setVisibility(ApplicationManager.playMusic ? View.INVISIBLE : View.VISIBLE);
		effectsOffMask.setVisibility(ApplicationManager.playEffects ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored references; a click from any other view
		// falls through every branch and does nothing.
		if ((v == popupView) || (v == btnClose)) {
			popupWindow.dismiss(); 
		} else if(v == btnCredits){
			popupWindow.dismiss(); 
			_listener.onShowCredits();
		} else if(v == btnMusic){
			// The mask is recomputed from ApplicationManager.playMusic after the call, so the
			// image follows whatever value the flag ends up with.
			ApplicationManager.toogleMusic();
			updateOnOffState();
		} else if(v == btnEffects){
			ApplicationManager.toggleEffects();
			updateOnOffState();
		} else if(v == btnHelp){
			popupWindow.dismiss(); 
			_listener.onShowHelp();
		}

		
	}

}

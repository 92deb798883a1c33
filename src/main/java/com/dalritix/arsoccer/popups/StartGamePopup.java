/*
 * Shows a full-screen countdown before a match, displaying the goals needed to win and counting
 * down from 5 once per second with beeps, then "go" with a whistle. A java.util.Timer drives
 * updateTimer off the UI thread, so every view change and the final dismissal are posted through
 * runOnUiThread. Dismissing the popup, whether by the countdown or otherwise, is what triggers the
 * game start through the listener.
 */
package com.dalritix.arsoccer.popups;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class StartGamePopup  {
	
	PopupWindow popupWindow;
	private TextView counterTextView,goalsToWinTextView;
	private Activity _activity;
	private View _view;
	private StartGamePopupListener _listener;
	/**
	 * Remaining count; changed only inside updateTimer on the countdown timer's thread.
	 */
	private int _actualCounter;
	Timer counterTimer;
	private final int COUNTER_START = 5;
	
	public interface StartGamePopupListener{
		public void onStartGame();
	}
	
	public StartGamePopup(Activity context,View view,StartGamePopupListener listener) {
		
		_activity = context;
		_view = view;
		

		Point size = Utilities.getScreenSize();		

		LayoutInflater layoutInflater = (LayoutInflater) _activity.getSystemService(_activity.LAYOUT_INFLATER_SERVICE);
				
		int layout = R.layout.fragment_startgame_counter_popup;
		final View popupView = layoutInflater.inflate(layout, null, false);
		
		popupWindow = new PopupWindow(
			popupView, 
			size.x,   
			size.y, 
			true
		);
		
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		
		popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);

		
	
		 
		counterTextView = (TextView) popupView.findViewById(R.id.counterTextView);
		goalsToWinTextView = (TextView) popupView.findViewById(R.id.goalsTextView);
		// The first number shows at once, together with the beep played at the end of the
		// constructor; the timer supplies every later value.
		counterTextView.setText(String.valueOf(COUNTER_START));
		
		goalsToWinTextView.setText(String.valueOf(ApplicationManager.gameDescriptor.getMaxGoalsForGame()));
		_listener = listener;
		_actualCounter = COUNTER_START;
		
		// Any dismissal, not only the end of the countdown, stops the countdown and starts the game.
		// onStartGame runs 500 ms later on a Timer thread, not on the UI thread.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				counterTimer.cancel();
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if (_listener != null){
							_listener.onStartGame();
						}
						t.cancel();
						
						
						
					}
				}, 500);
				
			}
		});
		
		// First tick after 1 s, then one every 1 s.
		counterTimer = new Timer();
		counterTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				
				updateTimer();
				
				
				
			}
		},1000,1000);
		
		ApplicationManager.playEffect(R.raw.beep);
		
	}

	/**
	 * Trace from 5: the ticks at 1 to 4 s show 4, 3, 2, 1 with a beep; at 5 s the count is 0, so
	 * the localized "go" appears and the whistle plays; at 6 s it is -1, so the timer is cancelled
	 * and the popup dismissed without changing the text.
	 */
	private void updateTimer() {
		
		_actualCounter--;
		
		String counterVal;
		if (_actualCounter>0){
			counterVal = String.valueOf(_actualCounter);
			ApplicationManager.playEffect(R.raw.beep);
		} else{
			
			counterVal = Utilities.getLocalizedString(R.string.go);
			
			if (_actualCounter<0){
				// Cancelling here stops further ticks; the dismiss listener cancels the same timer
				// again, and a repeated cancel has no effect.
				counterTimer.cancel();
				_activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						popupWindow.dismiss();
						
						
					}
				});
				return;
			}
			ApplicationManager.playEffect(R.raw.whistle);
		} 
		
		// Copied to a final local so the anonymous Runnable can capture it.
		final String cval = counterVal;
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				counterTextView.setText(cval);
				
				
			}
		});
		
	}

}

/*
 * Shows a store popup at 90% of the screen with four coin options: the first is labelled free and
 * the other three coming soon. The free option is limited to once every 60 minutes by a timestamp
 * in default SharedPreferences. isFreeStatus computes the remaining wait, a once-per-second timer
 * shows it as a countdown on the first button, and onClick refuses the free grant until the wait
 * reaches zero. Choosing an option notifies the listener at once and shows a progress indicator;
 * two seconds later the points are reported and the popup closes on the UI thread, and closing it
 * stops the countdown timer.
 */
package com.dalritix.arsoccer.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.ProgressBar;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class StorePopup implements OnClickListener {
	
	PopupWindow popupWindow;
	private Button closeBtn,btnOption_1,btnOption_2,btnOption_3,btnOption_4;
	private TextView captionView;
	private Activity _activity;
	private View _view;
	private StoreListener _listener;
	/**
	 * Refresh timer for the free button's countdown; cancelled when the free option becomes
	 * available or the popup is dismissed.
	 */
	private Timer t;
    private static final int NEXT_FREE_INTERVAL = 60; // minutes
	
	
	/**
	 * Selection codes; each option's value is also the number of points passed to onPointsAdded,
	 * so option 3 reports 5000. BUY_NONE marks a click that picks no option.
	 */
	public static int BUY_NONE = -1;
	public static int BUY_OPTION_1 = 500;
	public static int BUY_OPTION_2 = 2000;
	public static int BUY_OPTION_3 = 5000;
	public static int BUY_OPTION_4 = 10000;
	
	private int pointsRequested;
	
	public interface StoreListener{
		public void onOptionSelected(int option);
		public void onPointsAdded(int points);
	}
	
	public StorePopup(Activity context,View view,StoreListener listener) {
		this(context,view,listener, Utilities.getLocalizedString(R.string.get_more_coins));
	}
		
	public StorePopup(Activity context,View view,StoreListener listener,String caption) {
		
		_activity = context;
		_view = view;
		_listener = listener;
		
		Display display = _activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Display.class.getMethods();
		// If Display has no getSize method, getMethod throws and the catch falls back to getWidth
		// and getHeight.
		try {
		    display.getClass().getMethod("getSize", Point.class);
		  	display.getSize(size);
			
		} catch (Exception e) {
			size.x = display.getWidth();
		    size.y = display.getHeight();
		}
	   

		// Integer 90% of each dimension, e.g. a 1080 x 1920 screen gives a 972 x 1728 popup.
		int width = (size.x * 9) / 10;
        int height = (size.y * 9) / 10;
		LayoutInflater layoutInflater = (LayoutInflater) _activity.getSystemService(_activity.LAYOUT_INFLATER_SERVICE);
		int layout = R.layout.fragment_buy_coins_purchase;

		View popupView = layoutInflater.inflate(layout, null, false);
		
		popupWindow = new PopupWindow(
			popupView, 
			width,
			height, 
			true
		);
		
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);

				
		btnOption_1 = (Button) popupView.findViewById(R.id.buyCoins1);

		btnOption_2 = (Button) popupView.findViewById(R.id.buyCoins2);
		btnOption_3 = (Button) popupView.findViewById(R.id.buyCoins3);
		btnOption_4 = (Button) popupView.findViewById(R.id.buyCoins4);

		btnOption_1.setOnClickListener(this);
		btnOption_2.setOnClickListener(this);
		btnOption_3.setOnClickListener(this);
		btnOption_4.setOnClickListener(this);

		NumberFormat.getCurrencyInstance();
		
		
		// Provisional label; the refresh timer's first run, scheduled with no delay, rewrites it
		// from isFreeStatus.
		btnOption_1.setText(R.string.free);

		btnOption_2.setText(R.string.coming_soon);
		btnOption_3.setText(R.string.coming_soon);
		btnOption_4.setText(R.string.coming_soon);
		
		
		 
		t = new Timer(); 		
		// Refreshes the free button every second, starting at once. validateFreeBtn cancels this
		// timer once the free option is available, and closing the store does.
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				validateFreeBtn();
			}
		}, 0,1000);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				t.cancel();
			}
		});
		
		closeBtn =  (Button) popupView.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(this);
		captionView =  (TextView) popupView.findViewById(R.id.coinsSellCaption);
		setCaption(caption);

		pointsRequested = 0;
		
	}
	
	public void setCaption(int resourceId){
		setCaption(Utilities.getLocalizedString(resourceId));
	}

	public void setCaption(String caption){
		captionView.setText(caption);
	}
	
	
	/**
	 * Runs on the timer thread and posts its work to the UI thread, since it changes a button's
	 * text. While some wait remains, the button shows "get in" plus the formatted wait; at zero
	 * the refresh timer is cancelled and the button reads free again.
	 */
	private void validateFreeBtn(){
		
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (isFreeStatus()>0){
					btnOption_1.setText(Utilities.getLocalizedString(R.string.get_in) + " " + Utilities.formatSeconds(isFreeStatus()));
				} else{
					t.cancel();
					btnOption_1.setText(R.string.free);
				}
				
				
			}
		});
		
	}
	
	/**
	 * Returns the milliseconds still to wait before the next free grant, never negative. The
	 * interval is 60 × 60,000 = 3,600,000 ms; if the last grant was 20 minutes ago, 3,600,000 −
	 * 1,200,000 = 2,400,000 is returned. With no stored date the default 0 makes the elapsed time
	 * the whole epoch time, so the result clamps to 0 and the free option is available.
	 */
	private long isFreeStatus(){
		long interval = NEXT_FREE_INTERVAL * DateUtils.MINUTE_IN_MILLIS;
		// we obtain now time
		Date d = new Date();
		long now = d.getTime();
		// we read the last date of taking free coins
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_activity);
		long lastDate = sharedPref.getLong("lastFreeDate", 0);
		interval -= (now - lastDate);
		if (interval < 0) interval = 0;
		return interval;
	}

	/**
	 * Writes the current time under the same "lastFreeDate" key that isFreeStatus reads; commit
	 * applies the change before returning, so a following isFreeStatus call already sees it.
	 */
	private void setLastFreeDateNow(){
		
		Date d = new Date();
		// we store now as the last date of taking free coins
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_activity);
		Editor ed = sharedPref.edit();
		ed.putLong("lastFreeDate", d.getTime());
		ed.commit();
	}

	
	
	@Override
	public void onClick(View v) {
		
		int btnSelection = BUY_NONE;
		if (v == btnOption_1){

			// The wait is recomputed at click time; while it is above zero the player gets an
			// alert with the remaining time and no option is selected.
			long freeStatus = isFreeStatus(); 
				if (freeStatus != 0){
					Utilities.alert(Utilities.getLocalizedString(R.string.no_free_caption), Utilities.getLocalizedString(R.string.no_free) + " " + Utilities.formatSeconds(freeStatus));
					return;
				}
				// The timestamp is stored at the moment of selection, so the 60-minute wait starts
				// before the points are reported.
				setLastFreeDateNow();
				btnSelection = BUY_OPTION_1;
		} else if(v == btnOption_2){
			btnSelection = BUY_OPTION_2;
		} else if(v == btnOption_3){
			btnSelection = BUY_OPTION_3;
		}else if(v == btnOption_4){
			btnSelection = BUY_OPTION_4;
		}
		
		// Any click other than an option, such as the close button, leaves BUY_NONE and only
		// closes the popup.
		if (btnSelection != BUY_NONE ){
			_listener.onOptionSelected(btnSelection);
			pointsRequested = btnSelection;
			ProgressBar.show(Utilities.getLocalizedString(R.string.please_wait));
			
			
			// A local Timer, separate from the refresh timer field t; after 2000 ms it reports the
			// points on its own thread, calls done, then cancels itself.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (_listener != null){
						_listener.onPointsAdded(pointsRequested);
					}

					done();
					t.cancel();
				}
				
			}, 2000);
			
		} else{
			popupWindow.dismiss();
		}

	}
	
	/**
	 * Hides the progress indicator and dismisses on the UI thread of ApplicationManager's current
	 * activity; the dismissal also fires the listener set in the constructor, which stops the
	 * refresh timer.
	 */
	private void done(){
		
		ApplicationManager.getCurrentActivity()
		.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ProgressBar.hide();
				popupWindow.dismiss();

				
				
			}
		});
	}

}

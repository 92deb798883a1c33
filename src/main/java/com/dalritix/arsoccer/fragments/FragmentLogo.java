/*
 * Shows a splash logo that fades in over 500 ms, stays for 3 s and fades out over 500 ms. After
 * that it tells the host activity through LogoListener. The fragment listens to both animations
 * itself, and onAnimationEnd tells them apart by identity to pick the next step.
 */
package com.dalritix.arsoccer.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dalritix.arsoccer.R;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentLogo extends Fragment implements Animation.AnimationListener {
    public interface LogoListener {
        void onLogoDisplayed();
    }

	private LogoListener _listener;
    private ImageView logo;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.fragment_logo, null);
		
		logo = (ImageView)view.findViewById(R.id.betImageView);

		fadeIn = new AlphaAnimation( 0f, 1f);		
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);		

		fadeOut = new AlphaAnimation( 1f, 0f);		
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(500);				
		
		
		// Both animations report to this fragment, so onAnimationEnd must compare against these
		// fields to know which one ended.
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);
		logo.startAnimation(fadeIn);
				
		return view;
	}
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        if (activity instanceof LogoListener)
        	_listener = (LogoListener) activity;
    }

	@Override
	@SuppressLint("NewApi")
	public void onAnimationEnd(Animation a) {
		if (a == fadeIn) {
		    // The one-shot Timer cancels itself after firing so that its thread does not linger.
		    // hideLogo then switches to the UI thread.
		    Timer t = new Timer();
		    t.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            hideLogo();
		            t.cancel();
		        }
		    }, 3000l) ;
		} else if (a == fadeOut) {
            // After fade-out the alpha is set to 0 so the logo stays hidden. If the reflective
            // lookup of setImageAlpha throws, setAlpha(0) on the view is used instead.
            try {

                logo.getClass().getMethod( "setImageAlpha", float.class );
                logo.setImageAlpha(0);
            } catch (Exception e) {
                logo.setAlpha(0);
            }
		    // The listener is called only after the fade-out has ended.
		    if (_listener != null) _listener.onLogoDisplayed();
		}		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
    
    /**
     * Runs 3 s after fade-in. getActivity() is null if the fragment was detached by then, and there
     * is no logo left to hide.
     */
    private void hideLogo() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {	            	
            	// Clears the finished fade-in before starting the fade-out on the same view.
            	logo.clearAnimation();
            	logo.startAnimation(fadeOut);
            }
        });     	
    }
}

package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.AsyncUnityStartup;
import com.dalritix.arsoccer.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen shown while Unity starts. It animates a dots label and reports the outcome to the
 * listener.
 */
public class FragmentSplashScreen extends Fragment 
{
    private SplashScreenListener m_listener;
    private Timer _progressTimer;
    private TextView tv;
    private int _pointsCounter;
    private Timer killTimer = new Timer();

    private final String m_strPoint = Utilities.getLocalizedString(R.string.point);
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v =  inflater.inflate(R.layout.fragment_splash_screen, null);
        // Get progress TextView
        tv = (TextView)v.findViewById(R.id.progressTextView);
        tv.setText("");
        // Start unity after a short delay
        // Unity startup begins 500 ms after the view is created, on killTimer, which detaching cancels.
        killTimer.schedule(new TimerTask() 
        {
			@Override
			public void run() 
			{
				initializeUnity();
			}
        }, 500);

        // If no feedback is received from Unity, let's assume it is all right
        killTimer.schedule(new TimerTask()
        {
			@Override
			public void run() 
			{
				onUnityInitialized();		
			}
        }, 3000);
    
        return v;
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        if (activity instanceof SplashScreenListener) 
        {
            m_listener = (SplashScreenListener) activity;
        }
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();
        // Both timers are cancelled so no tick runs against a detached fragment. The progress timer
        // is still null when the fragment is detached before Unity startup began.
        if (_progressTimer != null) _progressTimer.cancel();
        killTimer.cancel();
    }
    
    /**
     * Initializes Unity on a separate thread.
     */
    public void initializeUnity()
    {
        startProgressTimer();
        // The startup task receives the listener itself.
        AsyncUnityStartup startup = new AsyncUnityStartup(m_listener);
        startup.execute(new Integer [] {null, null, null});
    }
    
    /**
     * Starts the timer on UI, displaying how long it takes to load unity scene
     */
    private void startProgressTimer()
    {
        // Update the label
        _pointsCounter = 0;
        
        // Start the timer
        _progressTimer = new Timer();
        // Ticks every 500 ms, starting 500 ms after startup begins.
        _progressTimer.scheduleAtFixedRate(new TimerTask() 
        {
            @Override
            public void run() 
            {
                updateTimer();
            }
        }, 500, 500);
    }
    
    /**
     * Updates the timer which displays the Unity is loading
     */
    private void updateTimer()
    {
        // Timer callbacks run off the UI thread, so the label is changed on the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                // Get the next counter
                _pointsCounter = (_pointsCounter + 1) % 5;
                String points = "";
                
                for(int i = 0 ; i < _pointsCounter + 1 ; i++)
                {
                    points += m_strPoint ;
                }
                
                // Update the label
                tv.setText(points);
            }
        });
    }
    
    /**
     * Unity has been initialized :-)
     */
    private void onUnityInitialized()
    {
        // Stop the timer
        _progressTimer.cancel();
        // Cancelling both timers here stops the progress ticks and keeps the fallback from running
        // later.
        killTimer.cancel();
        // Notify listener
        if(m_listener != null)
        {
            m_listener.onUnityInitialized();
        }
    }
    
    /**
     * An error in initializing Unity
     */
    @SuppressWarnings("unused")
    private void onUnityError(int error, String localizedErrorMessage)
    {
        // Stop the timer
        _progressTimer.cancel();
        // Stopping killTimer keeps the fallback from reporting success after the error.
        killTimer.cancel();
        // Notify listener
        if(m_listener != null)
        {
            m_listener.onUnityError(error, localizedErrorMessage);
        }
    }

    public interface SplashScreenListener 
    {
        void onUnityInitialized();
        void onUnityError(int error, String localizedErrorMessage);
    }
}

/*
 * Shows the match-start screen: home and visitor player lists, each team's uniform image and the
 * field picture, with a wait spinner running. TIME_TO_START_GAME ms after the view is built, a
 * StartGamePopup opens; this fragment is its listener and forwards onStartGame to the hosting
 * activity. As the BetPopup listener, onBetDialogClosed schedules a countdown thread that writes 5
 * down to 1 and then the go string into the counter label, one step a second, before calling
 * onStartGame. The timer field t is shared between onBetDialogClosed and that thread, which
 * cancels it.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.popups.BetPopup;
import com.dalritix.arsoccer.popups.StartGamePopup;
import com.dalritix.arsoccer.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentStartGame extends Fragment implements BetPopup.BetListener, StartGamePopup.StartGamePopupListener {


    private ImageView waitSpinImageView;
    private TextView  _tv;
    private Timer t;
    /**
     * Countdown state, set to 5 by onBetDialogClosed and decremented by the countdown thread.
     */
    private int counter;
    private Animation scaleAnimation;

    private StartGameListener  	m_listener;
    /**
     * Saved in onAttach, which runs before onCreateView, so the uniform lookups there can read the
     * package name.
     */
    private Activity     	 	_activity;

    private View 			 	_view;
    private TextView         	_goalsToWin;

    /**
     * Delay in ms from building the view to showing the start popup.
     */
    private int TIME_TO_START_GAME = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        final View rootView = inflater.inflate(R.layout.fragment_game_start, null);
        scaleAnimation      = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_2_to_1);
        
        ListView homeListView       = (ListView)rootView.findViewById (R.id.listView1);
        homeListView.setDivider(null);
        // Both lists use the same adapter class and are told apart by listType.
        PlayerRowAdapter homeRowAdapter  = new PlayerRowAdapter(getActivity());
        homeRowAdapter.listType          = PlayerRowAdapter.LIST_HOME;
        
        homeListView.setAdapter(homeRowAdapter);
        
        ListView visitorListView = (ListView)rootView.findViewById (R.id.listView2);
        visitorListView.setDivider(null);
        
        PlayerRowAdapter visitorRowAdapter = new PlayerRowAdapter(getActivity());
        visitorRowAdapter.listType       = PlayerRowAdapter.LIST_VISITOR;
        
        visitorListView.setAdapter(visitorRowAdapter);

        // Start animation for waiting display
        waitSpinImageView  = (ImageView) rootView.findViewById(R.id.waitImageView);
        waitSpinImageView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),R.anim.rotate_indefinitely_ccw_fast));
        // The countdown after the bet popup shows its steps here.
        _tv = (TextView) rootView.findViewById(R.id.counterTextView);
        
        // Display the screen, then show the start dialog after TIME_TO_START_GAME ms
        Timer t = new Timer();
        // This t is the local timer, not the field. Cancelling it after its single run ends the
        // timer's background thread.
        t.schedule(new TimerTask() 
        {
			@Override
			public void run() 
			{
				showStartDialog(rootView);
				t.cancel();
			}
        }, TIME_TO_START_GAME);
        
        ImageView teamA = (ImageView) rootView.findViewById(R.id.homeImageView);
        ImageView teamB = (ImageView) rootView.findViewById(R.id.visitorsImageView);
               
        // Each team's uniform name is lower-cased and looked up as a drawable of that name in the
        // app package.
        teamA.setImageDrawable(Utilities.getDrawable(Utilities.getResourceID(ApplicationManager.gameDescriptor.getTeamDescriptorForTeam(GameDescriptor.HOME).teamUniform.toLowerCase(),"drawable",_activity.getPackageName())));
        teamB.setImageDrawable(Utilities.getDrawable(Utilities.getResourceID(ApplicationManager.gameDescriptor.getTeamDescriptorForTeam(GameDescriptor.VISITOR).teamUniform.toLowerCase(),"drawable",_activity.getPackageName())));
        
        
        // Set the field!
        ImageView fieldImage = (ImageView) rootView.findViewById(R.id.fieldImage);
        fieldImage.setImageDrawable(Utilities.getDrawable(getFieldResourceId(ApplicationManager.gameDescriptor.fieldType)));
         
        return rootView;
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        _activity = activity;
        if (activity instanceof StartGameListener) 
        {
            m_listener = (StartGameListener) activity;
        }
    }
    
    @Override
    public void onStartGame() 
    {
        // The start game popup was handled, pass it on to the listener
        m_listener.onStartGame();
    }

    /**
     * Displays start round image
     */
    private void showStartDialog(View view)
    {
    	final Activity activity = getActivity();
    	// A null view falls back to the fragment's own root view.
    	final View v = (view == null?getView():view);
    	// A screen that was left before the delay ended shows no popup.
    	if (activity == null) return;
    	// The popup is built on the UI thread because this method runs on the timer's thread.
    	activity.runOnUiThread(new Runnable() 
    	{
            @Override
            public void run() 
            {
            	new StartGamePopup(activity, v, FragmentStartGame.this);
            }
        });
    }
    
    /**
     * Maps the descriptor's field type to its background drawable. FIELD_SAND uses field_beach,
     * and a type matching none of the four constants yields 0.
     */
    private int getFieldResourceId(String fieldType)
    {
        int resourceID = 0;
        
        if(fieldType.equals(GameDescriptor.FIELD_GRASS))
        { 
        	resourceID = R.drawable.field_grass; 
        }
        else if(fieldType.equals(GameDescriptor.FIELD_ICE))
        {
        	resourceID = R.drawable.field_ice; 
        }
        else if(fieldType.equals(GameDescriptor.FIELD_PINBALL))
        {
        	resourceID = R.drawable.field_pinball; 
        }
        else if(fieldType.equals(GameDescriptor.FIELD_SAND))
        { 
        	resourceID = R.drawable.field_beach; 
        }
        
        return resourceID;
    }
    
    private void showBetDialog(View view)
    {
    	final Activity activity = getActivity();
    	final View v = (view == null?getView():view);
    	// The bet popup is created on the UI thread with this fragment passed as its listener,
    	// which is how onBetDialogClosed is reached.
    	activity.runOnUiThread(new Runnable() 
    	{
            @Override
            public void run() 
            {
            	new BetPopup(activity, v, FragmentStartGame.this, null);
            }
        });
    }
    
    /**
     * Updates counter
     */
    private void updateCounter(final String value)
    {
        // Called from the countdown thread, so the text is set on the UI thread. A screen that was
        // left has no counter to update.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                _tv.setText(value);
            }
        });
    }
    
    private void RunAnimation()
    {
        // Each pass decrements counter, shows counter+1 and sleeps one second. Starting from 5,
        // the passes show 5, 4, 3, 2 and 1. The next pass takes counter to -1, shows the go
        // string, cancels the field timer t, and ends the loop after its sleep.
        Thread countdownThread = new Thread(){ public void run(){
            boolean running = true;
            while(running){
                counter--;
                Log.d("ARSoccerWC","SETTING TIME IN "+(counter+1));
                
                String value = String.valueOf(counter+1);
                if(counter < 0)
                {
                    running = false;
                    t.cancel();
                    value = Utilities.getLocalizedString(R.string.go);
                }
               
                updateCounter(value);
               
                try{
                    // An interrupted sleep ends the loop. Unless that happens on the final pass,
                    // counter is still above -1 and the listener is not told to start.
                    Thread.sleep(1000);
                }catch(Exception e){running = false;}
            }
            // When count down finishes, call back to game activity to tell it to start!!
            if(m_listener != null && counter == -1)
            {
                m_listener.onStartGame();    
            }
        }};
        countdownThread.start();
    }
    
    public interface StartGameListener {
        void onStartGame();
    }

    @Override
    public void onBetDialogClosed() 
    {
        // Initialize counter, etc..
        counter = 5;
        
        // The field t is assigned here before RunAnimation's thread can reach t.cancel(); that
        // thread starts 500 ms later.
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                RunAnimation();
            }}, 500);
     
    }
}

/*
 * Shows the lobby while a network game fills up, with one icon per player slot switched between
 * off and on images, and a spinning wait marker on the next empty slot. onCreateView hides every
 * slot above the current game's player limit and makes the remaining wait markers invisible. It
 * then draws the empty state through updateActivePlayers(0, rootView), which is public so it can
 * be called again with a new count. The only input handled is the cancel button, reported through
 * SetupGameListener.onCancel.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

public class FragmentSetupGame extends Fragment implements View.OnClickListener
{
    private static final int MAX_PLAYERS = 8;
    /**
     * Lower bound for the slot icons that updateActivePlayers repaints. It is set to 0 in onAttach
     * and not changed in this class.
     */
    private int _activePlayers;
    
    private SetupGameListener m_listener;
    /**
     * Saved in onAttach, which the fragment lifecycle runs before onCreateView, so the
     * package-name lookups there have an activity.
     */
    private Activity _activity;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_setup_game, null);
        final Button cancelBtn  =(Button)rootView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);
        // Clear all those who cannot play
        
        int maxAllowedPlayersForGame = ApplicationManager.gameDescriptor.getMaxPlayersForGame();

        // Hide the slots from 'maxAllowedPlayersForGame+1' up to MAX_PLAYERS
        for(int iPlayer = maxAllowedPlayersForGame + 1 ; iPlayer <= MAX_PLAYERS ; iPlayer++)
        {
        	// Player x will not play
            int viewID = Utilities.getResourceID("player" + iPlayer,"id", _activity.getPackageName());
            
            // Slot and wait views are looked up by name. With a 4-player limit this loop hides
            // player5..player8 and wait5..wait8. A name that resolves to no view is skipped.
            View view = rootView.findViewById(viewID);
            if(view != null)
            {
                 view.setVisibility(View.GONE);
            }

            // Wait x will not be seen
            viewID = Utilities.getResourceID("wait" + iPlayer,"id", _activity.getPackageName());
            view = rootView.findViewById(viewID);
            if(view != null)
            {
                 view.setVisibility(View.GONE);
            }
        }
        
        // The remaining wait markers become INVISIBLE rather than GONE, so they keep their layout
        // space. GONE stays reserved for slots outside the game, and updateActivePlayers relies on
        // that difference when it places the spinner.
        for(int iPlayer = 1 ; iPlayer <= MAX_PLAYERS ; iPlayer++)
        {
            int viewID = Utilities.getResourceID("wait" + iPlayer,"id", _activity.getPackageName());
            View view = rootView.findViewById(viewID);
            if(view != null)
            {
                if(view.getVisibility() != View.GONE)
                    view.setVisibility(View.INVISIBLE);
            }
        }
        
        // rootView is passed because getView() returns null until onCreateView has returned.
        updateActivePlayers(0, rootView);
        
        
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        _activity           = activity;
        if (activity instanceof SetupGameListener) 
        {
            m_listener = (SetupGameListener) activity;
        }
        
        _activePlayers      = 0;
    }
    
    @Override
    public void onClick(View v) 
    {
        if(m_listener != null)
        {
            // The cancel button is the only clickable view
            m_listener.onCancel();
        }
    }
    
    public void updateActivePlayers(int activePlayers, View targetView)
    {
        // Both images are resolved on each call, and the loop below reuses them for every slot.
        final Drawable imageOff =  Utilities.getDrawable(Utilities.getResourceID("net_player_off","drawable",_activity.getPackageName()));
        final Drawable imageOn  =  Utilities.getDrawable(Utilities.getResourceID("net_player_on","drawable",_activity.getPackageName()));

        // Incase that we were called from a thread, the target view may not be set
        if(targetView == null)
        {
        	targetView = getView();
        }

        // Slots below activePlayers get the on image and the rest get the off image. For example,
        // activePlayers 3 turns player1..player3 on and player4..player8 off. Hidden slots are
        // repainted too but stay GONE.
        for(int i = _activePlayers ; i < MAX_PLAYERS ; i++)
        {
            int viewID      = 0;
            ImageView view  = null;
            
            viewID = Utilities.getResourceID("player" + (i+1),"id", _activity.getPackageName());
            
            if(viewID > 0)
            {
                view = (ImageView)targetView.findViewById(viewID);
            }
            
            if(view != null)
            {
                if(i < activePlayers)
                    view.setImageDrawable(imageOn);
                else
                    view.setImageDrawable(imageOff);
            }
        }
        
        //clear previous
        
        for(int i = 0 ; i < activePlayers ; i++)
        {
            // Each filled slot's wait marker stops spinning and is hidden. With 3 players,
            // wait1..wait3 are cleared.
            int viewID      =  Utilities.getResourceID("wait" + (i+1),"id", _activity.getPackageName());
            ImageView image =  (ImageView)targetView.findViewById(viewID);
            
            if(image != null)
            {
            	image.clearAnimation();
            	image.setVisibility(View.INVISIBLE);
            }
        }
        
        // Show the wait spinner on the next slot
        int viewID = Utilities.getResourceID("wait" + (activePlayers +1),"id", _activity.getPackageName());
        
        // With 3 active players the spinner goes to wait4. When the game is full, for example 4 of
        // 4, wait5 is GONE and gets no spinner.
        if(viewID != 0)
        {
            ImageView image = (ImageView)targetView.findViewById(viewID);
            // Only slots that are not hidden for this game get the spinner
            if(image != null && image.getVisibility() != View.GONE)
            {
                image.setVisibility(View.VISIBLE);
                Animation rotation = AnimationUtils.loadAnimation(ApplicationManager.getContext(),R.anim.rotate_indefinitely_ccw_fast);
                image.startAnimation(rotation);
            }
        }
    }
    
    public interface SetupGameListener 
    {
        void onCancel();
    }
}

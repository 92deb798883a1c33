/*
 * Offers three paid game types (2, 4 or 8 random players) plus instructions and cancel, and
 * reports the choice to the hosting activity through SelectGameListener. A game button records the
 * type and its cost, then checks the player's points against that cost. It then either shows the
 * instructions popup first or starts at once, depending on the stored dontShowInstructions
 * preference. When that popup closes, onInstructionsClosed starts the game with the selection
 * recorded earlier.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.popups.InstructionsPopup;

import java.text.NumberFormat;

public class FragmentSelectGame extends Fragment implements View.OnClickListener, InstructionsPopup.InstructionsListener
{
    /**
     * Root view, kept so the instructions popups can be anchored to it.
     */
    private View _view;
    /**
     * Game type chosen by the last game button. startGame reads it, including when it runs later
     * from onInstructionsClosed.
     */
    private int _gameSelection;
    private Button btnRandom2;
    private Button btnRandom4;
    private Button btnRandom8;
    private Button btnInstructions;
    private Button btnCancel;
    
    private SelectGameListener     m_listener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_select_game_type, null);
        
        // Each game button has its cost shown beside it below. The same numbers (200, 800, 2000)
        // are repeated in onClick, where they drive the points check, so the two must change
        // together.
        btnRandom2 = (Button)rootView.findViewById(R.id.btnRandom2);
        btnRandom4 = (Button)rootView.findViewById(R.id.btnRandom4);
        btnRandom8 = (Button)rootView.findViewById(R.id.btnRandom8);

        // Display points
        NumberFormat formatNumber = NumberFormat.getInstance();

        ((TextView) rootView.findViewById(R.id.totalCoins1)).setText(formatNumber.format(200));
        ((TextView) rootView.findViewById(R.id.totalCoins2)).setText(formatNumber.format(800));
        ((TextView) rootView.findViewById(R.id.totalCoins3)).setText(formatNumber.format(2000));

        btnInstructions = (Button)rootView.findViewById(R.id.instructionsButton);
        btnCancel = (Button)rootView.findViewById(R.id.cancelBtn);
        btnRandom2.setOnClickListener(this);
        btnRandom4.setOnClickListener(this);
        btnRandom8.setOnClickListener(this);
        
        btnInstructions.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        _view = rootView;
        
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        if (activity instanceof SelectGameListener) 
        {
            m_listener = (SelectGameListener) activity;
        }
    }
    
    @Override
    public void onClick(View v) 
    {
        // Stays 0 for the instructions and cancel branches, which return before the points check.
        int iBet = 0;
        
        if(v == btnRandom2) 
        {
            _gameSelection  = GameDescriptor.TYPE_2_RANDOM_PLAYERS;
            iBet            = 200;
        }
        else if(v == btnRandom4)
        {
            _gameSelection  = GameDescriptor.TYPE_4_RANDOM_PLAYERS;
            iBet            = 800;
        }
        else if(v == btnRandom8)
        {
            _gameSelection  = GameDescriptor.TYPE_8_RANDOM_PLAYERS;
            iBet            = 2000;
        }
        else if(v == btnInstructions)
        {
            InstructionsPopup instructions = new InstructionsPopup();
            // Opened with no listener, so closing this popup starts no game, unlike the one from
            // showInstructions below.
            instructions.showInstructions(getActivity(), _view, null, true);
            return;
        }
        else if(v == btnCancel)
        {
            // Return
            if(m_listener != null)
                m_listener.onSelectGameCancel();
                
            return;
        }
        
        // Only a game button reaches this check. A player with 500 points can pick the 2-player
        // game (200), but picking 4 players (800) sends onNotEnoughCoins instead.
        if(ApplicationManager.playerDescriptor.points < iBet)
        {
            // Store coins
            if(m_listener != null)
                m_listener.onNotEnoughCoins();
            return;
        }

        // Do we have player's preference for not showing instructions?
        try
        {
            // Any exception while reading preferences falls back to starting the game directly, so
            // the selection still reaches startGame.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean dontShowInstructions = prefs.getBoolean("dontShowInstructions", false);

            // Should we display instructions?
            if(dontShowInstructions == false)
            {
                showInstructions();
            }
            else
            {
                startGame();
            }
        }
        catch(Exception ex)
        {
            startGame();
        }
    }

    /**
     * Starts the game for the given player
     */
    private void startGame()
    {
        // Without a listener the selection is dropped.
        if(m_listener != null)
            m_listener.onInitGameType(_gameSelection);
    }

    /**
     * Shows instructions for the game
     */
    private void showInstructions()
    {
        showInstructions(getActivity());
    }

    /**
     * Shows instruction for the game
     * @param activity
     */
    private void showInstructions(Activity activity)
    {
        InstructionsPopup instructions = new InstructionsPopup();
        // Passes this fragment as the listener, so onInstructionsClosed starts the game once the
        // popup reports that it closed.
        instructions.showInstructions(activity, _view, this);
    }
    
    public interface SelectGameListener 
    {
        void onInitGameType(int gameSelection);
        void onMainMenuProfileSelected();
        void onMainMenuPlayTournament();
        void onMainMenuInviteFriends();
        void onSelectGameCancel();
        void onNotEnoughCoins();
    }

    @Override
    public void onInstructionsClosed()
    {
        startGame();
    }
}

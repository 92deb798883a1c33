/*
 * Builds the main menu and wires the play, practice and settings buttons to the host activity
 * through MainMenuListener. It hides the tournament and camera-flip buttons. Each time the
 * fragment resumes, it checks shared preferences for a new-version flag. It also shows the
 * instructions popup as a welcome screen until a preference flag records that it was shown.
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
import android.widget.ImageButton;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.popups.InstructionsPopup;

public class FragmentMainMenu extends Fragment implements View.OnClickListener {
	/**
	 * The host activity implements this to act on menu choices. onAttach keeps it only if the
	 * activity implements the interface.
	 */
	public interface MainMenuListener {
        void onInitGameType(int type);
		void onMainMenuPlaySingle();
		void onMainMenuPlayTournament();
		void onMainMenuProfileSelected();
        void onMainMenuInviteFriends();
        void onSettingsPopup();
	}
    private View _view;
	private MainMenuListener m_listener;
    private Button playButton;
    private Button practiceButton;
    private ImageButton profileButton;
    private Button tournamentButton;
    private ImageButton settingsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		_view = inflater.inflate(R.layout.fragment_main_menu, null);

		playButton = (Button) _view.findViewById(R.id.btnPlay);
        // The button with id btnFriends starts a practice game.
        practiceButton = (Button) _view.findViewById(R.id.btnFriends);
        tournamentButton = (Button) _view.findViewById(R.id.btnTournament);

		playButton.setOnClickListener(this);
		practiceButton.setOnClickListener(this);
        tournamentButton.setVisibility(View.GONE);

        settingsButton =(ImageButton) _view.findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(this);

        View flipCameraBtn = _view.findViewById(R.id.btn3);
        flipCameraBtn.setVisibility(View.GONE);

		return _view;
	}
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        if (activity instanceof MainMenuListener)
        	m_listener = (MainMenuListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the version check repeats each time the menu comes back to the
        // front.
        checkForNewVersion();
        displayWelcomeScreen();
    }

    @Override
	public void onClick(View v) {
		// Clicks are dropped when no listener is attached.
		if (m_listener != null) {
			if (v == playButton) {
				m_listener.onMainMenuPlaySingle();
            } else if (v == practiceButton) {
                m_listener.onInitGameType(GameDescriptor.TYPE_PRACTICE);
            } else if (v == profileButton) {
				m_listener.onMainMenuProfileSelected();
            } else if (v == settingsButton) {
                m_listener.onSettingsPopup();
            }
		}
	}
    private void displayWelcomeScreen() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
        boolean welcomeAlreadyDisplayed = sharedPref.getBoolean("welcomeAlreadyDisplayed", false);
        if (!welcomeAlreadyDisplayed) {
            // The flag is committed synchronously before the popup opens, so the welcome screen
            // counts as shown even if the user leaves mid-popup. It appears again only if the
            // preference is cleared.
            SharedPreferences.Editor ed= sharedPref.edit();
            ed.putBoolean("welcomeAlreadyDisplayed", true);
            ed.commit();
            (new InstructionsPopup()).showInstructions(this.getActivity(),_view,null,true);
        }
    }
    private void checkForNewVersion()  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
        boolean new_version = sharedPref.getBoolean("new_version", false);

        // Nothing happens unless new_version is true. The force_new_version flag, defaulting to
        // false, is then passed to ApplicationManager.newVersionAvailable.
        if (new_version) {
            boolean force_new_version = sharedPref.getBoolean("force_new_version",false);
            ApplicationManager.newVersionAvailable(force_new_version);
        }
    }
    }

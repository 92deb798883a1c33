package com.dalritix.arsoccer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.dalritix.arsoccer.fragments.FragmentGameResult;
import com.dalritix.arsoccer.fragments.FragmentLogo;
import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentProfile;
import com.dalritix.arsoccer.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.fragments.FragmentSplashScreen;
import com.dalritix.arsoccer.fragments.FragmentStartGame;
import com.dalritix.arsoccer.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.photon.PhotonController;
import com.dalritix.arsoccer.popups.InstructionsPopup;
import com.dalritix.arsoccer.popups.SettingsPopup;
import com.dalritix.arsoccer.popups.StorePopup;
import com.dalritix.arsoccer.utils.Utilities;

/**
 * Base of the main activity: it takes every callback of the fragments, popups and Photon, and
 * holds the top bar, network check, wake lock and camera parts. MainMenuActivity implements the
 * screen changes.
 */
public abstract class MainActivityHelper extends FragmentActivity implements FragmentLogo.LogoListener,
		FragmentMainMenu.MainMenuListener, FragmentSelectGame.SelectGameListener, FragmentProfile.ProfileListener,
		FragmentSetupGame.SetupGameListener, FragmentStartGame.StartGameListener,
		FragmentGameResult.GameResultListener, FragmentUnityContainer.UnityContainerListener,
		FragmentSplashScreen.SplashScreenListener, SettingsPopup.SettingsPopupListener, StorePopup.StoreListener,
		PhotonController.PhotonListener
{
	private static final String TAG = "ARSoccerWC";
	private static final int REQUEST_TAKE_PICTURE = 1;

	private PowerManager.WakeLock m_wakeLock;

	/**
	 * The top bar (name, coins and avatar) shows on the main menu and the game selection only.
	 */
	protected void setTopBarPosition(final int fragmentId)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean shown = fragmentId == MainMenuActivity.FRAGMENT_MAINMENU || fragmentId == MainMenuActivity.FRAGMENT_SELECTGAME;
				findViewById(R.id.topContainer).setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Alerts the player when there is no network connection.
	 */
	protected void checkWiFi()
	{
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			Utilities.alert(Utilities.getLocalizedString(R.string.error), Utilities.getLocalizedString(R.string.no_connection));
	}

	/**
	 * Keeps the screen on while the activity is in front.
	 */
	@SuppressWarnings("deprecation")
	protected void acquireWakeLock()
	{
		if (m_wakeLock == null)
			m_wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + ":screen");
		if (!m_wakeLock.isHeld())
			m_wakeLock.acquire();
	}

	protected void releaseWakeLock()
	{
		if (m_wakeLock != null && m_wakeLock.isHeld())
			m_wakeLock.release();
	}

	@Override
	public void onTakePicture()
	{
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
	}

	/**
	 * The camera's photo becomes the avatar, which saves it and starts its upload. The profile
	 * screen and the top bar show it when the activity resumes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null)
		{
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			if (photo != null)
				ApplicationManager.playerDescriptor.setAvatar(photo);
		}
	}

	@Override
	public void onShowHelp()
	{
		new InstructionsPopup().showInstructions(this, findViewById(R.id.MainActivityContainer), null, true);
	}

	@Override
	public void onOptionSelected(int option)
	{
		Log.d(TAG, "Store option selected: " + option);
	}

	@Override
	public void onMainMenuPlayTournament()
	{
	}

	@Override
	public void onMainMenuInviteFriends()
	{
	}

	@Override
	public void onSharePattern()
	{
	}
}

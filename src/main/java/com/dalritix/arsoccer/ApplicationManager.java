package com.dalritix.arsoccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.game.PlayerDescriptor;
import com.dalritix.arsoccer.services.MusicService;
import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the state shared by every screen: the player's profile, the current game, the Unity
 * player and the sound settings. soundController is set while MusicService is bound.
 */
public class ApplicationManager extends Application {
	public static PlayerDescriptor playerDescriptor;
	public static GameDescriptor gameDescriptor;
	public static MusicService soundController;
	public static UnityPlayer unityPlayer;
	public static QCARPlayerSharedActivity qcarSharedActivity;
	public static boolean playMusic;
	public static boolean playEffects;

	private static Context s_context;
	private static Activity s_currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		s_context = this;
		gameDescriptor = new GameDescriptor();
		playerDescriptor = new PlayerDescriptor(this);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		playMusic = sharedPref.getBoolean("playMusic", true);
		playEffects = sharedPref.getBoolean("playEffects", true);
	}

	public static Context getContext() {
		return s_context;
	}

	public static void registerActivity(Activity activity) {
		s_currentActivity = activity;
	}

	public static Activity getCurrentActivity() {
		return s_currentActivity;
	}

	public static void startMusic() {
		if (playMusic && soundController != null)
			soundController.playMusic();
	}

	public static void pauseMusic() {
		if (soundController != null)
			soundController.pauseMusic();
	}

	public static void resumeMusic() {
		startMusic();
	}

	/**
	 * Plays a sound effect, given as a raw resource id, only when effects are on.
	 */
	public static void playEffect(int rawId) {
		if (playEffects && soundController != null)
			soundController.playEffect(rawId);
	}

	/**
	 * Flips the music setting and keeps it. The music stops or starts at once.
	 */
	public static void toogleMusic() {
		playMusic = !playMusic;
		PreferenceManager.getDefaultSharedPreferences(s_context).edit().putBoolean("playMusic", playMusic).commit();
		if (playMusic)
			startMusic();
		else
			pauseMusic();
	}

	public static void toggleEffects() {
		playEffects = !playEffects;
		PreferenceManager.getDefaultSharedPreferences(s_context).edit().putBoolean("playEffects", playEffects).commit();
	}

	/**
	 * Tells the player that a new version exists. When it is forced, closing the alert closes the
	 * app.
	 */
	public static void newVersionAvailable(final boolean force) {
		final Activity activity = s_currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(activity)
						.setTitle(R.string.new_version_title)
						.setMessage(force ? R.string.new_version_forced : R.string.new_version)
						.setPositiveButton(R.string.ok, null)
						.create();
				if (force) {
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							activity.finish();
						}
					});
				}
				alert.show();
			}
		});
	}
}

/*
 * Drives the profile screen, the coin store and the settings popups the way a player taps them,
 * and checks what survives a restart. restart calls the application's onCreate again and recreates
 * the activity, so every value checked afterwards must come back from storage. The store tests
 * depend on the free-coin hour, kept as lastFreeDate in the default preferences, and on the
 * progress dialog shown while coins are added. The sound test ends by starting a real two-player
 * game, then reads the effects setting from the game's preferences file and from MusicService's
 * sound pool.
 */
package com.dalritix.arsoccer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentProfile;
import com.dalritix.arsoccer.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.game.PlayerDescriptor;
import com.dalritix.arsoccer.photon.PhotonClient;
import com.dalritix.arsoccer.photon.PhotonController;
import com.dalritix.arsoccer.services.MusicService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

public class ProfileStoreSettingsTest extends AppTestBase {

	/**
	 * Looks views up in the content of the most recent popup window, not in the activity.
	 */
	private View pop(int id) {
		return latestPopup().getContentView().findViewById(id);
	}

	private String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Reads the bitmap behind an image view, so avatars can be compared pixel by pixel with
	 * sameAs.
	 */
	private Bitmap shown(int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The process starts again (the app re-reads its settings) and the activity is recreated. */
	private void restart() throws Exception {
		RuntimeEnvironment.getApplication().onCreate();
		controller.recreate();
		activity = controller.get();
		waitForScreen(FragmentMainMenu.class);
	}

	private void openProfile(int button) throws Exception {
		click(button);
		waitForScreen(FragmentProfile.class);
	}

	/**
	 * Sets the name field and taps save. Callers check where the app lands, because a blank name
	 * keeps the profile screen open.
	 */
	private void save(String name) {
		((EditText) activity.findViewById(R.id.userName)).setText(name);
		click(R.id.saveBtn);
	}

	/**
	 * The store popup closes once the coins are added, so its closing marks the end of a purchase.
	 */
	private void waitForStoreDone(PopupWindow store) throws Exception {
		waitFor("store closed", () -> !store.isShowing());
	}

	// Jobs

	@Test
	public void profileSaveShowsNewNameInTopBarAfterRestart() throws Exception {
		launchToMainMenu();
		openProfile(R.id.btnProfile);
		// Player is the default name before anything is saved.
		assertEquals("Player", text(activity.findViewById(R.id.userName)));
		save("Ann");
		waitForScreen(FragmentMainMenu.class);
		assertEquals("Ann", text(activity.findViewById(R.id.textUserName)));
		restart();
		// The top bar holding the name must be shown again after the restart.
		assertTrue(activity.findViewById(R.id.topContainer).isShown());
		assertEquals("Ann", text(activity.findViewById(R.id.textUserName)));
	}

	@Test
	public void cameraPhotoBecomesSavedUploadedAvatar() throws Exception {
		launchToMainMenu();
		openProfile(R.id.btnMainProfile);
		click(R.id.cameraBtn);
		// The camera tap starts an image capture for a result; its intent is kept so the test can
		// answer it.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The activity is paused and stopped while the camera app is in front. It then receives
		// the photo in the data extra and resumes.
		controller.pause().stop();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		controller.restart().resume();
		waitForScreen(FragmentProfile.class);
		// The captured red 8x8 bitmap is now shown as the profile's avatar.
		assertTrue(photo.sameAs(shown(R.id.avatarImage)));
		// Saved, then uploaded for this player's id, once.
		String id = PhotonClient.getPlayerId();
		// avatarUpdated turns true after the upload. The server's copy for the id must equal the
		// saved arsoccer_avatar file byte for byte, and remove clears it for the check below.
		waitFor("avatar uploaded", () -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("avatarUpdated", false));
		assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "arsoccer_avatar").toPath()), server.avatars.remove(id));
		// Building the local player's descriptor again, as happens at a start, must not upload a
		// second time once avatarUpdated is set.
		new PlayerDescriptor(activity);
		pass(1000);
		assertFalse("the next start uploads nothing", server.avatars.containsKey(id));
		// Another player's descriptor leaves this player's saved avatar as it is.
		File avatar = new File(activity.getFilesDir(), "arsoccer_avatar");
		byte[] saved = Files.readAllBytes(avatar.toPath());
		// Descriptors for another player, with or without a picture, must leave this player's
		// avatar file untouched.
		new PlayerDescriptor("Rival");
		new PlayerDescriptor("Rival", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertArrayEquals(saved, Files.readAllBytes(avatar.toPath()));
		click(R.id.cancelBtn);
		waitForScreen(FragmentMainMenu.class);
		// Back on the menu, the profile button shows the same photo.
		assertTrue(photo.sameAs(shown(R.id.btnProfile)));
	}

	@Test
	public void freeCoinsComeOnceAnHour() throws Exception {
		launchToMainMenu();
		click(R.id.btnMainCoins);
		PopupWindow store = latestPopup();
		assertEquals("Free", text(pop(R.id.buyCoins1)));
		// The free option shows a progress dialog while coins are added and then closes the store;
		// 1000 plus the free 500 gives 1500.
		click(pop(R.id.buyCoins1));
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Please wait...", shadowOf(wait).getMessage().toString());
		waitForStoreDone(store);
		assertFalse(wait.isShowing());
		assertEquals("1500", text(activity.findViewById(R.id.totalCoins)));

		click(R.id.moreCoinsButton);
		// Within the hour, the option counts down from 59 minutes, and a tap explains the wait in
		// an alert instead of adding coins.
		waitFor("countdown", () -> text(pop(R.id.buyCoins1)).matches("Get in 59:\\d\\d"));
		click(pop(R.id.buyCoins1));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Free coins again in 59:\\d\\d"));
		// After the refused tap the store stays open and the balance stays at 1500.
		pass(2500);
		assertTrue(latestPopup().isShowing());
		assertEquals("1500", text(activity.findViewById(R.id.totalCoins)));
		// Closed, the store stops counting down.
		TextView free = (TextView) pop(R.id.buyCoins1);
		click(pop(R.id.closeBtn));
		// The text is taken after the close; 2.5 s later it must be the same, because the
		// countdown stopped with the popup.
		String atClose = text(free);
		pass(2500);
		assertEquals(atClose, text(free));
	}

	@Test
	public void settingsToggleMusicAndEffectsAndOpenHelpAndCredits() throws Exception {
		launchToMainMenu();
		click(R.id.btnSettings);
		PopupWindow settings = latestPopup();
		// Each settings button toggles. The first music tap stops the player and shows its mask,
		// and the second restarts it and hides the mask; the effects taps are checked only through
		// their mask.
		click(pop(R.id.btnSettingsMusic));
		assertFalse(musicPlaying());
		assertEquals(View.VISIBLE, pop(R.id.musicOffMask).getVisibility());
		click(pop(R.id.btnSettingsMusic));
		assertTrue(musicPlaying());
		assertEquals(View.INVISIBLE, pop(R.id.musicOffMask).getVisibility());
		click(pop(R.id.btnSettingsEffects));
		assertEquals(View.VISIBLE, pop(R.id.effectsOffMask).getVisibility());
		click(pop(R.id.btnSettingsEffects));
		assertEquals(View.INVISIBLE, pop(R.id.effectsOffMask).getVisibility());

		// Help closes settings and opens the instructions with the don't-show-again box gone.
		click(pop(R.id.btnSettingsHelp));
		assertFalse(settings.isShowing());
		assertEquals(View.GONE, pop(R.id.dontShowAgain).getVisibility());
		click(pop(R.id.closeBtn));
		assertFalse(latestPopup().isShowing());

		click(R.id.btnSettings);
		click(pop(R.id.btnSettingsCredits));
		// The credits layout has no dontShowAgain view, so the lookup returns null.
		assertTrue(latestPopup().isShowing() && pop(R.id.dontShowAgain) == null);
		click(pop(R.id.closeBtn));
		assertFalse(latestPopup().isShowing());

		click(R.id.btnSettings);
		click(pop(R.id.btnSettingsClose));
		assertFalse(latestPopup().isShowing());
		click(R.id.btnSettings);
		// Tapping the popup's content outside its buttons also dismisses settings.
		click(latestPopup().getContentView());
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void firstMainMenuWelcomesOnce() throws Exception {
		launchToMainMenu();
		PopupWindow welcome = latestPopup();
		// The first main menu opens a welcome popup that has a dontShowAgain view but keeps it
		// gone.
		assertEquals(View.GONE, pop(R.id.dontShowAgain).getVisibility());
		click(pop(R.id.closeBtn));
		assertFalse(welcome.isShowing());
		restart();
		// After the restart no new popup opens, so the welcome appears only on the first start.
		assertSame(welcome, latestPopup());
	}

	// Rules

	@Test
	public void blankNamesAreRefusedNamesTrimmedAndCancelKeepsTheOld() throws Exception {
		launchToMainMenu();
		openProfile(R.id.btnMainProfile);
		// An empty name and an all-spaces name each raise a toast and keep the profile screen, so
		// blankness is judged after trimming.
		for (String blank : new String[] { "", "   " }) {
			ShadowToast.reset();
			save(blank);
			assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
			assertTrue(screen() instanceof FragmentProfile);
		}
		// Leading and trailing spaces are trimmed before the name is saved.
		save("  Bob ");
		waitForScreen(FragmentMainMenu.class);
		assertEquals("Bob", text(activity.findViewById(R.id.textUserName)));
		openProfile(R.id.btnProfile);
		((EditText) activity.findViewById(R.id.userName)).setText("Zed");
		// Cancel drops the typed name: neither the top bar nor the userName preference changes.
		click(R.id.cancelBtn);
		waitForScreen(FragmentMainMenu.class);
		assertEquals("Bob", text(activity.findViewById(R.id.textUserName)));
		assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(activity).getString("userName", null));
	}

	@Test
	public void freeCoinsReturnWhenTheHourRunsOut() throws Exception {
		launchToMainMenu();
		// An hour is 3600000 ms, so a last free claim 3597000 ms ago leaves about 3 s. The
		// countdown therefore reads 00:00 to 00:03 before the option turns to Free.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putLong("lastFreeDate", System.currentTimeMillis() - 3597000).commit();
		click(R.id.btnMainCoins);
		waitFor("countdown", () -> text(pop(R.id.buyCoins1)).matches("Get in 00:0[0-3]"));
		waitFor("free again", () -> text(pop(R.id.buyCoins1)).equals("Free"));
		click(pop(R.id.buyCoins1));
		waitForStoreDone(latestPopup());
		assertEquals("1500", text(activity.findViewById(R.id.totalCoins)));
	}

	@Test
	public void paidOptionsAddTheirCoinsWithoutTheHourAndCloseAddsNothing() throws Exception {
		launchToMainMenu();
		click(R.id.moreCoinsButton);
		// Opened from the top bar button, the store labels each paid option Coming soon, and
		// closing it adds nothing.
		for (int id : new int[] { R.id.buyCoins2, R.id.buyCoins3, R.id.buyCoins4 })
			assertEquals("Coming soon", text(pop(id)));
		click(pop(R.id.closeBtn));
		assertFalse(latestPopup().isShowing());
		assertEquals("1000", text(activity.findViewById(R.id.totalCoins)));

		click(R.id.btnMainCoins);
		// The third option adds 5000 coins, taking 1000 to 6000. It starts no free-coin hour: the
		// free option still shows its progress dialog right after.
		click(pop(R.id.buyCoins3));
		waitForStoreDone(latestPopup());
		assertEquals("6000", text(activity.findViewById(R.id.totalCoins)));
		click(R.id.btnMainCoins);
		click(pop(R.id.buyCoins1));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitForStoreDone(latestPopup());
	}

	@Test
	public void soundSettingsSurviveRestartAndEffectsOffSilenceTheGame() throws Exception {
		launchToMainMenu();
		click(R.id.btnSettings);
		// Both sounds are switched off before the restart, which checks that the choice was
		// stored: music stays stopped and both masks are shown.
		click(pop(R.id.btnSettingsMusic));
		click(pop(R.id.btnSettingsEffects));
		click(pop(R.id.btnSettingsClose));
		restart();
		assertFalse(musicPlaying());
		click(R.id.btnSettings);
		assertEquals(View.VISIBLE, pop(R.id.musicOffMask).getVisibility());
		assertEquals(View.VISIBLE, pop(R.id.effectsOffMask).getVisibility());
		click(pop(R.id.btnSettingsClose));

		// A two-player game with another phone: the countdown beeps and whistles, then the game starts.
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		click(R.id.btnRandom2);
		click(pop(R.id.closeBtn));
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);
		// The other phone fills the two-player room, which leads through the countdown to the game
		// screen.
		MatchTest.phone("Rival", 2, 2);
		waitForScreen(FragmentUnityContainer.class);
		SharedPreferences game = activity.getSharedPreferences(activity.getPackageName(), 0);
		waitFor("player properties", () -> game.contains("PLAYER_PROPERTIES"));
		// With effects off, the game receives AUDIO_FX false, and the countdown played neither
		// beep nor whistle through the service's sound pool.
		assertEquals("false", new JSONObject(game.getString("PLAYER_PROPERTIES", "")).getString("AUDIO_FX"));
		Field field = MusicService.class.getDeclaredField("m_effects");
		field.setAccessible(true);
		ShadowSoundPool effects = shadowOf((SoundPool) field.get(music));
		assertFalse(effects.wasResourcePlayed(R.raw.beep) || effects.wasResourcePlayed(R.raw.whistle));
	}

	@Test
	public void forcedNewVersionAlertClosesTheApp() throws Exception {
		// Setting the server's latest and minimum version to 2.0 forces the update alert at
		// launch. finally restores 1.0 because every test in the process shares the server.
		server.latestVersion = server.minimumVersion = "2.0";
		try {
			launchToMainMenu();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new version is required. The app will close.", shadowOf(alert).getMessage().toString());
			// The click is only handled once the looper runs, and confirming the alert then
			// finishes the activity.
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		} finally {
			server.latestVersion = server.minimumVersion = "1.0";
		}
	}
}

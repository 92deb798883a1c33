/*
 * Drives MainMenuActivity through its start under Robolectric: the logo, splash and main menu
 * screens in that order, the top bar, back navigation, the wake lock, the alert shown without a
 * network, recreation during the logo and splash, and a slow Unity start. Tests that pause or
 * recreate build the activity through controller and read activity from it again after each
 * recreate.
 */
package com.dalritix.arsoccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.fragments.FragmentLogo;
import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentProfile;
import com.dalritix.arsoccer.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.fragments.FragmentSplashScreen;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsLogoThenSplashThenMainMenuWithTopBarAndMusic() throws Exception {
		controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		activity = controller.get();
		waitForScreen(FragmentLogo.class);
		// The top bar stays GONE while the logo is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.topContainer).getVisibility());
		waitForScreen(FragmentSplashScreen.class);
		waitForScreen(FragmentMainMenu.class);

		assertTrue(activity.findViewById(R.id.topContainer).isShown());
		// A fresh player starts named "Player" with 1000 coins.
		assertEquals("Player", ((TextView) activity.findViewById(R.id.textUserName)).getText().toString());
		assertEquals("1000", ((TextView) activity.findViewById(R.id.totalCoins)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.btnProfile)).getDrawable()).getBitmap());
		assertTrue(musicPlaying());
		// The wake lock is held in the foreground and must be released by the pause at the end.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// At version 1.0 with a network, no alert may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Back from game selection or the profile returns to the main menu; back there closes.
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		activity.onBackPressed();
		waitForScreen(FragmentMainMenu.class);
		click(R.id.btnMainProfile);
		waitForScreen(FragmentProfile.class);
		// The profile screen hides the top bar.
		assertFalse(activity.findViewById(R.id.topContainer).isShown());
		activity.onBackPressed();
		waitForScreen(FragmentMainMenu.class);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void startWithoutNetworkAlertsThePlayer() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		activity = Robolectric.setupActivity(MainMenuActivity.class);
		// Idling the main looper runs the posted work that shows the alert.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void turningThePhoneOnTheLogoAndOnTheSplashScreenStillReachesTheMainMenu() throws Exception {
		controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		activity = controller.get();
		waitForScreen(FragmentLogo.class);
		pass(1000);
		// recreate() acts like turning the phone; controller.get() then returns the new instance,
		// so activity is assigned again.
		controller.recreate();
		activity = controller.get();
		// The splash screen is left again within its first 500 ms.
		waitForScreen(FragmentSplashScreen.class);
		controller.recreate();
		activity = controller.get();
		waitForScreen(FragmentMainMenu.class);
		// Waits on after the main menu, so callbacks still pending from the earlier instances run
		// inside the test.
		pass(4000);
	}

	@Test
	public void unitySlowToStartLetsTheSplashFallbackOpenTheMainMenu() throws Exception {
		// Unity takes 5 s to start, past the splash screen's 3 s fallback, which reports from its timer.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's thread after the 5000 ms delay, not on the main
				// looper.
				task.run();
			}
		}, 5000));
		launchToMainMenu();
		// On the main menu the logo button must be INVISIBLE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoButton).getVisibility());
		assertTrue(musicPlaying());
	}
}

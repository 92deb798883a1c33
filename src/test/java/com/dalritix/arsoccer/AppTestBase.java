package com.dalritix.arsoccer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.PopupWindow;

import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.photon.PhotonController;
import com.dalritix.arsoccer.services.MusicService;

import de.exitgames.api.loadbalancing.LoadBalancingClient;
import gameserver.GameWebServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the app as a player would: launches MainMenuActivity, advances the main looper's clock
 * with real time for the timers and background tasks, and clicks views. Android binds no service
 * under Robolectric, so the base hands MusicService's binder to bindService as the system would.
 * The game web server stand-in runs on port 80, where arsoccer.example points (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static GameWebServer server;
	/** An exception that ends any of the app's threads closes the app on a phone: the test fails on it. */
	static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	protected ActivityController<MainMenuActivity> controller;
	protected MainMenuActivity activity;
	protected MusicService music;

	@Before
	public void setUpApp() throws Exception {
		if (server == null)
			server = new GameWebServer(80).start();
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		ApplicationManager.unityPlayer = null;
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.background_music),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		music = Robolectric.setupService(MusicService.class);
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class), music.onBind(null));
	}

	@After
	public void tearDownApp() throws Exception {
		PhotonController.getInstance().disconnect(false);
		waitFor("photon disconnected", () -> PhotonController.getInstance().getState() == 0);
		LoadBalancingClient.stopServer();
		LoadBalancingClient.startServer();
		assertTrue("the app crashed: " + crashes, crashes.isEmpty());
	}

	/** Launches the app and waits through the logo and the splash screen to the main menu. */
	protected void launchToMainMenu() throws Exception {
		controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		activity = controller.get();
		waitForScreen(FragmentMainMenu.class);
	}

	/** Runs the main looper and real time together until the condition holds, for 20 s at most. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given real time pass, with the main looper following. */
	protected static void pass(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** MusicService keeps its player to itself: the test reads it as the system's audio would hear it. */
	protected boolean musicPlaying() throws Exception {
		java.lang.reflect.Field field = MusicService.class.getDeclaredField("m_music");
		field.setAccessible(true);
		android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(music);
		return player != null && player.isPlaying();
	}

	protected Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainActivityFrameContainer);
	}

	protected void waitForScreen(final Class<? extends Fragment> screen) throws Exception {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(screen()) && screen().isResumed());
	}

	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected void click(int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		assertTrue(view + " is not shown", view.isShown());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

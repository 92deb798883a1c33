/*
 * Tests the app's calls to the local GameWebServer held in the shared server field: an avatar
 * upload that fails while the server is down and is retried, an avatar download for an id the
 * server lacks, and the stats calls "open", "gamestart", "gameend" and "close" with the
 * new-version alert. Each test that changes the server puts it back in a finally block, so the
 * next test finds it running at version 1.0.
 */
package com.dalritix.arsoccer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.game.PlayerDescriptor;
import com.dalritix.arsoccer.photon.PhotonClient;
import com.dalritix.arsoccer.utils.ImageDownloader;

import gameserver.GameWebServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerPartsTest extends AppTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The test compares these bytes with what the server stored under the player's id.
	 */
	private byte[] savedAvatar() throws Exception {
		return Files.readAllBytes(new File(context.getFilesDir(), "arsoccer_avatar").toPath());
	}

	/**
	 * The default false means a missing key reads as not uploaded.
	 */
	private boolean avatarUpdatedPref() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("avatarUpdated", false);
	}

	/**
	 * Only a valid bitmap is needed; its pixels play no part.
	 */
	private static Bitmap photo() {
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void avatarNotUploadedWhileTheServerIsDownIsUploadedAtTheNextStart() throws Exception {
		String id = PhotonClient.getPlayerId();
		// With the server stopped the upload must fail, so neither the field nor the preference
		// may become true.
		server.stop();
		try {
			ApplicationManager.playerDescriptor.setAvatar(photo());
			pass(1000);
			assertFalse(ApplicationManager.playerDescriptor.avatarUpdated || avatarUpdatedPref());
		} finally {
			// The new instance starts with an empty avatars map, so the final assertion can only
			// pass through the upload made at the next start.
			server = new GameWebServer(80).start();
		}
		// Building a new PlayerDescriptor acts as the next start, which is expected to upload the
		// pending avatar.
		new PlayerDescriptor(context);
		waitFor("avatar uploaded at the next start", () -> avatarUpdatedPref());
		assertArrayEquals(savedAvatar(), server.avatars.get(id));
	}

	@Test
	public void remoteAvatarTheServerDoesNotHoldLeavesTheView() throws Exception {
		ImageView unknown = new ImageView(context);
		unknown.setImageResource(R.drawable.no_avatar_profile);
		Drawable before = unknown.getDrawable();
		// The server holds no avatar for "nobody", so it answers 404 and the view must keep its
		// drawable.
		new ImageDownloader().download("http://arsoccer.example/avatars/?cmd=GET&s=64&id=nobody", unknown);
		pass(1000);
		assertSame(before, unknown.getDrawable());
	}

	@Test
	public void resumePauseAndPracticeGameSendStatsAndANewVersionIsAnnounced() throws Exception {
		// olderThan("1.0", "1.1") finds 1 = 1, then 0 < 1, so new_version is true; minimumVersion
		// stays 1.0, so force_new_version stays false.
		server.latestVersion = "1.1";
		try {
			launchToMainMenu();
		} finally {
			server.latestVersion = "1.0";
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.new_version), shadowOf(alert).getMessage());
		alert.dismiss();
		// statsReceived holds "action id version", so each expected entry ends with this suffix.
		String id = " " + PhotonClient.getPlayerId() + " 1.0";
		assertTrue(server.statsReceived.contains("open" + id));

		click(R.id.btnFriends);
		waitForScreen(FragmentUnityContainer.class);
		waitFor("game start sent", () -> server.statsReceived.contains("gamestart" + id));
		// Writing QUIT under MATCH_COMMAND takes the game's part and ends the match.
		context.getSharedPreferences(context.getPackageName(), 0).edit().putString("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}").commit();
		waitForScreen(FragmentMainMenu.class);
		waitFor("game end sent", () -> server.statsReceived.contains("gameend" + id));
		// Pausing alone must send "close"; the activity is not finishing.
		controller.pause();
		waitFor("close sent", () -> server.statsReceived.contains("close" + id));
		assertFalse(activity.isFinishing());
	}
}

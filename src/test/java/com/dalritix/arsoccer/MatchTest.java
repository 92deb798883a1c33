/*
 * Plays whole matches through the UI. Each test taps from the main menu to the setup screen, joins
 * rooms on the Photon load-balancing server running in this process, and lets extra
 * LoadBalancingClient objects act as the other phones. The game's side is played by writing JSON
 * into the package-named shared preferences. The app polls there for MATCH_STATUS and
 * MATCH_COMMAND and empties each key once read, and it writes its own MATCH_, PLAYER_ and
 * FIELD_PROPERTIES to the same file. The tests check screens, teams, countdown and coins, and how
 * the app returns to the menu when the server stops.
 */
package com.dalritix.arsoccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.fragments.FragmentGameResult;
import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.fragments.FragmentStartGame;
import com.dalritix.arsoccer.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.photon.PhotonController;

import de.exitgames.api.loadbalancing.LoadBalancingClient;
import de.exitgames.client.photon.TypedHashMap;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MatchTest extends AppTestBase {

	/**
	 * This preferences file is the channel shared with the game: the app writes its properties
	 * here and reads the game's status and commands from here.
	 */
	private SharedPreferences unity() {
		return activity.getSharedPreferences(activity.getPackageName(), 0);
	}

	private JSONObject unityProperty(String key) throws Exception {
		// The app writes each property some time after the game screen opens, so the read waits
		// for a non-empty string before parsing.
		waitFor(key, () -> !unity().getString(key, "").isEmpty());
		return new JSONObject(unity().getString(key, ""));
	}

	/** The game's part: it writes its status and command where the app polls for them. */
	private void gameWrites(String key, String json) throws Exception {
		// commit writes at once. Waiting for the key to go empty proves the app's polling consumed
		// it, so a status is handled before the following command is written.
		unity().edit().putString(key, json).commit();
		waitFor(key + " read", () -> unity().getString(key, "").isEmpty());
	}

	/** Another phone in the same process, through the Photon stand-in. */
	static LoadBalancingClient phone(String name, int gameType, int players) {
		// Each call builds a separate client carrying the custom properties the app reads from
		// room players: the name, an id made of the name plus -id, and score 1500. It then joins a
		// random room of the given game type and size and fails the test if the join call returns
		// false.
		LoadBalancingClient phone = new LoadBalancingClient();
		phone.getLocalPlayer().m_customProperties.put("playerName", name);
		phone.getLocalPlayer().m_customProperties.put("ssid", name + "-id");
		phone.getLocalPlayer().m_customProperties.put("playerScore", "1500");
		phone.connect();
		TypedHashMap<String, Object> room = new TypedHashMap<String, Object>();
		room.put("gameType", gameType);
		assertTrue(phone.opJoinRandomRoom(room, players));
		return phone;
	}

	private void skipInstructions() {
		// Sets the preference behind the dontShowAgain box, so a tap on a game button goes
		// straight to setup without the instructions popup.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("dontShowInstructions", true).commit();
	}

	private void openSetup(int button) throws Exception {
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		click(button);
		waitForScreen(FragmentSetupGame.class);
	}

	/**
	 * Builds the first row's view straight from the adapter, so its text can be read before the
	 * list has laid out any child.
	 */
	private String rowText(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void practiceSendsPropertiesToTheGameAndQuitReturnsToMenu() throws Exception {
		launchToMainMenu();
		click(R.id.btnFriends);
		waitForScreen(FragmentUnityContainer.class);

		// The practice button opens the game with no room: the game receives a single-player
		// PRACTICE match capped at 999 goals.
		JSONObject match = unityProperty("MATCH_PROPERTIES");
		assertEquals("PRACTICE", match.getString("MATCH_ROOM_ID"));
		assertEquals(1, match.getInt("MATCH_PLAYERS_NUMBER"));
		assertEquals(999, match.getInt("MATCH_MAX_GOALS"));
		assertEquals("Home", match.getString("LOCAL_TEAM_FULL_NAME"));
		assertEquals("VIS", match.getString("VISITING_TEAM_SHORT_NAME"));
		JSONObject player = unityProperty("PLAYER_PROPERTIES");
		assertEquals("Player", player.getString("PLAYER_NAME"));
		assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString("ssid", null), player.getString("PLAYER_ID"));
		assertEquals("true", player.getString("AUDIO_FX"));
		assertTrue(unityProperty("FIELD_PROPERTIES").getString("FIELD_TYPE").startsWith("FIELD_"));

		// Back asks the game to quit, and the app stays on the game until it does.
		activity.onBackPressed();
		// The 700 ms let the back press reach the game as a message; the UnityPlayer log line is
		// where the test sees the requestExitGame message sent.
		pass(700);
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(l -> l.msg.equals("UnitySendMessage GameManager requestExitGame ")));
		assertTrue(screen() instanceof FragmentUnityContainer);

		gameWrites("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}");
		waitForScreen(FragmentMainMenu.class);
	}

	@Test
	public void randomGameWonShowsTeamsCountdownGameAndResult() throws Exception {
		launchToMainMenu();
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		assertEquals("800", ((TextView) activity.findViewById(R.id.totalCoins2)).getText().toString());
		click(R.id.btnRandom2);
		// The first time, the instructions come first; closing them starts the game.
		View instructions = latestPopup().getContentView();
		assertTrue(instructions.findViewById(R.id.dontShowAgain).isShown());
		click(instructions.findViewById(R.id.closeBtn));
		waitForScreen(FragmentSetupGame.class);

		View setup = screen().getView();
		assertTrue(setup.findViewById(R.id.player2).isShown());
		assertEquals(View.GONE, setup.findViewById(R.id.player3).getVisibility());
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);
		// Slot 1 switches to the on image once this phone is in the room, while slot 2 stays off
		// until a second player joins.
		waitFor("slot marked", () -> shadowOf(((ImageView) setup.findViewById(R.id.player1)).getDrawable()).getCreatedFromResId() == R.drawable.net_player_on);
		assertEquals(R.drawable.net_player_off, shadowOf(((ImageView) setup.findViewById(R.id.player2)).getDrawable()).getCreatedFromResId());

		ByteArrayOutputStream avatar = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, avatar);
		// The server holds the avatar under the rival's ssid, which is the id the start screen
		// fetches it by. Its 8x8 size lets the wait below recognize it by width.
		server.avatars.put("rival-id", avatar.toByteArray());
		final String[] teams = new String[1];
		// The rival overrides onEvent to capture the team split the master sends. It stores the
		// split in a one-element array because the anonymous class can only write through a final
		// reference.
		LoadBalancingClient rival = new LoadBalancingClient() {
			@Override
			protected void onEvent(byte code, Object content, int senderId) {
				teams[0] = (String) content;
			}
		};
		rival.getLocalPlayer().m_customProperties.put("playerName", "Rival");
		rival.getLocalPlayer().m_customProperties.put("playerScore", "1500");
		rival.getLocalPlayer().m_customProperties.put("ssid", "rival-id");
		rival.connect();
		TypedHashMap<String, Object> room = new TypedHashMap<String, Object>();
		room.put("gameType", 2);
		// A random join of type 2 and size 2 puts the rival into this phone's room and fills it.
		// This phone entered first, so it is the master and sends the teams.
		rival.opJoinRandomRoom(room, 2);
		waitForScreen(FragmentStartGame.class);
		// service hands queued events to the rival's onEvent, so teams[0] is set by this call.
		rival.service();
		assertEquals("{\"HOME\":[1],\"VISITOR\":[2]}", teams[0]);
		String roomName = rival.getCurrentRoom().getName();

		View start = screen().getView();
		ListView home = (ListView) start.findViewById(R.id.listView1);
		ListView visitors = (ListView) start.findViewById(R.id.listView2);
		assertEquals("Player", rowText(home, R.id.txtUserName));
		// 1000 is this phone's score in the home list; 1500 is the rival's playerScore property.
		assertEquals("1000", rowText(home, R.id.scoreTextView));
		assertEquals("Rival", rowText(visitors, R.id.txtUserName));
		assertEquals("1500", rowText(visitors, R.id.scoreTextView));
		// The other player's row shows the avatar that the server holds for its id.
		waitFor("rival's avatar", () -> visitors.getChildCount() == 1
				&& ((ImageView) visitors.getChildAt(0).findViewById(R.id.imgUserAvatar)).getDrawable().getIntrinsicWidth() == 8);
		// The home image must be the drawable named after the local team's uniform in lower case,
		// looked up through getIdentifier.
		String uniform = ApplicationManager.gameDescriptor.getTeamDescriptorForTeam("TEAM_LOCAL").teamUniform.toLowerCase();
		assertEquals(activity.getResources().getIdentifier(uniform, "drawable", activity.getPackageName()),
				shadowOf(((ImageView) start.findViewById(R.id.homeImageView)).getDrawable()).getCreatedFromResId());
		assertTrue(((ImageView) start.findViewById(R.id.fieldImage)).getDrawable() != null);

		// After 5 s the countdown starts at 5 and ends with the game.
		waitFor("countdown", () -> latestPopup().getContentView().findViewById(R.id.counterTextView) != null);
		PopupWindow countdown = latestPopup();
		assertEquals("5", ((TextView) countdown.getContentView().findViewById(R.id.counterTextView)).getText().toString());
		// goalsTextView shows the match's goal cap, 3 for this random two-player game, beside the
		// counter's first value.
		assertEquals("3", ((TextView) countdown.getContentView().findViewById(R.id.goalsTextView)).getText().toString());
		waitForScreen(FragmentUnityContainer.class);
		// The countdown popup is dismissed when the game screen takes over.
		assertFalse(countdown.isShowing());
		JSONObject match = unityProperty("MATCH_PROPERTIES");
		// The match id is the room name with a P_ prefix, so every phone in the room hands the
		// game the same id.
		assertEquals("P_" + roomName, match.getString("MATCH_ROOM_ID"));
		assertEquals("TEAM_LOCAL", match.getString("PLAYER_TEAM"));

		// A 3:1 win is reported first and QUIT second; the result screen opens only after both are
		// consumed.
		gameWrites("MATCH_STATUS", "{\"STATUS\":\"MATCH_FINISHED\",\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":3,\"VISITING_TEAM_SCORE\":1}");
		gameWrites("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}");
		waitForScreen(FragmentGameResult.class);
		TextView coins = (TextView) screen().getView().findViewById(R.id.totalCoins);
		// The result screen starts at the old balance and counts up to the new one, from 1000 to
		// 1400.
		assertEquals("1000", coins.getText().toString());
		waitFor("coins counted up", () -> coins.getText().toString().equals("1400"));

		click(screen().getView().findViewById(R.id.cancelBtn));
		waitForScreen(FragmentMainMenu.class);
		// After the result screen closes, the main menu's top bar shows the new balance.
		assertEquals("1400", ((TextView) activity.findViewById(R.id.totalCoins)).getText().toString());
	}

	@Test
	public void lostGameOfFourJoinedLastReturnsToMenu() throws Exception {
		launchToMainMenu();
		skipInstructions();
		// The three other phones join before this one, so the first of them is the master and this
		// phone enters last as player 4.
		LoadBalancingClient master = phone("Ann", 4, 4);
		phone("Bob", 4, 4);
		phone("Cid", 4, 4);
		openSetup(R.id.btnRandom4);
		// A four-player game shows four slots and hides the fifth.
		assertTrue(screen().getView().findViewById(R.id.player4).isShown());
		assertEquals(View.GONE, screen().getView().findViewById(R.id.player5).getVisibility());
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);
		assertFalse(PhotonController.getInstance().getClient().amIMaster());

		// The master is another phone: its team split reaches this one as an event.
		master.opRaiseEvent(PhotonController.EVENT_TEAMS, "{\"HOME\":[1,3],\"VISITOR\":[2,4]}");
		waitForScreen(FragmentStartGame.class);
		ListView visitors = (ListView) screen().getView().findViewById(R.id.listView2);
		// Player 4 is in VISITOR together with player 2, so the visitors list holds two rows.
		assertEquals(2, visitors.getAdapter().getCount());
		waitForScreen(FragmentUnityContainer.class);
		// Because this phone is in VISITOR, it tells the game TEAM_VISITING.
		assertEquals("TEAM_VISITING", unityProperty("MATCH_PROPERTIES").getString("PLAYER_TEAM"));

		// The local team won 3:1 but this phone plays for the visitors, so it lost: no result
		// screen opens and the balance stays at 1000.
		gameWrites("MATCH_STATUS", "{\"STATUS\":\"MATCH_FINISHED\",\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":3,\"VISITING_TEAM_SCORE\":1}");
		gameWrites("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}");
		waitForScreen(FragmentMainMenu.class);
		assertEquals("1000", ((TextView) activity.findViewById(R.id.totalCoins)).getText().toString());
	}

	@Test
	public void notEnoughCoinsOpensStoreAndDontShowAgainStartsLaterGamesAtOnce() throws Exception {
		launchToMainMenu();
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		// The eight-player game opens the store with its not-enough-coins caption instead of
		// joining a room.
		click(R.id.btnRandom8);
		View store = latestPopup().getContentView();
		assertEquals(activity.getString(R.string.no_enough_coins), ((TextView) store.findViewById(R.id.coinsSellCaption)).getText().toString());
		click(store.findViewById(R.id.closeBtn));
		assertTrue(screen() instanceof FragmentSelectGame);
		// State 0 shows that closing the store started no connection.
		assertEquals(0, PhotonController.getInstance().getState());

		click(R.id.btnRandom2);
		View instructions = latestPopup().getContentView();
		((CheckBox) instructions.findViewById(R.id.dontShowAgain)).setChecked(true);
		click(instructions.findViewById(R.id.closeBtn));
		waitForScreen(FragmentSetupGame.class);
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);

		// Cancel leaves the room and the server.
		click(screen().getView().findViewById(R.id.cancelBtn));
		waitForScreen(FragmentMainMenu.class);
		waitFor("disconnected", () -> PhotonController.getInstance().getState() == 0);
		// Cancel also leaves the client with no rooms listed.
		assertTrue(PhotonController.getInstance().getClient().getRooms().isEmpty());

		// latestPopup keeps returning the last popup until a new one opens, so an unchanged value
		// after the next tap shows that the instructions were skipped.
		PopupWindow before = latestPopup();
		click(R.id.btnPlay);
		waitForScreen(FragmentSelectGame.class);
		click(R.id.btnRandom2);
		waitForScreen(FragmentSetupGame.class);
		assertEquals(before, latestPopup());
	}

	@Test
	public void serverGoingDownReturnsToMenuAndConnectingWhileDownTimesOut() throws Exception {
		launchToMainMenu();
		skipInstructions();
		openSetup(R.id.btnRandom2);
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);
		// Stopping the server drops the connection while the phone is in a room; the app returns
		// to the main menu without any alert.
		LoadBalancingClient.stopServer();
		waitForScreen(FragmentMainMenu.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the server still down, the next join cannot connect and ends with the timeout
		// alert, followed by the main menu.
		openSetup(R.id.btnRandom2);
		waitFor("timeout alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.error_timeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitForScreen(FragmentMainMenu.class);
	}

	@Test
	public void turningThePhoneDuringAGameLeavesOneWatchOnTheGame() throws Exception {
		// The game container's inner classes have names that start with its class name and $.
		// Every thread running any of them counts as a watch on the game.
		String watch = FragmentUnityContainer.class.getName() + "$";
		Callable<Long> watching = () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(watch))).count();
		launchToMainMenu();
		click(R.id.btnFriends);
		waitForScreen(FragmentUnityContainer.class);
		long before = watching.call();
		// recreate rebuilds the activity and its fragments as a rotation does. One second later
		// the watch count must equal the earlier count, so the old container's watch has stopped
		// by the time the new one runs.
		controller.recreate();
		activity = controller.get();
		waitForScreen(FragmentUnityContainer.class);
		pass(1000);
		assertEquals(before, (long) watching.call());
		gameWrites("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}");
		waitForScreen(FragmentMainMenu.class);
	}

	@Test
	public void serverLostOnTheTeamsScreenReturnsToMenuWithoutTheCountdown() throws Exception {
		launchToMainMenu();
		skipInstructions();
		// A single other phone forms the two-player room with this one, and as master its event
		// carries the team split.
		LoadBalancingClient master = phone("Ann", 2, 2);
		openSetup(R.id.btnRandom2);
		waitFor("in a room", () -> PhotonController.getInstance().getState() == 3);
		master.opRaiseEvent(PhotonController.EVENT_TEAMS, "{\"HOME\":[1],\"VISITOR\":[2]}");
		waitForScreen(FragmentStartGame.class);
		// Losing the server while the teams screen is up sends the app back to the menu.
		LoadBalancingClient.stopServer();
		waitForScreen(FragmentMainMenu.class);
		PopupWindow before = latestPopup();
		// 6000 ms is longer than the 5 s before the countdown appears, so a countdown still
		// scheduled would have opened a new popup by now.
		pass(6000);
		assertEquals(before, latestPopup());
		assertTrue(screen() instanceof FragmentMainMenu);
	}
}

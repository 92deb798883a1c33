package com.dalritix.arsoccer.photon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.game.PlayerDescriptor;

import de.exitgames.api.loadbalancing.LoadBalancingClient;
import de.exitgames.api.loadbalancing.Player;
import de.exitgames.api.loadbalancing.Room;
import de.exitgames.api.loadbalancing.RoomInfo;
import de.exitgames.client.photon.TypedHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's Photon client. run() services the connection on its own thread until isRunning is
 * cleared, and hands what arrives to the PhotonController.
 */
public class PhotonClient extends LoadBalancingClient implements Runnable {
	private static final long SERVICE_INTERVAL = 50;

	public volatile boolean isRunning;

	private final PhotonController m_controller;

	PhotonClient(PhotonController controller) {
		m_controller = controller;
	}

	/**
	 * The player's stable id ("ssid"), made once and kept in the default preferences. The game
	 * server keeps avatars and stats under it.
	 */
	public static synchronized String getPlayerId() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
		String ssid = sharedPref.getString("ssid", null);
		if (ssid == null) {
			ssid = UUID.randomUUID().toString();
			sharedPref.edit().putString("ssid", ssid).commit();
		}
		return ssid;
	}

	@Override
	public void run() {
		isRunning = true;
		while (isRunning) {
			service();
			try {
				Thread.sleep(SERVICE_INTERVAL);
			} catch (InterruptedException e) {
				isRunning = false;
			}
		}
	}

	/**
	 * The local player, with its name, id and score as the profile holds them now.
	 */
	public synchronized Player getPlayer() {
		Player player = getLocalPlayer();
		PlayerDescriptor profile = ApplicationManager.playerDescriptor;
		player.m_customProperties.put("playerName", profile.playerName);
		player.m_customProperties.put("ssid", getPlayerId());
		player.m_customProperties.put("playerScore", String.valueOf(profile.points));
		return player;
	}

	@Override
	public boolean opJoinRandomRoom(TypedHashMap<String, Object> roomProperties, int maxPlayers) {
		// The room gets the player's properties as they are now.
		getPlayer();
		return super.opJoinRandomRoom(roomProperties, maxPlayers);
	}

	public TypedHashMap<String, RoomInfo> getRooms() {
		return getRoomList();
	}

	/** The master is the player of the room with the lowest id. */
	public boolean amIMaster() {
		Room room = getCurrentRoom();
		return room != null && Collections.min(room.getPlayers().keySet()) == getLocalPlayer().getID();
	}

	/**
	 * Splits the room's players into two teams, alternating in order of id, and returns them as
	 * {"HOME":[ids],"VISITOR":[ids]}.
	 */
	public String sendPlayersAndTeams() {
		List<Integer> ids = new ArrayList<Integer>(getCurrentRoom().getPlayers().keySet());
		Collections.sort(ids);
		JSONArray home = new JSONArray();
		JSONArray visitor = new JSONArray();
		for (int i = 0; i < ids.size(); i++)
			(i % 2 == 0 ? home : visitor).put(ids.get(i));
		JSONObject teams = new JSONObject();
		try {
			teams.put("HOME", home);
			teams.put("VISITOR", visitor);
		} catch (Exception e) {
			Log.e("ARSoccerWC", "Teams not built", e);
		}
		return teams.toString();
	}

	@Override
	protected void onStateChange(int state) {
		m_controller.onStateChange(state);
	}

	@Override
	protected void onRoomChanged() {
		m_controller.onRoomChanged();
	}

	@Override
	protected void onEvent(byte code, Object content, int senderId) {
		m_controller.onEvent(code, content);
	}

	@Override
	protected void onDisconnect(int cause) {
		m_controller.onDisconnect(cause);
	}
}

package com.dalritix.arsoccer.photon;

import android.os.Handler;
import android.os.Looper;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.game.GameDescriptor;

import de.exitgames.api.loadbalancing.LoadBalancingClient;
import de.exitgames.api.loadbalancing.Player;
import de.exitgames.api.loadbalancing.Room;
import de.exitgames.client.photon.TypedHashMap;

/**
 * The app's single connection to Photon. It joins random rooms for the current game and passes
 * what happens to its listener, on the UI thread, where the listener changes screens.
 */
public class PhotonController {
	public interface PhotonListener {
		/** reason 0: disconnect asked with notification; 2: the server dropped the client. */
		void onDisconnected(int reason);
		void onUpdateRoomList();
		void onTeamsSet(String teamSet);
		void onTimeout();
	}

	/** Event that carries the master's team split to the other players. */
	public static final byte EVENT_TEAMS = 1;

	private static PhotonController s_instance;

	private final PhotonClient m_client = new PhotonClient(this);
	private final Handler m_uiThread = new Handler(Looper.getMainLooper());
	private PhotonListener m_listener;
	private boolean m_joinRandomRoom;
	private boolean m_notifyDisconnect;

	public static synchronized PhotonController getInstance() {
		if (s_instance == null)
			s_instance = new PhotonController();
		return s_instance;
	}

	public void setListener(PhotonListener listener) {
		m_listener = listener;
	}

	public PhotonClient getClient() {
		return m_client;
	}

	/**
	 * Connects. With joinRandomRoom, it then joins, or creates, a random room of the current game
	 * type for the game's number of players.
	 */
	public void connect(boolean joinRandomRoom) {
		m_joinRandomRoom = joinRandomRoom;
		m_notifyDisconnect = false;
		m_client.connect();
	}

	/**
	 * Leaves the room and disconnects. With notify, the listener then gets onDisconnected(0), at
	 * once when there was no connection.
	 */
	public void disconnect(boolean notify) {
		m_notifyDisconnect = notify;
		m_joinRandomRoom = false;
		if (!m_client.disconnect() && notify && m_listener != null)
			m_listener.onDisconnected(0);
	}

	/** 0 disconnected, 1 connecting, 2 in the lobby, 3 in a room. */
	public int getState() {
		return m_client.getState();
	}

	/** Sends the master's team split to the other players of the room, and to this listener. */
	public void teamSet(String teams) {
		m_client.opRaiseEvent(EVENT_TEAMS, teams);
		if (m_listener != null)
			m_listener.onTeamsSet(teams);
	}

	public Player getPlayerWithId(int id) {
		Room room = m_client.getCurrentRoom();
		return room == null ? null : room.getPlayers().get(id);
	}

	void onStateChange(int state) {
		if (state == LoadBalancingClient.STATE_IN_LOBBY && m_joinRandomRoom) {
			m_joinRandomRoom = false;
			GameDescriptor game = ApplicationManager.gameDescriptor;
			TypedHashMap<String, Object> roomProperties = new TypedHashMap<String, Object>();
			roomProperties.put("gameType", game.gameType);
			m_client.opJoinRandomRoom(roomProperties, game.getMaxPlayersForGame());
		}
		onRoomChanged();
	}

	void onRoomChanged() {
		m_uiThread.post(new Runnable() {
			public void run() {
				if (m_listener != null)
					m_listener.onUpdateRoomList();
			}
		});
	}

	void onEvent(byte code, final Object content) {
		if (code != EVENT_TEAMS)
			return;
		m_uiThread.post(new Runnable() {
			public void run() {
				if (m_listener != null)
					m_listener.onTeamsSet((String) content);
			}
		});
	}

	void onDisconnect(final int cause) {
		final boolean notify = m_notifyDisconnect;
		m_uiThread.post(new Runnable() {
			public void run() {
				if (m_listener == null)
					return;
				if (cause == LoadBalancingClient.CAUSE_TIMEOUT)
					m_listener.onTimeout();
				else if (cause == LoadBalancingClient.CAUSE_SERVER_DROPPED)
					m_listener.onDisconnected(2);
				else if (notify)
					m_listener.onDisconnected(0);
			}
		});
	}
}

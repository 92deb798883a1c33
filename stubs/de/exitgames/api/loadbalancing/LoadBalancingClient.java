/*
 * Stand-in for the Photon LoadBalancing client library and for the Photon game server, written
 * for this project (it is not the real SDK). The "server" lives in this process: rooms are shared
 * by every client object, so a second client created by a run or a test is another phone that
 * joins the same random room. stopServer() takes the server down as a real one goes down: the
 * clients in it are dropped, and connecting while it is down times out. startServer() brings it
 * back, empty.
 *
 * Requests (connect, join, raise an event, disconnect) go to the server at once; what the
 * server sends back waits in the client's inbox until service() hands it to the callbacks, on the
 * thread that calls service().
 */
package de.exitgames.api.loadbalancing;

import de.exitgames.client.photon.TypedHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoadBalancingClient {
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_IN_LOBBY = 2;
	public static final int STATE_JOINED = 3;

	public static final int CAUSE_NONE = 0;
	public static final int CAUSE_TIMEOUT = 1;
	public static final int CAUSE_SERVER_DROPPED = 2;

	public static final long CONNECT_TIMEOUT_MS = 4000;

	/** Server state, guarded by SERVER. */
	private static final Object SERVER = new Object();
	private static boolean s_serverUp = true;
	private static final List<LoadBalancingClient> s_connected = new ArrayList<LoadBalancingClient>();
	private static final Map<String, ServerRoom> s_rooms = new LinkedHashMap<String, ServerRoom>();
	private static int s_roomCounter;

	private static class ServerRoom {
		final String name;
		final Map<String, Object> properties;
		final int maxPlayers;
		final LinkedHashMap<Integer, LoadBalancingClient> members = new LinkedHashMap<Integer, LoadBalancingClient>();
		/** Each player's custom properties as it joined. */
		final Map<Integer, Map<String, Object>> playerProperties = new LinkedHashMap<Integer, Map<String, Object>>();
		int nextPlayerId = 1;

		ServerRoom(String name, Map<String, Object> properties, int maxPlayers) {
			this.name = name;
			this.properties = properties;
			this.maxPlayers = maxPlayers;
		}
	}

	private final ConcurrentLinkedQueue<Runnable> m_inbox = new ConcurrentLinkedQueue<Runnable>();
	private final Player m_localPlayer = new Player(-1, true);
	private volatile int m_state = STATE_DISCONNECTED;
	private volatile Room m_room;
	private long m_connectStarted;
	/** The room this client is in, as the server sees it. Guarded by SERVER. */
	private ServerRoom m_serverRoom;

	public static void stopServer() {
		synchronized (SERVER) {
			s_serverUp = false;
			for (final LoadBalancingClient client : s_connected) {
				client.m_serverRoom = null;
				client.m_inbox.add(new Runnable() {
					public void run() {
						client.dropped(CAUSE_SERVER_DROPPED);
					}
				});
			}
			s_connected.clear();
			s_rooms.clear();
		}
	}

	public static void startServer() {
		synchronized (SERVER) {
			s_serverUp = true;
		}
	}

	public int getState() {
		return m_state;
	}

	public Player getLocalPlayer() {
		return m_localPlayer;
	}

	/** The joined room as this client last heard of it, or null outside a room. */
	public Room getCurrentRoom() {
		return m_room;
	}

	/** The rooms that can still be joined. */
	public TypedHashMap<String, RoomInfo> getRoomList() {
		TypedHashMap<String, RoomInfo> list = new TypedHashMap<String, RoomInfo>();
		synchronized (SERVER) {
			for (ServerRoom room : s_rooms.values()) {
				if (room.members.size() < room.maxPlayers)
					list.put(room.name, new RoomInfo(room.name, room.maxPlayers, room.members.size()));
			}
		}
		return list;
	}

	/**
	 * Starts connecting. With the server up the client reaches the lobby at its next service();
	 * with the server down it times out after CONNECT_TIMEOUT_MS.
	 */
	public boolean connect() {
		if (m_state != STATE_DISCONNECTED)
			return false;
		m_state = STATE_CONNECTING;
		m_connectStarted = System.currentTimeMillis();
		synchronized (SERVER) {
			if (s_serverUp) {
				s_connected.add(this);
				m_inbox.add(new Runnable() {
					public void run() {
						changeState(STATE_IN_LOBBY);
					}
				});
			}
		}
		return true;
	}

	/**
	 * Joins an open room with the same properties and number of players, or creates one when there
	 * is none. The first player of a room gets id 1, the next 2, and so on.
	 */
	public boolean opJoinRandomRoom(TypedHashMap<String, Object> roomProperties, int maxPlayers) {
		synchronized (SERVER) {
			if (!s_connected.contains(this) || m_serverRoom != null)
				return false;
			ServerRoom room = null;
			for (ServerRoom r : s_rooms.values()) {
				if (r.maxPlayers == maxPlayers && r.members.size() < maxPlayers && r.properties.equals(roomProperties)) {
					room = r;
					break;
				}
			}
			if (room == null) {
				room = new ServerRoom("room" + (++s_roomCounter), new LinkedHashMap<String, Object>(roomProperties), maxPlayers);
				s_rooms.put(room.name, room);
			}
			room.playerProperties.put(room.nextPlayerId, new LinkedHashMap<String, Object>(m_localPlayer.m_customProperties));
			room.members.put(room.nextPlayerId++, this);
			m_serverRoom = room;
			publish(room);
		}
		return true;
	}

	/** Sends the event to every other player in the room. */
	public boolean opRaiseEvent(final byte code, final Object content) {
		synchronized (SERVER) {
			if (m_serverRoom == null)
				return false;
			int senderId = 0;
			for (Map.Entry<Integer, LoadBalancingClient> member : m_serverRoom.members.entrySet()) {
				if (member.getValue() == this)
					senderId = member.getKey();
			}
			final int sender = senderId;
			for (final LoadBalancingClient member : m_serverRoom.members.values()) {
				if (member != this) {
					member.m_inbox.add(new Runnable() {
						public void run() {
							member.onEvent(code, content, sender);
						}
					});
				}
			}
		}
		return true;
	}

	/** Leaves the room, if any, and the server. Returns false when already disconnected. */
	public boolean disconnect() {
		if (m_state == STATE_DISCONNECTED)
			return false;
		synchronized (SERVER) {
			leaveServerRoom();
			s_connected.remove(this);
			m_inbox.add(new Runnable() {
				public void run() {
					dropped(CAUSE_NONE);
				}
			});
		}
		return true;
	}

	/** Hands what the server sent to the callbacks, and times out a connect to a server that is down. */
	public void service() {
		Runnable message;
		while ((message = m_inbox.poll()) != null)
			message.run();
		if (m_state == STATE_CONNECTING && System.currentTimeMillis() - m_connectStarted > CONNECT_TIMEOUT_MS) {
			synchronized (SERVER) {
				if (s_connected.contains(this))
					return;
			}
			dropped(CAUSE_TIMEOUT);
		}
	}

	/** Called by service() when the client reaches a new state (lobby or room). */
	protected void onStateChange(int state) {
	}

	/** Called by service() when a player joins or leaves the room. */
	protected void onRoomChanged() {
	}

	/** Called by service() for an event that another player of the room raised. */
	protected void onEvent(byte code, Object content, int senderId) {
	}

	/** Called by service() when the client is disconnected, with one of the CAUSE_ values. */
	protected void onDisconnect(int cause) {
	}

	private void changeState(int state) {
		if (m_state == STATE_DISCONNECTED)
			return;
		m_state = state;
		onStateChange(state);
	}

	private void dropped(int cause) {
		m_room = null;
		m_state = STATE_DISCONNECTED;
		onDisconnect(cause);
	}

	/** Server side; called with SERVER held. */
	private void leaveServerRoom() {
		ServerRoom room = m_serverRoom;
		if (room == null)
			return;
		for (Map.Entry<Integer, LoadBalancingClient> member : room.members.entrySet()) {
			if (member.getValue() == this) {
				room.members.remove(member.getKey());
				room.playerProperties.remove(member.getKey());
				break;
			}
		}
		m_serverRoom = null;
		if (room.members.isEmpty())
			s_rooms.remove(room.name);
		else
			publish(room);
	}

	/** Server side; sends every member of the room its own view of the players. */
	private static void publish(ServerRoom room) {
		for (Map.Entry<Integer, LoadBalancingClient> member : room.members.entrySet()) {
			final LoadBalancingClient client = member.getValue();
			final int localId = member.getKey();
			final String roomName = room.name;
			final int maxPlayers = room.maxPlayers;
			final Map<Integer, Map<String, Object>> properties = new LinkedHashMap<Integer, Map<String, Object>>(room.playerProperties);
			client.m_inbox.add(new Runnable() {
				public void run() {
					client.joined(roomName, maxPlayers, localId, properties);
				}
			});
		}
	}

	private void joined(String roomName, int maxPlayers, int localId, Map<Integer, Map<String, Object>> properties) {
		synchronized (SERVER) {
			if (m_serverRoom == null || !m_serverRoom.name.equals(roomName))
				return;
		}
		TypedHashMap<Integer, Player> players = new TypedHashMap<Integer, Player>();
		m_localPlayer.m_id = localId;
		for (Map.Entry<Integer, Map<String, Object>> entry : properties.entrySet()) {
			Player player = m_localPlayer;
			if (entry.getKey() != localId) {
				player = new Player(entry.getKey(), false);
				player.m_customProperties.putAll(entry.getValue());
			}
			players.put(entry.getKey(), player);
		}
		m_room = new Room(roomName, maxPlayers, players);
		if (m_state == STATE_JOINED)
			onRoomChanged();
		else
			changeState(STATE_JOINED);
	}
}

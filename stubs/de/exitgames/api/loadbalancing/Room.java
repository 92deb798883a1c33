/*
 * Stand-in for a joined Photon room: one client's view of the room's players (see
 * LoadBalancingClient). Each update of the room gives the client a new Room.
 */
package de.exitgames.api.loadbalancing;

import de.exitgames.client.photon.TypedHashMap;

public class Room extends RoomInfo {
	private final TypedHashMap<Integer, Player> m_players;

	Room(String name, int maxPlayers, TypedHashMap<Integer, Player> players) {
		super(name, maxPlayers, players.size());
		m_players = players;
	}

	public TypedHashMap<Integer, Player> getPlayers() {
		return m_players;
	}
}

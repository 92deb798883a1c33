/*
 * Stand-in for a Photon room as listed in the lobby (see LoadBalancingClient).
 */
package de.exitgames.api.loadbalancing;

public class RoomInfo {
	protected final String m_name;
	protected final int m_maxPlayers;
	protected final int m_playerCount;

	RoomInfo(String name, int maxPlayers, int playerCount) {
		m_name = name;
		m_maxPlayers = maxPlayers;
		m_playerCount = playerCount;
	}

	public String getName() {
		return m_name;
	}

	@Override
	public String toString() {
		return m_name + " " + m_playerCount + "/" + m_maxPlayers;
	}
}

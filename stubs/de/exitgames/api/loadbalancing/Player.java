/*
 * Stand-in for a Photon player (see LoadBalancingClient). The id is the player's number in its
 * room; the custom properties travel with the player to the other clients of the room.
 */
package de.exitgames.api.loadbalancing;

import de.exitgames.client.photon.TypedHashMap;

public class Player {
	public TypedHashMap<String, Object> m_customProperties = new TypedHashMap<String, Object>();
	public boolean m_isLocal;
	int m_id;

	Player(int id, boolean isLocal) {
		m_id = id;
		m_isLocal = isLocal;
	}

	public int getID() {
		return m_id;
	}

	/**
	 * The stand-in has no nicknames: callers fall back to the "playerName" custom property.
	 */
	public String getName() {
		return null;
	}

	public boolean isLocal() {
		return m_isLocal;
	}

	@Override
	public String toString() {
		return m_id + " " + m_customProperties;
	}
}

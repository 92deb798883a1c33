/*
 * Stand-in for the Photon client library's typed map: a plain HashMap.
 */
package de.exitgames.client.photon;

import java.util.HashMap;

public class TypedHashMap<K, V> extends HashMap<K, V> {
}

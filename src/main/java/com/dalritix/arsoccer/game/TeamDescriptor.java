/*
 * Holds one team's names, uniform code and bot count, and turns them into the LOCAL_* or
 * VISITING_* key table used in the match init JSON.
 */
package com.dalritix.arsoccer.game;

import java.util.Hashtable;

public class TeamDescriptor {
    public String teamFullName;
    public String teamShortName;
    public String teamUniform;
    public int teamBots;

    public static final int LOCAL   = 1;
    public static final int VISITOR = 2;

    /**
     * The short name is the first three characters, upper-cased by the main constructor, so
     * "Visitors" gives "VIS"; a full name shorter than three characters throws.
     */
    public TeamDescriptor(String fullName, String uniform) {
        this(fullName, fullName.substring(0, 3), uniform);
    }

    public TeamDescriptor(String fullName, String shortName, String uniform) {
        this(fullName, shortName, uniform, 0);
    }

    public TeamDescriptor(String fullName, String shortName, String uniform, int bots) {
        teamFullName = fullName;
        teamShortName = shortName.toUpperCase();
        teamUniform = uniform;
        teamBots = bots;
    }

    /**
     * Any value other than LOCAL selects the VISITING_* keys. teamBots is left out, and a null
     * field makes Hashtable.put throw.
     */
    public Hashtable<String, String> asHashtable(int team) {

        String kTeamFullName = (team==TeamDescriptor.LOCAL)?"LOCAL_TEAM_FULL_NAME":"VISITING_TEAM_FULL_NAME";
        String kTeamShortName = (team==TeamDescriptor.LOCAL)?"LOCAL_TEAM_SHORT_NAME":"VISITING_TEAM_SHORT_NAME";
        String kTeamUniform = (team==TeamDescriptor.LOCAL)?"LOCAL_TEAM_UNIFORM":"VISITING_TEAM_UNIFORM";

        Hashtable<String, String> val = new Hashtable<String, String>();
        val.put(kTeamFullName, teamFullName);
        val.put(kTeamShortName, teamShortName);
        val.put(kTeamUniform, teamUniform);

        return val;
    }
}

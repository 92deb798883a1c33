/*
 * Holds one tournament_teams row as three strings read by position, so the cursor must select the
 * columns in COLUMNS order.
 */
package com.dalritix.arsoccer.database;

import android.database.Cursor;

public class DBTournamentTeam  {
    public static final String TABLE_NAME = "tournament_teams";
    public  static final String[] COLUMNS = {"teamId", "teamName","mobilePhone"};

    public String teamId;
    public String teamName;
    public String mobilePhone;

    public DBTournamentTeam ( Cursor dbCursor ) {
        teamId = dbCursor.getString(0);
        teamName = dbCursor.getString(1);
        mobilePhone = dbCursor.getString(2);
    }

}

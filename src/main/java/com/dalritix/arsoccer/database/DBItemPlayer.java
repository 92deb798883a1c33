/*
 * Holds one user_profile row as plain fields, plus the avatar decoded into an ARGB_8888 bitmap and
 * a score kept only in memory.
 */
package com.dalritix.arsoccer.database;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DBItemPlayer  {
    public static final String TABLE_NAME = "user_profile";
    public static final String[] COLUMNS = { "_id","userName", "userAvatar"};

    public int playerId;
    public String playerName;
    public byte[] playerAvatarData;
    public Bitmap playerImage;
    private int score;
    public DBItemPlayer( Cursor dbCursor ) {
        // Columns are read by position, so the cursor must select them in COLUMNS order.
        playerId = dbCursor.getInt(0);
        playerName = dbCursor.getString(1);
        playerAvatarData = dbCursor.getBlob(2);
        initializeBitmap();
        // The score starts at zero on every load and is never written back to the table.
        score=0;
    }


    private void initializeBitmap() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = conf;
        // A null blob leaves playerImage null.
        if (playerAvatarData!=null)
            playerImage = BitmapFactory.decodeByteArray(playerAvatarData, 0, playerAvatarData.length, options);
    }       

public void addScore( int points ) {
    score+=points;
}
    public int getScore() {
        return score;
    }

    public void resetScore() {
        score = 0;
    }


}

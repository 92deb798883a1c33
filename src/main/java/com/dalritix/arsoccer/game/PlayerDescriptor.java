/*
 * Keeps a player's name, hair and body ids, point total and avatar, saving them in the default
 * SharedPreferences and the avatar as a PNG in a private app file. The Context constructor loads
 * all of this for the device's own player and starts an avatar upload when a custom avatar is not
 * yet marked as updated. The String constructors only fill memory for other players. set,
 * addPoints and setAvatar write each change back with a synchronous commit.
 */
package com.dalritix.arsoccer.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.AsyncAvatarUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PlayerDescriptor {
    public String  playerName;
    public Bitmap  playerAvatar;
    public boolean customAvatar;
    public boolean avatarUpdated;

    public int hairId;
    public int bodyId;

    public int     points;

    public String playerNode;

    /**
     * Defaults apply on the first run: 1000 points and ids of 1. Preferences come from the given
     * context, but the avatar file is read through ApplicationManager's context, so that context
     * must be available. Loading the avatar sets customAvatar, which the upload check then reads,
     * so the order of these calls matters.
     */
    public PlayerDescriptor(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        playerName = sharedPref.getString("userName", context.getResources().getString(R.string.default_player_name));
        hairId = sharedPref.getInt("hairId", 1);
        bodyId = sharedPref.getInt("bodyId", 1);
        points = sharedPref.getInt("points", 1000);
        avatarUpdated = sharedPref.getBoolean("avatarUpdated", false);

        playerAvatar = getAvatarFromDisk();

        uploadAvatarToServer();
    }

    // Constuctor
    public PlayerDescriptor(String userName) {
        this(userName, null);
    }

    // Constructor
    public PlayerDescriptor(String pUserName, Bitmap pAvatar) {
        playerName = pUserName;
        // Another player's avatar stays in memory: the saved file is this player's own.
        playerAvatar = pAvatar;
    }

    public void set(String userName, int headNumber, int shirtNumber) {
        this.set(userName, headNumber, shirtNumber, null);
    }

    /**
     * Saves name and ids in one commit before the avatar; a null avatar leaves the current one and
     * its file unchanged.
     */
    public void set(String userName, int headNumber, int shirtNumber, Bitmap avatar) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
        playerName = userName;
        hairId = headNumber;
        bodyId = shirtNumber;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userName", userName);
        editor.putInt("hairId", headNumber);
        editor.putInt("bodyId", shirtNumber);
        editor.commit();

        if (avatar!=null) {
            setAvatar(avatar);
        }
    }

    /**
     * Adds the amount, which is 0 after a lost game, and stores the new total at once so it
     * survives a restart.
     */
    public void addPoints(int pPoints) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
        points += pPoints;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("points", points);
        editor.commit();
    }

    /**
     * The in-memory avatar changes even when saving fails. Only a successful save clears the
     * avatarUpdated flag in preferences and memory and starts a new upload. Passing null deletes
     * the file, saveAvatar returns false, and none of those steps follow.
     */
    public void setAvatar(Bitmap pAvatar) {
        playerAvatar = pAvatar;

        if (saveAvatar(pAvatar)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("avatarUpdated", false);
            editor.commit();
            customAvatar = true;
            avatarUpdated = false;
            uploadAvatarToServer();
        }
    }

    /**
     * Returns the saved avatar, or the bundled select_avatar image when the file is missing,
     * cannot be decoded or an exception occurs; customAvatar ends true only when a saved file
     * decoded.
     */
    private Bitmap getAvatarFromDisk() {
        Bitmap retVal = null;
        try {
            String filename = "arsoccer_avatar";
            String filePath = ApplicationManager.getContext().getFilesDir() + "/" + filename;
            File f = new File(filePath);

            if(f.exists()) {
                customAvatar = true;
                // a file is found
                retVal = BitmapFactory.decodeFile(filePath);
                // A corrupt or truncated file decodes to null: the default avatar is used instead.
                if (retVal == null) {
                    customAvatar = false;
                    retVal = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar);
                }
            } else {
                // will created a default avatar
                customAvatar = false;
                retVal = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal = BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar);
            customAvatar = false;
        }

        return retVal;
    }

    /**
     * The finally block closes the file even when the write throws; the exception then reaches the
     * catch and the method returns false. It returns true only after a complete write.
     */
    private boolean saveAvatar(Bitmap avatar) {
        boolean bSaved = false;
        try {
            String filename = "arsoccer_avatar";
            if (avatar==null) {
                ApplicationManager.getContext().deleteFile(filename);
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);

                FileOutputStream outputStream;

                outputStream = ApplicationManager.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    outputStream.write(stream.toByteArray());
                } finally {
                    outputStream.close();
                }

                bSaved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSaved;
    }

    /**
     * Starts an upload only for a custom avatar that is not yet marked as updated.
     */
    public void uploadAvatarToServer() {
        if (customAvatar && !avatarUpdated) {
            AsyncAvatarUpdate aau = new AsyncAvatarUpdate("http://arsoccer.example/avatars/");
            aau.execute(new String[]{null, null, null});
        }
    }
}

/*
 * Gives the app one shared handle to a SQLite database that ships as an app asset and holds the
 * player profile, the tournament teams and an age-check record. initialize() builds the shared
 * instance, copies the bundled file to DB_PATH when no readable database is found there, and opens
 * it read-write into database. Every query method after that uses this field, so initialize() must
 * run before getInstance() is used. Player and team rows are cached in two Vectors, which reload
 * when empty or when a write method forces a refresh. The tables come from the copied file, not
 * from onCreate or onUpgrade.
 */
package com.dalritix.arsoccer.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DBEngine extends SQLiteOpenHelper {
	/**
	 * Set only by initialize(), and null until then.
	 */
	private static DBEngine _instance = null;
	private static String DB_PATH = "/data/data/com.dalritix.arsoccer/databases/";
	private static String DB_NAME = "arsoccer.sqlite";
	private SQLiteDatabase database;
	private Context m_context;
	public final String language = "en"; 
	
	/**
	 * Filled by getStoredPlayers. The same Vector object is handed to callers, so they see later
	 * reloads in place.
	 */
	private final Vector<DBItemPlayer> m_players;
	private final Vector<DBTournamentTeam> m_tournamentTeams;

	public DBEngine(Context context, String name) { 
		super(context, name, null, 3);
		m_players = new Vector<DBItemPlayer>();
		m_tournamentTeams = new Vector<DBTournamentTeam>();
		m_context = context;
	}
	public static void initialize(Context context) {
		String dbName = context.getAssets()+DBEngine.DB_NAME;
        _instance = new DBEngine(context, dbName);
        // The copy must finish before the read-write open below, which expects a file at DB_PATH.
        try {
            _instance.createDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
            _instance.openDataBase();
	    } catch(SQLException sqle){
	        throw sqle;
	    }
	}
	
	public static DBEngine getInstance() {
		return _instance;
	}
	
	public void createDatabase() throws IOException { 
		boolean dbExist = checkDataBase();
		if(!dbExist){ 
            // Has the helper open its own database first, which leaves the app's databases
            // directory in place for the copy to write into.
            this.getReadableDatabase();
			try { 
				copyDataBase(); 
			} catch (IOException e) { 
	    		throw new Error("Error copying database");
	    	} 
	    } 
	}
    
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;

    	// Any SQLiteException here, for a file that is absent or unreadable, is taken as no
    	// database and leads to a copy.
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){ 
    		//database does't exist yet.
    	}

    	if(checkDB != null){ 
    		checkDB.close(); 
    	}

    	return checkDB != null ? true : false;
    }
    
	private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
		InputStream myInput = m_context.getAssets().open("database/"+ DB_NAME); 
		//Open the empty db as the output stream
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName); 
		//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
        // read returns -1 at the end of the asset. Each pass writes only the bytes actually read,
        // up to 1024.
        while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
    }
    
    public void openDataBase() throws SQLException{ 
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// The copied file is opened directly by path, not through the helper, and is kept in
    	// database for all queries.
    	database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
	@Override 
	public synchronized void close() { 
    	    if(database != null) { 
    		    database.close(); 
        }
    	    super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBENGINE", "On Create required!");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		Log.d("DBENGINE", "On Update Rquired!!");
	}
	public void setDatabase(SQLiteDatabase db) {
		database = db;
	}
	public SQLiteDatabase getDatabase() {
		return database;
	}
	public void ageVerified() {
		// Each call adds another row with a fixed birthdate. isAgeVerified only checks that some
		// row exists.
		ContentValues cv = new ContentValues();
		cv.put("birthdate", "1970-12-14");
		database.insert("AGE_VERIFIED", null, cv);
	}
	public boolean isAgeVerified() {
		String[] cols = { "birthdate" };
		Cursor cursor = database.query("AGE_VERIFIED", cols, null, null, null, null, null);
		
		// Any row at all counts as verified.
		boolean res = cursor.getCount() > 0;
		cursor.close();
		return res;				
	}

    public Vector<DBItemPlayer> getStoredPlayers() {
        return getStoredPlayers(false);
    }
    public Vector<DBItemPlayer> getStoredPlayers(boolean forceRenew) {
        // An empty cache is treated as not loaded, so with an empty table every call queries
        // again.
        if (forceRenew || m_players.size() == 0) {
            m_players.removeAllElements();
            // Rows come back ordered by userName. DBItemPlayer reads the columns by position, so
            // they are selected in COLUMNS order.
            Cursor cursor = database.query( DBItemPlayer.TABLE_NAME,DBItemPlayer.COLUMNS, null, null, null, null, "userName" );
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DBItemPlayer newPlayer = new DBItemPlayer(cursor);
                    m_players.add(newPlayer);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return m_players;
    }
    public Vector<DBTournamentTeam> getStoredTournamentTeams() {
        return getStoredTournamentTeams(false);
    }
    public Vector<DBTournamentTeam> getStoredTournamentTeams(boolean forceRenew) {
        // Uses the same reload rule as the player cache, with rows ordered by teamName.
        if (forceRenew || m_tournamentTeams.size() == 0 ) {
            m_tournamentTeams.removeAllElements();
            Cursor cursor = database.query( DBTournamentTeam.TABLE_NAME,DBTournamentTeam.COLUMNS, null, null, null, null, "teamName" );
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DBTournamentTeam newTeam = new DBTournamentTeam(cursor);
                    m_tournamentTeams.add(newTeam);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return m_tournamentTeams;
    }

    public boolean addNewTeam( String teamId, String teamName, String userPhone )
    {
        boolean status=false;
        ContentValues cv = new ContentValues();
        // A null phone is stored as a fixed placeholder string.
        if (userPhone == null) {
            userPhone = "99999999";
        }
        cv.put(DBTournamentTeam.COLUMNS[0], teamId);
        cv.put(DBTournamentTeam.COLUMNS[1], teamName);
        cv.put(DBTournamentTeam.COLUMNS[2], userPhone );

        // insert returns the new row id, or -1 on failure, so only a positive id counts as
        // success.
        if (database.insert( DBTournamentTeam.TABLE_NAME, null, cv )>0) {
            status = true;
        }
        // The cache reloads even when the insert failed.
        getStoredTournamentTeams(true); //Refresh DB access object.
        return status;
    }


	public boolean addNewPlayer( String strPlayerName, byte[] imageInByte )    {
        // Every existing player row is removed first, so after this call the table holds only the
        // new profile.
        database.delete( DBItemPlayer.TABLE_NAME, null, null );
        ContentValues cv = new ContentValues();
		// _id is left out so that SQLite assigns it.
		cv.put(DBItemPlayer.COLUMNS[2], imageInByte);
		cv.put(DBItemPlayer.COLUMNS[1], strPlayerName);
        boolean status =  (database.insert( DBItemPlayer.TABLE_NAME, null, cv )>0) ? true:false;
        getStoredPlayers(true); //Refresh DB access object.
        return status;
	}
	
	public boolean addNewPlayer( String strPlayerName, Bitmap bitmap  )    {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 60 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 60, stream); 
		byte[] imageInByte = stream.toByteArray();
        return addNewPlayer(strPlayerName,imageInByte);
	}
    public void deletePlayer( DBItemPlayer player ) {
        // playerId is an int and is joined straight into the where clause. The cache reloads
        // afterwards.
        database.delete( DBItemPlayer.TABLE_NAME, "_id="+player.playerId, null);
        getStoredPlayers(true);
    }

    public boolean mustShowInstructions(Activity activity){
        // Instructions show unless the "hide" flag in the ARWorldSoccer preferences is true. A
        // missing flag reads as false.
        SharedPreferences settings = activity.getSharedPreferences("ARWorldSoccer", Context.MODE_PRIVATE);
        boolean hideCompleteInstructions = settings.getBoolean("hide", false);
        return !hideCompleteInstructions;
    }

}

/*
 * Holds the state of one soccer match on the device: type-driven settings (player count, bet, goal
 * limit, field, room type), two teams keyed by HOME and VISITOR with their descriptors and scores,
 * and the finish result. initializeGame must run first; it resets the players and calls
 * initForGameType, which clears the teams and fills in defaults for the type. The set...InitString
 * and get...String methods turn this state into JSON strings, reading the multiplayer client from
 * PhotonController where needed. gameFinished takes the end-of-match JSON once, works out the
 * local result from myTeam, and credits points to the application's player descriptor.
 */
package com.dalritix.arsoccer.game;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.photon.PhotonController;
import com.dalritix.arsoccer.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class GameDescriptor {

    /**
     * Lifecycle values for gameStatus; gameFinished checks for FINISHED so that a second report of
     * the same match is ignored.
     */
    public static final int GAMESTATUS_IDLE         = 0;
    public static final int GAMESTATUS_INITIALIZING = 1;
    public static final int GAMESTATUS_PLAYING      = 2;
    public static final int GAMESTATUS_FINISHED     = 3;

    public static final String       GAMEROOMTYPE_PRACTICE      = "practice";
    public static final String       GAMEROOMTYPE_RANDOM        = "random";
    public static final String       GAMEROOMTYPE_TOURNAMENT    = "tournament";
    public static final String       GAMEROOMTYPE_UNKNOWN       = null;

    /**
     * Values for gameResult as set by gameFinished; a draw ends as LOOSER because only a strictly
     * higher score for myTeam counts as a win.
     */
    public static final int GAMERESULT_NONE   = 0;
    public static final int GAMERESULT_WINNER = 1;
    public static final int GAMERESULT_LOOSER = 2;

    /**
     * FINISH_REASON values are compared case-insensitively in gameFinished; any reason other than
     * ERROR or ABANDON is scored from the team scores.
     */
    public static final String FINISH_REASON_EOG         = "END_OF_MATCH";
    public static final String FINISH_REASON_ABANDON     = "ABANDON";
    public static final String FINISH_REASON_ERROR       = "ERROR";

    public static final String FIELD_GRASS = "FIELD_GRASS";
    public static final String FIELD_SAND = "FIELD_SAND";
    public static final String FIELD_ICE = "FIELD_ICE";
    public static final String FIELD_PINBALL = "FIELD_PINBALL";

    /**
     * Keys for the two teams in m_teams, m_teamDescriptors and m_gameScore; myTeam holds one of
     * these.
     */
    public static final String HOME    = "TEAM_LOCAL";
    public static final String VISITOR = "TEAM_VISITING";

    /**
     * Goal limit written into the init strings; initializeGame resets it and the type switch then
     * sets it, so setMaxGoals only lasts if it is called after initializeGame.
     */
    private int gameMaxGoals;

    /**
     * A type value equals the number of players in the match, and initForGameType copies it
     * straight into gameMaxPlayers; for example, TYPE_4_RANDOM_PLAYERS gives 4.
     */
    public static final int TYPE_UNDEFINED      = 0;
    public static final int TYPE_PRACTICE       = 1;
    public static final int TYPE_2_RANDOM_PLAYERS = 2;
    public static final int TYPE_4_RANDOM_PLAYERS = 4;
    public static final int TYPE_8_RANDOM_PLAYERS = 8;

    /**
     * Per-player stake for each type; initForGameType multiplies it by gameMaxPlayers into
     * totalGameBet, e.g. 800 * 4 = 3200 for the 4-player type.
     */
    public static final int GAMEBET_2X2 = 200;
    public static final int GAMEBET_4X4 = 800;
    public static final int GAMEBET_8X8 = 2000;
    public static final int GAMEBET_FREE = 0;

    public static final int GAMEGOALS_2X2 = 3;
    public static final int GAMEGOALS_4X4 = 5;
    public static final int GAMEGOALS_8X8 = 5;
    public static final int GAMEGOALS_FREE = 999;

    /**
     * Null for undefined types, because GAMEROOMTYPE_UNKNOWN is null.
     */
    private String       gameRoomType;
    public  Drawable gameImage;
    public  int      gameStatus;
    public  int      gameType;
    public  String   gameFinishReason;
    /**
     * gameBet is the per-player stake, totalGameBet the whole pot, and wonPoints the last amount
     * credited by setupNewPlayerPoints.
     */
    public  int      gameBet;
    public  int      totalGameBet;
    public  int      wonPoints;
    public  int      totalPlayers;
    public  int      gameResult;
    public  String   fieldType;
    public String gameId;

    /**
     * Resets counts and the player list, then initForGameType overwrites gameMaxGoals for every
     * known type, so the GAMEGOALS_FREE set here only survives for TYPE_UNDEFINED or an unknown
     * type.
     */
    public void initializeGame(int type) {
        gameType     = type;
        totalPlayers = 0;
        gameStatus   = GAMESTATUS_IDLE;
        gameMaxGoals = GAMEGOALS_FREE;

        playersList.removeAllElements();

        initForGameType();
    }

    public void setGameStatus(int status) {
        gameStatus = status;
    }

    public void addPlayer(PlayerDescriptor player) {
        playersList.add(player);
    }



    public void removePlayer(PlayerDescriptor player) {
        playersList.remove(player);
    }

    /**
     * Removes only the first player whose playerNode matches; the break stops the scan right after
     * the removal, so the shifted indexes are never read.
     */
    public void removePlayer(String player) {
        for (int i = 0; i < playersList.size(); i++) {
            if (playersList.elementAt(i).playerNode.equals(player)) {
                playersList.remove(i);
                break;
            }
        }
    }

   /**
    * Set from gameType in initForGameType, and raised to 2 by setupNewPlayerPoints when a winner's
    * share is computed with fewer players.
    */
   private int gameMaxPlayers;



    //gets
    public int getMaxPlayersForGame() {
        return gameMaxPlayers;
    }

    public int getMaxGoalsForGame() {
        return gameMaxGoals;
    }
    public String getGameRoomType() {return gameRoomType;}

    /////

    public HashMap<String, ArrayList<de.exitgames.api.loadbalancing.Player>> m_teams = new HashMap<String, ArrayList<de.exitgames.api.loadbalancing.Player>>();
    public HashMap<String, TeamDescriptor> m_teamDescriptors = new HashMap<String, TeamDescriptor>();

    /**
     * Final score for each team; clearTeams puts 0 under both keys and gameFinished overwrites
     * them.
     */
    private HashMap<String, Integer> m_gameScore = new HashMap<String, Integer>();

    private String m_pInitString;
    /**
     * Team key of the local player, set by addPlayerToTeam; gameFinished compares it with HOME and
     * VISITOR to decide a win or a loss.
     */
    private String myTeam;

    /**
     * Players added through addPlayer, kept apart from the Photon players grouped in m_teams.
     */
    private Vector<PlayerDescriptor> playersList = new Vector<PlayerDescriptor>();

    /**
     * Uniform codes drawn by getRandomUniform; both teams pick from this same list.
     */
    public static final String[] UNIFORMS = new String[]{"U01", "U02", "U03", "U04", "U05", "U06", "U07", "U08", "U09",
        "U10", "U11", "U12", "U13", "U14", "U15", "U16", "arg", "bra", "eng", "fra", "ger", "ita", "kor", "nig", "ven"};

    // Constructor
    public GameDescriptor() {
        super();
    }

    /**
     * An existing descriptor is updated in place, so any reference already taken from
     * getTeamDescriptorForTeam sees the new values and keeps its teamBots. The in-place path
     * stores shortName as given, while a new descriptor upper-cases it and starts with 0 bots.
     */
    public void setTeamDescription(String team, String fullName, String shortName, String uniform) {
        TeamDescriptor teamDescriptor = m_teamDescriptors.get(team);
        if (teamDescriptor==null) {
            teamDescriptor = new TeamDescriptor(fullName, shortName, uniform);
        } else {
            teamDescriptor.teamFullName = fullName;
            teamDescriptor.teamShortName = shortName;
            teamDescriptor.teamUniform = uniform;
        }

        m_teamDescriptors.put(team, teamDescriptor);
    }

    /**
     * clearTeams runs first, so the default names set below start from empty descriptors and both
     * scores are back at 0.
     */
    private void initForGameType() {
        clearTeams();

        // Max players (default)
        gameMaxPlayers = gameType;

        fieldType = FIELD_GRASS;
        // Game properties according to type
        switch(gameType) {
            case GameDescriptor.TYPE_PRACTICE:
                gameRoomType = GAMEROOMTYPE_PRACTICE;
                gameImage = null;
                gameBet = GAMEBET_FREE;
                gameMaxGoals = GAMEGOALS_FREE;

                // Every known type, practice included, draws a random field that replaces the
                // FIELD_GRASS set above; only the default branch keeps grass.
                fieldType = getRandomField();

                // Default team names
                initDefaultTeamNames();
                break;
            case GameDescriptor.TYPE_2_RANDOM_PLAYERS:
                gameRoomType = GAMEROOMTYPE_RANDOM;
                gameImage = null;
                gameBet = GAMEBET_2X2;
                gameImage = Utilities.getDrawable(R.drawable.random_2x2);
                gameMaxGoals = GAMEGOALS_2X2;

                fieldType = getRandomField();

                initDefaultTeamNames();
                break;
            case GameDescriptor.TYPE_4_RANDOM_PLAYERS:
                gameRoomType = GAMEROOMTYPE_RANDOM;
                gameImage = Utilities.getDrawable(R.drawable.random_4x4);
                gameBet = GAMEBET_4X4;
                gameMaxGoals = GAMEGOALS_4X4;

                fieldType = getRandomField();

                initDefaultTeamNames();
                break;
            case GameDescriptor.TYPE_8_RANDOM_PLAYERS:
                gameRoomType = GAMEROOMTYPE_RANDOM;
                gameImage = Utilities.getDrawable(R.drawable.random_8x8);
                gameBet = GAMEBET_8X8;
                gameMaxGoals = GAMEGOALS_8X8;

                fieldType = getRandomField();

                initDefaultTeamNames();
                break;
            // For an undefined or unknown type there is no room type and no players, and gameBet
            // keeps its previous value, so totalGameBet becomes 0 through the multiplication by 0
            // players.
            case GameDescriptor.TYPE_UNDEFINED:
            default:
                gameImage = null;
                gameRoomType = GAMEROOMTYPE_UNKNOWN;
                gameMaxPlayers = 0;

                initDefaultTeamNames();
                break;
        }

        // Whole pot of the match: practice gives 0 * 1 = 0, and the 2-player type gives 200 * 2 =
        // 400.
        totalGameBet = gameBet * gameMaxPlayers;
    }

    /**
     * The home uniform is drawn first and passed as the exclusion for the visitor, so the two
     * teams never share a uniform code.
     */
    private void initDefaultTeamNames() {
        String uniformHome = getRandomUniform(null);
        String uniformVisitor = getRandomUniform(uniformHome);

        setTeamDescription(HOME, Utilities.getLocalizedString(R.string.home_default_long_name), Utilities.getLocalizedString(R.string.home_default_short_name), uniformHome);
        setTeamDescription(VISITOR, Utilities.getLocalizedString(R.string.visitor_default_long_name), Utilities.getLocalizedString(R.string.visitor_default_short_name), uniformVisitor);
    }

    public String getRandomField() {
        String fields[] = new String[]{FIELD_GRASS, FIELD_SAND, FIELD_ICE, FIELD_PINBALL};
        // Scales Math.random to [0, 1000) and takes the remainder by 4 to get an index from 0 to
        // 3; for example, 0.5127 gives 512.7 % 4 = 0.7, cast to index 0, FIELD_GRASS.
        return fields[(int)((Math.random() * 1000) % fields.length)];
    }

    /////

    public int getGameScoreForTeam(String team) {
        // Unboxing a missing entry throws, and the catch turns that into 0, so an unknown team key
        // reads as a score of 0.
        int score = 0;
        try {
            score = m_gameScore.get(team);
        }
        catch(Exception ex) {}

        return score;
    }

    public void clearTeams() {
        m_teams.clear();
        m_teamDescriptors.clear();
        // Both scores always exist after a clear.
        m_gameScore.put(HOME, 0);
        m_gameScore.put(VISITOR,0);
    }

    /**
     * Creates the team's list on first use, and a player added twice appears twice. When the
     * player is the local one, its team becomes myTeam, which gameFinished needs before it can
     * compare scores.
     */
    public void addPlayerToTeam(String team, de.exitgames.api.loadbalancing.Player player) {
        ArrayList<de.exitgames.api.loadbalancing.Player> teamPlayers = m_teams.get(team);
        if (teamPlayers==null) {
            teamPlayers = new ArrayList<de.exitgames.api.loadbalancing.Player>();
        }

        teamPlayers.add(player);

        m_teams.put(team, teamPlayers);

        if (player.isLocal()) {
            myTeam = team;
        }
    }

    public ArrayList<de.exitgames.api.loadbalancing.Player> getPlayersForTeam(String team) {
        return m_teams.get(team);
    }

    /**
     * Returns the key of the first team list that contains the player, or null when none does;
     * HashMap iteration order is not fixed, so a player in both lists may give either key.
     */
    private String getTeamIdForPlayer(de.exitgames.api.loadbalancing.Player client) {
        String team_id = null;
        Iterator<Map.Entry<String, ArrayList<de.exitgames.api.loadbalancing.Player>>> iterator = m_teams.entrySet().iterator();
        Map.Entry<String, ArrayList<de.exitgames.api.loadbalancing.Player>> teamPlayers;
        while (iterator.hasNext()) {
            teamPlayers = iterator.next();
            if (teamPlayers.getValue().contains(client)) {
                team_id = teamPlayers.getKey();
                break;
            }
        }

        return team_id;
    }

    public String getGameInitString() {
        return m_pInitString;
    }

    /**
     * Builds the practice init JSON without a network room: a fixed room id, the local player
     * always on HOME, freshly drawn uniforms rather than those in m_teamDescriptors, and zero bots
     * on both sides.
     */
    public void setPracticeGameInitString() {
        Hashtable<String, String> properties = new Hashtable<String, String>();

        String uniformHome = getRandomUniform(null);
        String uniformVisitor = getRandomUniform(uniformHome);

        properties.put("MATCH_ROOM_ID", "PRACTICE");
        properties.put("PLAYER_TEAM", HOME);
        properties.put("LOCAL_TEAM_FULL_NAME", Utilities.getLocalizedString(R.string.home_default_long_name));
        properties.put("LOCAL_TEAM_SHORT_NAME", Utilities.getLocalizedString(R.string.home_default_short_name));
        properties.put("LOCAL_TEAM_UNIFORM", uniformHome);
        properties.put("VISITING_TEAM_FULL_NAME",  Utilities.getLocalizedString(R.string.visitor_default_long_name));
        properties.put("VISITING_TEAM_SHORT_NAME", Utilities.getLocalizedString(R.string.visitor_default_short_name));
        properties.put("VISITING_TEAM_UNIFORM", uniformVisitor);

        // Numbers are added after the object is built from the string table, so they serialize as
        // JSON numbers rather than strings; any failure leaves an empty string.
        try {
            JSONObject props = new JSONObject(properties);
            props.put("MATCH_PLAYERS_NUMBER", getMaxPlayersForGame());
            props.put("MATCH_MAX_GOALS", getMaxGoalsForGame());
            props.put("LOCAL_TEAM_BOTS", 0);
            props.put("VISITING_TEAM_BOTS", 0);

            m_pInitString = props.toString();
        }
        catch (Exception ex) {
            m_pInitString = "";
        }
    }

    public TeamDescriptor getTeamDescriptorForTeam(String team) {
        return m_teamDescriptors.get(team);
    }

    /**
     * Needs both team descriptors and a current room on the Photon client. These lines sit outside
     * the try, so a missing descriptor or room throws to the caller instead of giving an empty
     * string. Hashtable refuses null values, so a local player who is in no team also makes the
     * PLAYER_TEAM put throw. A room named abc gives the id P_abc.
     */
    public void setGameInitString() {
        PhotonController controller = PhotonController.getInstance();

        TeamDescriptor localDescriptor = m_teamDescriptors.get(HOME);
        TeamDescriptor visitorDescriptor = m_teamDescriptors.get(VISITOR);

        Hashtable<String, String> properties = new Hashtable<String, String>();

        properties.put("MATCH_ROOM_ID", "P_"+controller.getClient().getCurrentRoom().getName());
        properties.put("PLAYER_TEAM", getTeamIdForPlayer(controller.getClient().getPlayer()));
        properties.put("LOCAL_TEAM_FULL_NAME", localDescriptor.teamFullName);
        properties.put("LOCAL_TEAM_SHORT_NAME", localDescriptor.teamShortName);
        properties.put("LOCAL_TEAM_UNIFORM", localDescriptor.teamUniform);
        properties.put("VISITING_TEAM_FULL_NAME",  visitorDescriptor.teamFullName);
        properties.put("VISITING_TEAM_SHORT_NAME", visitorDescriptor.teamShortName);
        properties.put("VISITING_TEAM_UNIFORM", visitorDescriptor.teamUniform);

        try {
            JSONObject props = new JSONObject(properties);
            props.put("MATCH_PLAYERS_NUMBER", getMaxPlayersForGame());
            props.put("MATCH_MAX_GOALS", getMaxGoalsForGame());
            // Unlike the practice string, the bot counts come from each descriptor's teamBots.
            props.put("LOCAL_TEAM_BOTS", localDescriptor.teamBots);
            props.put("VISITING_TEAM_BOTS", visitorDescriptor.teamBots);

            m_pInitString = props.toString();
        }
        catch (Exception ex) {
            m_pInitString = "";
        }
    }

    /**
     * Clears the teams first, so a failed parse leaves the descriptors empty, and missing visitor
     * fields leave only HOME set; the error is only logged. Both scores also return to 0.
     */
    public void setTeamsDescriptionFromInitString(String initString) {
        this.clearTeams();

        try {
            JSONObject props = new JSONObject(initString);
            setTeamDescription(HOME, props.getString("LOCAL_TEAM_FULL_NAME"), props.getString("LOCAL_TEAM_SHORT_NAME"), props.getString("LOCAL_TEAM_UNIFORM"));
            setTeamDescription(VISITOR, props.getString("VISITING_TEAM_FULL_NAME"), props.getString("VISITING_TEAM_SHORT_NAME"), props.getString("VISITING_TEAM_UNIFORM"));
        }
        catch (Exception e) {
            Log.d("ARSoccerWC", e.toString());
        }
    }

    /**
     * Merges the VISITING_* entries into the home table; the key prefixes differ, so nothing is
     * overwritten. A missing descriptor or a null field is caught and the method returns null.
     * teamBots is not part of this string.
     */
    public String getTeamsInitString() {
        String val = null;

        try {
            Hashtable<String, String> jsonTable = m_teamDescriptors.get(HOME).asHashtable(TeamDescriptor.LOCAL);
            Hashtable<String, String> visitorTable = m_teamDescriptors.get(VISITOR).asHashtable(TeamDescriptor.VISITOR);

            Iterator<String> iterator = visitorTable.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = visitorTable.get(key);
                jsonTable.put(key, value);
            }

            JSONObject props = new JSONObject(jsonTable);

            val = props.toString();
        } catch (Exception e) {

        }

        return val;
    }

    /**
     * ADS is an empty nested table, which serializes as an empty JSON object. fieldType stays null
     * until initForGameType runs, and Hashtable.put rejects null outside the try, so call this
     * after initializeGame.
     */
    public String getFieldPropertiesString() {
        Hashtable<String, Object> jsonTable = new Hashtable<String, Object>();

        jsonTable.put("ADS", new Hashtable<String, String>());
        jsonTable.put("FIELD_TYPE", fieldType);

        String val = null;

        try {
            JSONObject props = new JSONObject(jsonTable);

            val = props.toString();
        } catch (Exception e) {}

        return val;
    }

    /**
     * The name comes from getName, or from the playerName custom property when getName is null.
     * The language is the part of the default locale before the underscore, e.g. en_US gives en. A
     * null name or ssid makes the Hashtable put throw, so both must be present.
     */
    public String getPlayerInitString() {
        PhotonController controller = PhotonController.getInstance();

        de.exitgames.api.loadbalancing.Player client = controller.getClient().getPlayer();
        Hashtable<String, String> jsonTable = new Hashtable<String, String>();

        String playerName;

        if (client.getName() == null) {
            playerName = (String)client.m_customProperties.get("playerName");
        } else {

            playerName = client.getName();
        }

        String ssid = (String)client.m_customProperties.get("ssid");

        jsonTable.put("PLAYER_NAME", playerName);
        jsonTable.put("PLAYER_LANGUAGE", Locale.getDefault().toString().split("_")[0].toLowerCase());
        jsonTable.put("PLAYER_ID", ssid);
        jsonTable.put("AUDIO_FX", ApplicationManager.playEffects ? "true" : "false");

        JSONObject retVal = new JSONObject(jsonTable);
        return retVal.toString();
    }

    /**
     * synchronized together with the FINISHED check means only the first report of a match is
     * applied and points are credited once; later calls do nothing until gameStatus changes again.
     */
    public synchronized void gameFinished(JSONObject gameResultProperties) {
        // Set the status to finished
        if (gameStatus!=GAMESTATUS_FINISHED) {
            gameStatus = GAMESTATUS_FINISHED;

            // Interpret the teamResult values
            try {
                // A missing FINISH_REASON throws here, and the catch then records ERROR with no
                // result.
                gameFinishReason = gameResultProperties.getString("FINISH_REASON");
                if (gameFinishReason.equalsIgnoreCase(FINISH_REASON_ERROR)) {
                    gameResult = GAMERESULT_NONE;
                } else if (gameFinishReason.equalsIgnoreCase(FINISH_REASON_ABANDON)) {
                    gameResult = GAMERESULT_LOOSER;
                } else {

                    int localTeamScore = 0;
                    int visitingTeamScore = 0;

                    // Absent scores count as 0. With local 3 and visiting 1, myTeam HOME wins; 2
                    // to 2 is a loss because neither strict comparison holds. A null myTeam throws
                    // during the comparison and ends in the catch as ERROR, after the scores have
                    // already been stored.
                    if (gameResultProperties.has("LOCAL_TEAM_SCORE")) {
                        localTeamScore = gameResultProperties.getInt("LOCAL_TEAM_SCORE");
                    }
                    if (gameResultProperties.has("VISITING_TEAM_SCORE")) {
                        visitingTeamScore = gameResultProperties.getInt("VISITING_TEAM_SCORE");
                    }

                    //
                    // Game score
                    //
                    m_gameScore.put(HOME, localTeamScore);
                    m_gameScore.put(VISITOR, visitingTeamScore);

                    //
                    // Calculate if I won or lost
                    //
                    if ( (localTeamScore > visitingTeamScore && myTeam.equalsIgnoreCase(HOME)) ||
                         (visitingTeamScore > localTeamScore && myTeam.equalsIgnoreCase(VISITOR))) {
                        Log.d("ARSoccerWC", "I AM THE WINNER");
                        gameResult = GAMERESULT_WINNER;
                    } else {
                        Log.d("ARSoccerWC", "I LOST  THE GAME");
                        gameResult = GAMERESULT_LOOSER;
                    }
                }
            } catch (Exception e) {
                gameFinishReason = FINISH_REASON_ERROR;
                gameResult = GAMERESULT_NONE;
            }

            // Calculate the added or removed points
            setupNewPlayerPoints();
        }
    }

    /**
     * A winner gets the pot split by half the player count, since one team of gameMaxPlayers/2
     * shares it: the 4-player type gives 3200 / 2 = 1600. A loser gets 0 and no result gets
     * gameBet. The amount is then added to the saved point total.
     */
    private void setupNewPlayerPoints() {
        if (gameResult==GAMERESULT_WINNER) {
            // Keeps the divisor at 1 or more for 0 or 1 players, which would otherwise give
            // gameMaxPlayers/2 = 0; the change also shows in getMaxPlayersForGame.
            if (gameMaxPlayers<2) gameMaxPlayers = 2;
            wonPoints = totalGameBet/(gameMaxPlayers/2);
            Log.d("ARSoccerWC", "TOTAL POINTS ADDED TO ME: "+wonPoints+"("+totalGameBet+")/"+(gameMaxPlayers/2));
        } else if (gameResult == GAMERESULT_LOOSER) {
            wonPoints = 0;
        } else if (gameResult == GAMERESULT_NONE) {
           wonPoints = gameBet;
        }

        ApplicationManager.playerDescriptor.addPoints(wonPoints);
    }

    /**
     * Serializes both scores and the application player's point total; if building the JSON fails,
     * the "{}" default is returned.
     */
    public final String toString() {
        Hashtable<String, Integer> teamResult = new Hashtable<String, Integer>();

        teamResult.put("score_home", getGameScoreForTeam(HOME));
        teamResult.put("score_visitor",getGameScoreForTeam(VISITOR));
        teamResult.put("player_points", ApplicationManager.playerDescriptor.points);

        String strResult = "{}";
        try {
            JSONObject properties = new JSONObject(teamResult);
            strResult = properties.toString();
        } catch (Exception e) { }

        return strResult;
    }

    /**
     * Repeats random draws until the code differs from the excluded one, ignoring case; null
     * excludes nothing, so the first draw is kept. It uses the same index formula as
     * getRandomField over the 25 codes: 0.5127 gives 512.7 % 25 = 12.7, floor 12, "U13".
     */
    private String getRandomUniform(String excludeUniform) {
        String strUniform = null;

        boolean notFound = true;

        while (notFound) {
            int index = (int)Math.floor(Math.random() * 1000 % UNIFORMS.length);
            strUniform = UNIFORMS[index];

            if (excludeUniform==null || !excludeUniform.equalsIgnoreCase(strUniform)) {
                notFound = false;
            }
        }

        return strUniform;
    }

    /**
     * Overrides the type's goal limit; it only lasts when called after initializeGame, which
     * resets it.
     */
    public void setMaxGoals(int pGoalsToWin) {
        gameMaxGoals = pGoalsToWin;
    }
}

/*
 * Checks the database engine against a real folder under the fixed app data path. Each test
 * creates that folder chain and runs DBEngine.initialize. It then reads back age verification,
 * players, tournament teams and the instructions flag. Afterwards it closes the engine and deletes
 * every folder it created. The first test covers a fresh copy of the bundled database, the second
 * reopens the database to show that stored data lasts and that adding a player replaces the stored
 * one, and the third removes the folder to show that initialization then fails with an Error.
 */
package com.dalritix.arsoccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.dalritix.arsoccer.database.DBEngine;
import com.dalritix.arsoccer.database.DBItemPlayer;
import com.dalritix.arsoccer.database.DBTournamentTeam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DBEngineTest extends AppTestBase {
	/**
	 * Must match the folder the engine writes under, which the test cannot redirect, so the test
	 * creates and deletes the real path.
	 */
	private static final File DIR = new File("/data/data/com.dalritix.arsoccer/databases");
	private final Context context = RuntimeEnvironment.getApplication();
	private File made;

	/** DB_PATH is fixed: the test makes its folder, and removes what it made. */
	@Before
	public void makeDatabaseFolder() {
		// Climbs from DIR to the highest ancestor that does not exist yet, so made ends at the
		// topmost folder this test creates. For example, when only /data exists, made stops at
		// /data/data, and the cleanup leaves /data alone.
		for (made = DIR; !made.getParentFile().exists(); made = made.getParentFile())
			;
		// mkdirs returns false when the folder is already there, so isDirectory lets a folder that
		// was left in place pass.
		assertTrue(DIR.mkdirs() || DIR.isDirectory());
	}

	@After
	public void removeDatabaseFolder() throws Exception {
		// Closing first releases the open database file before the walk below deletes it.
		if (DBEngine.getInstance() != null)
			DBEngine.getInstance().close();
		try (Stream<Path> paths = Files.walk(made.toPath())) {
			// Reverse order puts children before their parents, so each folder is already empty
			// when its turn to be deleted comes.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void firstUseCopiesTheBundledDatabaseThatKeepsPlayersTeamsAndAge() throws Exception {
		DBEngine.initialize(context);
		assertTrue(new File(DIR, "arsoccer.sqlite").isFile());
		DBEngine db = DBEngine.getInstance();
		assertFalse(db.isAgeVerified());
		db.ageVerified();
		assertTrue(db.isAgeVerified());

		assertTrue(db.addNewPlayer("Ana", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		DBItemPlayer ana = db.getStoredPlayers().get(0);
		assertEquals("Ana", ana.playerName);
		assertNotNull(ana.playerImage);
		db.deletePlayer(ana);
		assertTrue(db.getStoredPlayers().isEmpty());

		// Teams are added with the higher id first and one has a null phone. The read-back puts id
		// 1 first, and the null phone comes back as 99999999.
		assertTrue(db.addNewTeam("2", "Zorros", null));
		assertTrue(db.addNewTeam("1", "Aguilas", "5551234"));
		Vector<DBTournamentTeam> teams = db.getStoredTournamentTeams();
		assertEquals("1 Aguilas 5551234", teams.get(0).teamId + " " + teams.get(0).teamName + " " + teams.get(0).mobilePhone);
		assertEquals("2 Zorros 99999999", teams.get(1).teamId + " " + teams.get(1).teamName + " " + teams.get(1).mobilePhone);

		Activity activity = Robolectric.setupActivity(Activity.class);
		assertTrue(db.mustShowInstructions(activity));
		// The instructions flag is not in the database but in the ARWorldSoccer preferences under
		// hide; setting it turns mustShowInstructions off.
		activity.getSharedPreferences("ARWorldSoccer", 0).edit().putBoolean("hide", true).commit();
		assertFalse(db.mustShowInstructions(activity));
	}

	@Test
	public void laterUsesKeepTheStoredDataAndANewPlayerReplacesTheStoredOne() throws Exception {
		DBEngine.initialize(context);
		DBEngine.getInstance().addNewPlayer("Ana", new byte[] { 1 });
		DBEngine.getInstance().ageVerified();
		// Closing and initializing again checks that the second start reuses the stored file
		// instead of copying the bundled one over it.
		DBEngine.getInstance().close();

		DBEngine.initialize(context);
		DBEngine db = DBEngine.getInstance();
		assertTrue(db.isAgeVerified());
		assertEquals("Ana", db.getStoredPlayers().get(0).playerName);
		// Only one player is kept: adding a second leaves a single row, which carries the new
		// name.
		assertTrue(db.addNewPlayer("Bea", new byte[] { 2 }));
		assertEquals(1, db.getStoredPlayers().size());
		assertEquals("Bea", db.getStoredPlayers().get(0).playerName);
	}

	@Test(expected = Error.class)
	public void firstUseWithoutTheDatabaseFolderFailsWithAnError() throws Exception {
		// Removing the empty databases folder makes the first copy of the bundled file impossible;
		// the test expects an Error, not an Exception.
		assertTrue(DIR.delete());
		DBEngine.initialize(context);
	}
}

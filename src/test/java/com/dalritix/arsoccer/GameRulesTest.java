package com.dalritix.arsoccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.photon.PhotonClient;
import com.dalritix.arsoccer.photon.PhotonController;

import de.exitgames.api.loadbalancing.LoadBalancingClient;

import org.json.JSONObject;
import org.junit.Test;

public class GameRulesTest extends AppTestBase {

	/** Plays a game of the type on the local team and returns the points it added. */
	private int finish(int gameType, String result) throws Exception {
		GameDescriptor game = ApplicationManager.gameDescriptor;
		game.initializeGame(gameType);
		game.addPlayerToTeam(GameDescriptor.HOME, PhotonController.getInstance().getClient().getPlayer());
		int before = ApplicationManager.playerDescriptor.points;
		game.gameFinished(new JSONObject(result));
		return ApplicationManager.playerDescriptor.points - before;
	}

	@Test
	public void gameResultsScoreByTheRules() throws Exception {
		// A winner takes the pot split over its team: 4 players x 800 / 2.
		assertEquals(1600, finish(4, "{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":2,\"VISITING_TEAM_SCORE\":1}"));
		assertEquals(GameDescriptor.GAMERESULT_WINNER, ApplicationManager.gameDescriptor.gameResult);
		// A second report of the same game is ignored.
		int points = ApplicationManager.playerDescriptor.points;
		ApplicationManager.gameDescriptor.gameFinished(new JSONObject("{\"FINISH_REASON\":\"ERROR\"}"));
		assertEquals(points, ApplicationManager.playerDescriptor.points);

		assertEquals(0, finish(2, "{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":0,\"VISITING_TEAM_SCORE\":1}"));
		assertEquals(GameDescriptor.GAMERESULT_LOOSER, ApplicationManager.gameDescriptor.gameResult);
		// An abandon loses whatever the score.
		assertEquals(0, finish(2, "{\"FINISH_REASON\":\"ABANDON\",\"LOCAL_TEAM_SCORE\":5,\"VISITING_TEAM_SCORE\":0}"));
		assertEquals(GameDescriptor.GAMERESULT_LOOSER, ApplicationManager.gameDescriptor.gameResult);
		// An error, or a result that can't be read, gives the bet back.
		assertEquals(800, finish(4, "{\"FINISH_REASON\":\"ERROR\"}"));
		assertEquals(2000, finish(8, "{\"LOCAL_TEAM_SCORE\":1}"));
		assertEquals("ERROR", ApplicationManager.gameDescriptor.gameFinishReason);
		// A won practice game has no pot, and no division by zero.
		assertEquals(0, finish(1, "{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":1,\"VISITING_TEAM_SCORE\":0}"));
	}

	@Test
	public void fullRoomHasOneMasterAndTeamsAlternate() throws Exception {
		PhotonController controller = PhotonController.getInstance();
		controller.setListener(null);
		PhotonClient client = controller.getClient();
		if (!client.isRunning)
			new Thread(client).start();
		ApplicationManager.gameDescriptor.initializeGame(4);
		controller.connect(true);
		waitFor("in a room", () -> controller.getState() == 3);
		MatchTest.phone("Ann", 4, 4);
		MatchTest.phone("Bob", 4, 4);
		LoadBalancingClient last = MatchTest.phone("Cid", 4, 4);
		waitFor("room full", () -> client.getCurrentRoom().getPlayers().size() == 4);

		assertTrue(client.amIMaster());
		assertEquals("{\"HOME\":[1,3],\"VISITOR\":[2,4]}", client.sendPlayersAndTeams());
		assertEquals("Cid", controller.getPlayerWithId(4).m_customProperties.get("playerName"));
		assertFalse(controller.getPlayerWithId(4).isLocal());

		// A full room takes no one else: the next phone gets a room of its own.
		LoadBalancingClient late = MatchTest.phone("Dan", 4, 4);
		last.service();
		late.service();
		assertNotEquals(last.getCurrentRoom().getName(), late.getCurrentRoom().getName());
		assertEquals(1, late.getCurrentRoom().getPlayers().size());
	}
}

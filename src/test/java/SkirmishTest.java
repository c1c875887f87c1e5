/*
 * Starts the emulator once, then drives the menus into a match for each skirmish mode and for a
 * slot left without a bot. Each test forces the match's end by writing a score, flag, points or
 * timer field directly, and checks the named winner and the new skirmish highscore row. startMatch
 * and matchOver carry the shared menu path, and the flag test also calls the bots' decision
 * directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SkirmishTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Midlet.start();
	}

	@Before
	public void toMainMenu() throws Exception
	{
		// Each test begins where the previous test's matchOver left the game: on the main menu
		// with no level running.
		assertTrue(Midlet.waitFor(5000, () -> Midlet.stage().menu_id == GameStage.MENU_MAIN && Midlet.game() == null));
	}

	/* New game, Skirmish, the mode, then Start from the settings: the match runs with its bots */
	static InGame startMatch(int mode, String settingsKeys) throws Exception
	{
		Midlet.keys("585");
		assertEquals(GameStage.MENU_SKIRMISH, Midlet.stage().menu_id);
		// Each press of 8 moves one mode down, so the count of presses equals the mode index
		// checked next.
		for( int i = 0 ; i < mode ; i++ )
			Midlet.press('8');
		Midlet.press('5');
		assertEquals(mode, GameStage.SKIRMISH_MODE);
		assertEquals(GameStage.MENU_SKIRMISH_SETTINGS, Midlet.stage().menu_id);
		// Settings keys specific to the test go before the closing "25", which starts the match.
		Midlet.keys(settingsKeys + "25");
		assertTrue(Midlet.waitFor(20000, () -> Midlet.game() != null && Midlet.game().skirmish_ready));
		InGame game = Midlet.game();
		assertEquals(InGame.LEVEL_MODE_SKIRMISH, InGame.LEVEL_MODE);
		assertEquals(GameStage.skirmish_envs[GameStage.skirmish_map], InGame.LEVEL_ENV);
		assertEquals(GameStage.player_type, game.localPlayer.frame);
		return game;
	}

	/* the match ends by its own rule; its win screen names the winner, continue enters the skirmish highscore table */
	static void matchOver(InGame game, int winText) throws Exception
	{
		// The second condition waits until more than WIN_BEFORE_MENU has passed in gameStatusTime
		// since the win, before any key is pressed.
		assertTrue(Midlet.waitFor(10000, () -> game.gameStatus == InGame.GAME_STATUS_WINMENU && game.gameStatusTime - game.lastWinTime > InGame.WIN_BEFORE_MENU));
		assertEquals(OObject.get(winText), game.menu_text[0]);
		Midlet.press('5');
		assertTrue(Midlet.waitFor(10000, () -> Midlet.game() == null && Midlet.stage().menu_id == GameStage.MENU_MAIN));
		assertNotNull(GameStage.hs_names[1][0]);
	}

	@Test
	public void deathmatchEndsAtTheFragLimit() throws Exception
	{
		InGame game = startMatch(0, "");
		for( int i = 1 ; i < 4 ; i++ )
			assertNotNull(game.skirmish_players[i]);
		// Team b reaching the frag limit of the chosen mode produces the red win text, so team b
		// is the red side.
		game.frags_team_b = InGame.frags_modes[GameStage.SKIRMISH_C1_MODE];
		matchOver(game, OObject.TXT_RED_WIN);
	}

	@Test
	public void captureTheFlagEndsAtTheFlagLimit() throws Exception
	{
		InGame game = startMatch(1, "862");
		assertEquals(1, GameStage.SKIRMISH_C1_MODE);
		assertNotNull(game.skirmish_flag_a);
		assertNotNull(game.skirmish_flag_b);
		// the player carries the red flag: the red bot nearer to him chases him, the other runs for the blue flag
		Agent near = game.skirmish_players[2], far = game.skirmish_players[3];
		// An array, because a lambda cannot assign the local variables around it.
		int[] keys = new int[2];
		LevelDataTest.paused(() -> {
			LevelDataTest.put(game.localPlayer, 11);
			LevelDataTest.put(near, 9);
			LevelDataTest.put(far, 5);
			// The flag is set only for these two calls and cleared again, so the running match
			// never sees it.
			game.localPlayer.bot_gotFlag = true;
			keys[0] = near.bot_ctf(false);
			keys[1] = far.bot_ctf(false);
			game.localPlayer.bot_gotFlag = false;
		});
		// Only the bits under mask 0x18 are compared: the chaser must set 0x10 alone and the
		// runner 0x08 alone.
		assertEquals(0x10, keys[0] & 0x18);
		assertEquals(0x08, keys[1] & 0x18);
		game.skirmish_flag_cnt_a = InGame.flags_modes[1];
		matchOver(game, OObject.TXT_BLUE_WIN);
	}

	@Test
	public void dominationEndsWhenATeamsPointsRunOut() throws Exception
	{
		InGame game = startMatch(2, "6");
		assertEquals(1, GameStage.skirmish_map);
		assertTrue(game.skirmish_ctrls_mo.length > 0);
		// Team a starts with the domination time of the chosen mode, and zeroing team b's points
		// ends the match.
		assertEquals(InGame.domination_times[GameStage.SKIRMISH_C1_MODE], game.spoints_team_a);
		game.spoints_team_b = 0;
		matchOver(game, OObject.TXT_RED_WIN);
	}

	@Test
	public void aSlotSetToNoneLeavesNoBotAndTheTimerEndsTheMatch() throws Exception
	{
		// The '>' in these keys is the right soft key; the sequence sets slot type 6 to -1,
		// leaving the fourth bot slot empty while the third keeps its bot.
		InGame game = startMatch(0, "88858886666>88");
		assertEquals(-1, GameStage.SKIRMISH_PLAYERS_TYPES[6]);
		assertNull(game.skirmish_players[3]);
		assertNotNull(game.skirmish_players[2]);
		// Cutting the time lets the timer run out, and one frag puts team a ahead, which gives the
		// blue win.
		game.skirmish_availableTime = 100;
		game.frags_team_a = 1;
		matchOver(game, OObject.TXT_BLUE_WIN);
	}
}

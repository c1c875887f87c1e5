/*
 * Drives story mode through the menus: a new game via the intro and level choice, a win forced by
 * setToEnd, a loss forced by setToDead, the pause menu, the level choice limited by level_reached,
 * the outro after the last level, and a landing in level 10. Before each test the reached level
 * and both highscore tables are reset, so only level 1 is offered and the tables start empty.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Midlet.start();
	}

	@Before
	public void toMainMenu() throws Exception
	{
		GameStage.level_reached = 0;
		GameStage.hs_names = new String[2][GameStage.HS_SIZE];
		GameStage.hs_scores = new long[2][GameStage.HS_SIZE];
		assertTrue(Midlet.waitFor(5000, () -> Midlet.stage().menu_id == GameStage.MENU_MAIN && Midlet.game() == null));
	}

	/* New game, Story mode, the intro, the level choice: level 1 starts */
	static InGame newStoryGame(int level) throws Exception
	{
		Midlet.keys("55");
		assertEquals(GameStage.MENU_TEXT, Midlet.stage().menu_id);
		assertEquals(OObject.TXT_INTRO, Midlet.stage().text_ids[0]);
		Midlet.press('0');
		assertEquals(GameStage.MENU_LEVELS, Midlet.stage().menu_id);
		// With level_reached at 0 only one level is listed; with 2, three are listed.
		assertEquals(GameStage.level_reached + 1, Midlet.stage().menu_items.length);
		for( int i = 0 ; i < level ; i++ )
			Midlet.press('8');
		Midlet.press('5');
		// Loading can take a while, so the wait allows 20 s for the level and its player.
		assertTrue(Midlet.waitFor(20000, () -> Midlet.game() != null && Midlet.game().localPlayer != null));
		return Midlet.game();
	}

	static void winMenu(InGame game) throws Exception
	{
		game.setToEnd();
		// Waits out the win delay after lastWinTime before the caller presses a key.
		assertTrue(Midlet.waitFor(5000, () -> game.gameStatus == InGame.GAME_STATUS_WINMENU && game.gameStatusTime - game.lastWinTime > InGame.WIN_BEFORE_MENU));
		assertEquals(GameStage.MENU_WIN, game.menu_id);
	}

	@Test
	public void newStoryGameWinsLevelOneAndStartsLevelTwo() throws Exception
	{
		InGame game = newStoryGame(0);
		assertEquals(0, GameStage.selectedLevel);
		assertEquals(InGame.LEVEL_MODE_STORY, InGame.LEVEL_MODE);
		assertEquals(GameStage.START_LIVES, game.localPlayer.lives);
		MovingObject.playerScore = 700;
		winMenu(game);
		assertEquals(OObject.TXT_COMPLETE, game.menu_title);
		// The third line of the win menu shows the level score filled into TXT_SCORE.
		assertEquals(OObject.get(OObject.TXT_SCORE, new String[] {"700"}), game.menu_text[2]);
		Midlet.press('5');
		// Continuing builds a new InGame, so the wait needs one that differs from the finished
		// game.
		assertTrue(Midlet.waitFor(20000, () -> Midlet.game() != null && Midlet.game() != game && Midlet.game().localPlayer != null));
		assertEquals(1, GameStage.selectedLevel);
		assertEquals(1, GameStage.level_reached);
		// The level's 700 points have been added to the running total.
		assertEquals(700, MovingObject.totalScore);
		// Leaving the level puts the stage back on the main menu for the next test.
		Midlet.game().exitInGame(false);
	}

	@Test
	public void gameOverEndsInTheStoryHighscoreTable() throws Exception
	{
		// Gives the highscore row a known name.
		GameStage.profile_name = "Vasquez";
		InGame game = newStoryGame(0);
		MovingObject.playerScore = 1234;
		game.setToDead();
		assertTrue(Midlet.waitFor(5000, () -> game.gameStatus == InGame.GAME_STATUS_DEAD));
		// Continuing from the death screen files the score under the profile name.
		Midlet.press('5');
		assertTrue(Midlet.waitFor(5000, () -> Midlet.game() == null && Midlet.stage().menu_id == GameStage.MENU_MAIN));
		assertEquals("Vasquez", GameStage.hs_names[0][0]);
		assertEquals(1234, GameStage.hs_scores[0][0]);
	}

	@Test
	public void pauseMenuResumesAndExitsAfterYesOrNo() throws Exception
	{
		InGame game = newStoryGame(0);
		assertTrue(Midlet.waitFor(5000, () -> game.gameStatus == InGame.GAME_STATUS_PLAYING));
		Midlet.press(Midlet.SOFT_RIGHT);
		assertTrue(game.menuVisible);
		assertEquals(InGame.GAME_STATUS_PAUSE, game.gameStatus);
		Midlet.press('5');
		assertFalse(game.menuVisible);
		assertEquals(InGame.GAME_STATUS_PLAYING, game.gameStatus);
		Midlet.press(Midlet.SOFT_RIGHT);
		// The first "85" opens the sure menu; a second "85" answers no and returns to pause with
		// the same game still running.
		Midlet.keys("85");
		assertEquals(GameStage.MENU_SURE, game.menu_id);
		Midlet.keys("85");
		assertEquals(GameStage.MENU_PAUSE, game.menu_id);
		assertSame(game, Midlet.game());
		// Pause, then yes on the sure menu: the game ends, and no highscore row is written.
		Midlet.keys("55");
		assertTrue(Midlet.waitFor(5000, () -> Midlet.game() == null && Midlet.stage().menu_id == GameStage.MENU_MAIN));
		assertNull(GameStage.hs_names[0][0]);
	}

	@Test
	public void levelChoiceOffersOnlyTheLevelsReached() throws Exception
	{
		GameStage.level_reached = 2;
		InGame game = newStoryGame(2);
		assertEquals(2, GameStage.selectedLevel);
		assertEquals(GameStage.story_envs[2], InGame.LEVEL_ENV);
		game.exitInGame(false);
	}

	@Test
	public void afterLevelTwelveComeTheOutroAndCredits() throws Exception
	{
		GameStage.game_mode = InGame.LEVEL_MODE_STORY;
		// Index 11 is the last story level.
		InGame game = Midlet.play(false, 11);
		assertTrue(Midlet.waitFor(5000, () -> game.localPlayer != null));
		winMenu(game);
		Midlet.press('5');
		assertTrue(Midlet.waitFor(20000, () -> Midlet.game() == null && Midlet.stage().menu_id == GameStage.MENU_TEXT));
		GameStage stage = Midlet.stage();
		assertArrayEquals(new int[] {OObject.TXT_OUTTRO, OObject.TXT_OUTTRO_2, OObject.TXT_CREDITS}, stage.text_ids);
		// Each '0' moves past one of the three text pages, which leads to the main menu.
		Midlet.keys("000");
		assertEquals(GameStage.MENU_MAIN, stage.menu_id);
		// After the last level, selectedLevel ends one past the final index of story_envs.
		assertEquals(GameStage.story_envs.length, GameStage.selectedLevel);
		assertNotNull(GameStage.hs_names[0][0]);
	}

	/* level 10, cell 100: coming down there the player lands and walks on */
	@Test
	public void theNarrowPassLetsThePlayerLandAndWalkOn() throws Exception
	{
		// Index 9 is level 10.
		InGame game = LevelDataTest.open(false, 9);
		LevelDataTest.play(game);
		Agent p = game.localPlayer;
		LevelDataTest.paused(() -> {
			p.posX = 1639467;
			p.posY = 68000;
			p.isOnGround = false;
		});
		assertTrue(Midlet.waitFor(2000, () -> p.isOnGround));
		int x = p.posX;
		// The key is pressed but never released, so the player keeps walking until the wait ends.
		DeviceUtils.instance.keyPressed('6');
		// The player must move more than 16 << 10 = 16384 position units to the right.
		assertTrue(Midlet.waitFor(2000, () -> p.posX > x + (16 << 10)));
		LevelDataTest.leave(game);
	}
}

/*
 * Plays each story level, and each skirmish map in every mode, inside the booted MIDlet, and
 * checks loading, story panels, goals, slopes, enemies, bosses and helpers, plus the sin and cos
 * tables. open leaves any running level, waits for the main menu and starts the chosen one until
 * the player stands. play presses '0' to skip panels; teleport and kill change the game inside
 * paused; win waits for a win status; leave exits. Agent positions carry 10 bits below the pixel,
 * so >> 10 gives pixels and >> 14 gives 16-pixel cells.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* the level files and Enemies.dat (written by tools/levels.py) played in the running MIDlet */
public class LevelDataTest
{
	/* the story text each level opens with (-1: none) */
	static final int[] FIRST_PANEL = {33, 35, -1, 39, 41, 42, -1, 44, -1, 49, 50, -1};
	/* the levels that end where the player crosses their goal near the right end */
	static final boolean[] GOAL = {true, true, false, true, false, true, true, true, false, true, true, false};

	@BeforeClass
	public static void start() throws Exception
	{
		Midlet.start();
	}

	static InGame open(boolean skirmish, int index) throws Exception
	{
		// A level left running by an earlier step is closed first.
		if( Midlet.game() != null )
			leave(Midlet.game());
		assertTrue(Midlet.waitFor(10000, () -> Midlet.game() == null && Midlet.stage().menu_id == GameStage.MENU_MAIN));
		InGame game = Midlet.play(skirmish, index);
		// The level counts as ready once the player has landed.
		assertTrue("level " + index, Midlet.waitFor(10000, () -> game.localPlayer != null && game.localPlayer.isOnGround));
		return game;
	}

	static void leave(InGame game) throws Exception
	{
		// The slope and walker tests hold '6', so it is released before leaving.
		DeviceUtils.instance.keyReleased('6');
		game.exitInGame(false);
	}

	/* skips READY and story panels until the play runs */
	static void play(InGame game) throws Exception
	{
		// At most 20 presses; the assertion then fails if a story panel is still open.
		for( int k = 0 ; k < 20 && (game.gameStatus != InGame.GAME_STATUS_PLAYING || game.story_mode || game.story_mode_pending) ; k++ )
			Midlet.press('0');
		assertFalse(game.story_mode);
	}

	/* runs r between two ticks of the game */
	static void paused(Runnable r) throws Exception
	{
		// Ticks are stopped and 120 ms pass before r runs; ticks are allowed again afterwards.
		DeviceUtils.tickAllowed = false;
		Thread.sleep(120);
		r.run();
		DeviceUtils.tickAllowed = true;
	}

	static void teleport(InGame game, int cell) throws Exception
	{
		paused(() -> {
			put(game.localPlayer, cell);
			// Cleared so that waits on isOnGround see a new landing.
			game.localPlayer.isOnGround = false;
		});
	}

	/* stands an agent on the ground of a cell, on the ground node found there */
	static void put(Agent a, int cell)
	{
		// Cell 15 gives x = 15 * 16 << 10 = 245760; levelNode is cleared so ensureLevelNode looks
		// up the node at the new place.
		a.posX = cell * 16 << 10;
		a.posY = (MovingObject.groundCells[cell] + 1) * 16 << 10;
		a.levelNode = null;
		a.ensureLevelNode();
	}

	static void win(InGame game) throws Exception
	{
		assertTrue(Midlet.waitFor(20000, () -> game.gameStatus == InGame.GAME_STATUS_WIN || game.gameStatus == InGame.GAME_STATUS_WINMENU));
	}

	static void kill(MovingObject mo) throws Exception
	{
		// Removing the whole life goes through addLife like any other damage.
		paused(() -> mo.addLife(-mo.life, true, null));
	}

	@Test
	public void everyStoryLevelLoadsShowsItsStoryStartsAndEndsAtItsGoal() throws Exception
	{
		for( int i = 0 ; i < 12 ; i++ )
		{
			InGame game = open(false, i);
			// Each level must use its listed environment, be wider than 11 cells and at most 15
			// high, and have an astar entry per node.
			assertEquals(GameStage.story_envs[i], InGame.LEVEL_ENV);
			assertTrue(game.numCellsX > 11 && game.numCellsY <= 15);
			assertEquals(game.allNodes.length, game.astar.length);
			if( FIRST_PANEL[i] >= 0 )
			{
				// '5' starts the level. The expected string is the panel text from the first '$'
				// after its first character on, or empty if there is none.
				Midlet.press('5');
				assertTrue(Midlet.waitFor(5000, () -> game.story_mode && game.story_showPanel));
				String text = OObject.get(FIRST_PANEL[i]);
				int next = text.indexOf('$', 1);
				assertEquals(next < 0 ? "" : text.substring(next), game.story_s_all_string);
			}
			play(game);
			if( GOAL[i] )
			{
				// Three cells from the right end lies past the goal of every GOAL level.
				teleport(game, game.numCellsX - 3);
				win(game);
			}
			leave(game);
		}
	}

	@Test
	public void everySkirmishMapPlaysInEveryMode() throws Exception
	{
		for( int map = 0 ; map < 4 ; map++ )
			for( byte mode = 0 ; mode < 3 ; mode++ )
			{
				GameStage.SKIRMISH_MODE = mode;
				InGame game = open(true, map);
				Agent[] players = game.skirmish_players;
				// Bots 1 to 3 must land and bot 2 must move within 5 s; flag mode needs both
				// flags, and mode 2 needs three skirmish_ctrls_mo objects.
				assertTrue(Midlet.waitFor(5000, () -> players[1].isOnGround && players[2].isOnGround && players[3].isOnGround));
				if( mode == 1 )
					assertTrue(game.skirmish_flag_a != null && game.skirmish_flag_b != null);
				if( mode == 2 )
					assertEquals(3, game.skirmish_ctrls_mo.length);
				int x = players[2].posX;
				assertTrue(Midlet.waitFor(5000, () -> players[2].posX != x));
				if( mode == 2 ) // the bots find their way up to the platforms (A* table)
					assertTrue("map " + map, Midlet.waitFor(30000, () -> onPlatform(players[1]) || onPlatform(players[2]) || onPlatform(players[3])));
				leave(game);
			}
	}

	static boolean onPlatform(Agent a)
	{
		// A levelNode hash other than 0 counts as standing on a platform.
		return a.isOnGround && a.levelNode != null && a.levelNode.hash != 0;
	}

	@Test
	public void sinAndCosAtTheQuadrantEdges()
	{
		int[] angles = {0, 90, 180, 270, 360};
		int[] sin = {0, 1024, 0, -1024, 0};
		int[] cos = {1024, 0, -1024, 0, 1024};
		for( int i = 0 ; i < angles.length ; i++ )
		{
			// Values are scaled by 1024, so 90 degrees gives a sin of 1024.
			assertEquals(sin[i], MovingObject.sin(angles[i]));
			assertEquals(cos[i], MovingObject.cos(angles[i]));
		}
		assertEquals(MovingObject.cos(60), MovingObject.sin(30));
	}

	/* level 1 rises one row by a 1:2 ramp at columns 18-19: walking over it the feet pass through the heights between */
	@Test
	public void aRisingSlopeLiftsAWalker() throws Exception
	{
		InGame game = open(false, 0);
		play(game);
		teleport(game, 15);
		Agent p = game.localPlayer;
		assertTrue(Midlet.waitFor(2000, () -> p.isOnGround));
		// Feet on column 15 are at y 42 (2 * 16 + 10) and after the ramp at 58 (3 * 16 + 10);
		// between records any grounded height strictly between these over columns 18 and 19.
		assertEquals(2 * 16 + 10, p.posY >> 10);
		boolean between = false;
		DeviceUtils.instance.keyPressed('6');
		// Walks for at most 3 s, or until the centre column reaches 21.
		for( long end = System.currentTimeMillis() + 3000 ; System.currentTimeMillis() < end && (p.posX + p.width2) >> 14 < 21 ; Thread.sleep(10) )
		{
			int y = p.posY >> 10, cell = (p.posX + p.width2) >> 14;
			between |= (cell == 18 || cell == 19) && p.isOnGround && y > 42 && y < 58;
		}
		DeviceUtils.instance.keyReleased('6');
		assertTrue(between);
		assertTrue(Midlet.waitFor(1000, () -> p.isOnGround));
		assertEquals(3 * 16 + 10, p.posY >> 10);
		leave(game);
	}

	/* standing where they come, every enemy type shows up and hurts the player */
	@Test
	public void enemiesComeAndFightBack() throws Exception
	{
		// Each case holds a story level index, the cell to teleport to, then the agent_type values
		// that must appear.
		int[][] cases = {{0, 23, 2}, {1, 19, 0}, {3, 21, 1}, {4, 43, 4, 6}, {5, 25, 5}, {6, 53, 3}};
		for( int[] c : cases )
		{
			InGame game = open(false, c[0]);
			play(game);
			teleport(game, c[1]);
			Thread.sleep(300);
			// The second play skips any panel the teleport opened.
			play(game);
			for( int k = 2 ; k < c.length ; k++ )
			{
				int type = c[k];
				assertTrue("level " + (c[0] + 1) + " type " + type, Midlet.waitFor(10000, () -> hasEnemy(game, type)));
			}
			Agent p = game.localPlayer;
			assertTrue("level " + (c[0] + 1), Midlet.waitFor(15000, () -> p.life < p.maxLife));
			leave(game);
		}
	}

	/**
	 * An enemy counts when a team B agent has the given agent_type and type 2.
	 */
	static boolean hasEnemy(InGame game, int type)
	{
		for( OObject o = game.team_b.next ; o != null ; o = o.next )
			if( ((Agent) o.data).agent_type == type && ((Agent) o.data).type == 2 )
				return true;
		return false;
	}

	/* the toilet boss, the rival and Maite end their levels when they die; the air strike ends level 5 */
	@Test
	public void bossesTheRivalAndTheAirStrikeEndTheirLevels() throws Exception
	{
		// Arguments to arena are the level index, the arena cell and the panel text id.
		InGame game = arena(2, 76, 38);
		assertTrue(Midlet.waitFor(2000, () -> game.boss_toilet != null && game.boss_activated));
		kill(game.boss_toilet);
		win(game);
		leave(game);

		InGame rival = arena(8, 82, 48);
		assertTrue(Midlet.waitFor(2000, () -> rival.myEnemy != null && rival.myEnemy.maxLife == 500));
		kill(rival.myEnemy);
		win(rival);
		leave(rival);

		InGame maite = arena(11, 55, 52);
		assertTrue(Midlet.waitFor(2000, () -> maite.boss_maite != null && maite.boss_armReady && maite.boss_leftHand != null));
		kill(maite.boss_maite);
		win(maite);
		leave(maite);

		InGame strike = open(false, 4);
		play(strike);
		teleport(strike, 117);
		// Waits until map_test_x_min is past 0, then drains the life of every team B agent every
		// 300 ms, for up to 30 s, until the level stops playing.
		assertTrue(Midlet.waitFor(2000, () -> MovingObject.map_test_x_min > 0));
		for( long end = System.currentTimeMillis() + 30000 ; strike.gameStatus == InGame.GAME_STATUS_PLAYING && System.currentTimeMillis() < end ; Thread.sleep(300) )
			paused(() -> {
				for( OObject o = strike.team_b.next ; o != null ; o = o.next )
					((Agent) o.data).addLife(-10000, true, null);
			});
		win(strike);
		leave(strike);
	}

	/* enters the boss arena of a level: its story panel opens, closing it starts the fight */
	static InGame arena(int level, int cell, int panel) throws Exception
	{
		// The panel check requires the text still to be shown to be the end of the given panel
		// text.
		InGame game = open(false, level);
		play(game);
		teleport(game, cell);
		assertTrue(Midlet.waitFor(5000, () -> game.story_mode && game.story_showPanel));
		assertTrue(OObject.get(panel).endsWith(game.story_s_all_string));
		play(game);
		return game;
	}

	/* level 7 team-mate joins and follows; level 4 walker can be ridden and raises dust; level 10 carrier drops its supplies */
	@Test
	public void theTeamMateTheWalkerAndTheCarrier() throws Exception
	{
		InGame game = open(false, 6);
		play(game);
		teleport(game, 40);
		assertTrue(Midlet.waitFor(5000, () -> game.myTeamate != null && game.story_mode));
		play(game);
		Agent mate = game.myTeamate;
		int x = mate.posX;
		teleport(game, 60);
		// The mate must move more than 48 pixels right after the player jumps from cell 40 to cell
		// 60.
		assertTrue(Midlet.waitFor(10000, () -> mate.posX > x + (48 << 10)));
		leave(game);

		InGame iron = open(false, 3);
		play(iron);
		teleport(iron, 8);
		assertTrue(Midlet.waitFor(5000, () -> iron.story_mode && iron.story_showPanel));
		play(iron);
		MovingObject[] walker = new MovingObject[1];
		// The walker pickup is ready once its gravity is off; the player is put on its x and holds
		// '8' until useWalker is set.
		assertTrue(Midlet.waitFor(5000, () -> (walker[0] = find(iron.particles, 11)) != null && !walker[0].isGravityApplicable));
		paused(() -> iron.localPlayer.posX = walker[0].posX);
		DeviceUtils.instance.keyPressed('8');
		assertTrue(Midlet.waitFor(3000, () -> iron.localPlayer.useWalker));
		DeviceUtils.instance.keyReleased('8');
		DeviceUtils.instance.keyPressed('6');
		assertTrue("the walker raises dust", Midlet.waitFor(3000, () -> find(iron.particles, 2) != null));
		DeviceUtils.instance.keyReleased('6');
		leave(iron);

		InGame pass = open(false, 9);
		play(pass);
		// After passing cells 58 and 61, the carrier must appear and the hash of the bonuses list
		// must turn positive.
		teleport(pass, 58);
		Thread.sleep(200);
		teleport(pass, 61);
		assertTrue(Midlet.waitFor(3000, () -> find(pass.particles, 7) != null));
		assertTrue(Midlet.waitFor(15000, () -> pass.bonuses.hash > 0));
		leave(pass);
	}

	/* a particle (mo_type 2), the walker pickup (11) or the carrier (static object, mo_type 7, frame 4) */
	static MovingObject find(OObject list, int moType)
	{
		for( OObject o = list.next ; o != null ; o = o.next )
			if( ((MovingObject) o.data).mo_type == moType && (moType != 7 || ((MovingObject) o.data).frame == 4) )
				return (MovingObject) o.data;
		return null;
	}
}

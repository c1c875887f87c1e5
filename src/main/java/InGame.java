/*
 * Runs one level of the side-scrolling game. The constructor parses the level stream through
 * level_load into a tile map, object, enemy and event tables, and ground spans. Each tick then
 * advances a fixed 40 ms step: bullet time, skirmish scoring, queued objects and events, trigger
 * areas, the story dialogue panel and every moving-object list. paintScreen draws a ring-buffer
 * image of cached ground columns, then the lists and the overlays. Object positions are
 * fixed-point with 10 fractional bits, so posX>>10 gives pixels. camera_tick derives mapStartX and
 * repaints only the tile column that scrolled in, and the static daGame refers to the running
 * level until exitInGame clears it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InGame extends GameStage
{
	/**
	 * Read by tick once doLoadMenu is set. True means the level was finished, so a skirmish goes
	 * to the high-score stage and a story run increments selectedLevel. It is cleared after use.
	 */
	public static boolean wasEndLoadGame = false;
	/**
	 * Set by exitInGame. The next tick replaces the current stage with a menu stage, and until
	 * then paintScreen only draws through GameStage.
	 */
	public static boolean doLoadMenu = false;
	/**
	 * Holds exitInGame's argument. When the level was not finished, tick resets statistics and
	 * processes high scores only if this is true.
	 */
	public static boolean save;
	
	public static final int NUM_TILE_DODGY_NUMBER = 12;
	
	public void hideNotify()
	{
	}
	
	public static final byte LEVEL_MODE_STORY = 0;
	/**
	 * Values of LEVEL_MODE. Skirmish enables the match clock, team scores and spawn-point lists;
	 * any other mode uses single-player spawning and draws the bullet-time and boss bars.
	 */
	public static final byte LEVEL_MODE_SKIRMISH = 1;
	
	/**
	 * Values of LEVEL_ENV, which index the four-entry lookup tables built in the static block, so
	 * they must stay within 0..3.
	 */
	public static final byte LEVEL_ENV_OUTSIDE_1 = 0;
	public static final byte LEVEL_ENV_OUTSIDE_2 = 1;
	public static final byte LEVEL_ENV_INSIDE_1 = 2;
	public static final byte LEVEL_ENV_INSIDE_2 = 3;
	
	/**
	 * Values stored in WINNING_TEAM by the skirmish end checks in tick.
	 */
	public static final byte LEVEL_TEAM_A = 0;
	public static final byte LEVEL_TEAM_B = 1;
	
	/**
	 * Values of gameStatus. READY turns into PLAYING after 3000 ms or a key, and WIN turns into
	 * WINMENU on the next tick. switchMenu swaps in PAUSE, and DEAD waits for any key and then
	 * exits with the score saved.
	 */
	public static final byte GAME_STATUS_PAUSE = 0;
	public static final byte GAME_STATUS_PLAYING = 1;
	public static final byte GAME_STATUS_READY = 2;
	public static final byte GAME_STATUS_DEAD = 3;
	public static final byte GAME_STATUS_WIN = 4;
	public static final byte GAME_STATUS_WINMENU = 5;
	
	/* level flags */
	public static byte LEVEL_MODE;
	/**
	 * Static level flags set by the constructor and read by the rest of the game while this level
	 * runs.
	 */
	public static byte LEVEL_ENV;
	public static byte LEVEL_TEAM;
	public static byte WINNING_TEAM;
	public static boolean LEVEL_MULTIPLAYER;
	
	public static final byte SPAWN_FLASHES_2 = 15;
	
	/* story Mode*/
	public boolean story_mode;
	/**
	 * Starts true. The first PLAYING tick with the local player on the ground switches story_mode
	 * on and clears this, so opening dialogue waits for the landing.
	 */
	public boolean story_mode_pending = true;
	
	/**
	 * Toggled every 150 ms of curTime while spawn_amount is above zero, which makes the spawn
	 * arrow blink.
	 */
	public boolean spawn_visible = false;
	/**
	 * Only one side is honoured per tick: tick checks the a flag first, and each side drains its
	 * own meter, bullet_time_a or bullet_time_b.
	 */
	public boolean bullet_time_activated_a = false;
	public boolean bullet_time_activated_b = false;
	
	public boolean skirmish_ready = false;
	
	/**
	 * Advanced in camera_tick on each small scroll step and masked to 24 bits.
	 */
	public static int bcolor;
	
	/**
	 * Single-frame flash: paintScreen fills the screen white once and then clears this flag.
	 */
	public boolean whiteFlash = false;
	
	/**
	 * Status saved by switchMenu when the pause menu opens and restored when it closes.
	 */
	public byte oldStatus;
	public boolean menuVisible = false;
	/**
	 * Collapses the dialogue panel to zero height even while story_mode is still on.
	 */
	public boolean story_forceClose = false;
	
	public boolean story_showPanel = false;
	public boolean story_panel_noise = true;
	
	/**
	 * Speaker chosen by story_nextString from each segment's second character; paintScreen maps it
	 * to a portrait sprite.
	 */
	public byte story_char_index;
	/**
	 * Event queued when the panel closes, then set to -1, which queueEvent ignores.
	 */
	public byte story_endEvent;
	/**
	 * Height in pixels of the dialogue strip at the bottom. It is subtracted from every world draw
	 * offset, so the map shifts up by the same amount.
	 */
	public int story_panel_height;
	
	/**
	 * Wrapped lines of the current segment, shown story_lines_per_page lines at a time;
	 * story_s_currentPage selects the slice.
	 */
	public String[] story_s_currentString;
	public int story_s_amountOfPages;
	public int story_lines_per_page;
	public int story_s_currentPage;
	/**
	 * Dialogue text still to show. story_nextString expects each segment to start with a marker
	 * character and a speaker digit, and treats the next '$' as the start of the following
	 * segment.
	 */
	public String story_s_all_string;
	
	public boolean camera_blocked = false; // bloqueia horizontalmente a camera
	/**
	 * camera_moving steps camera_pos toward a target. camera_locked keeps camera_tick from
	 * recentring on the player, and it stays set after arrival unless the target was localPlayer.
	 */
	public boolean camera_moving = false;
	public boolean camera_locked = false;
	public boolean camera_smooth = false;
	/**
	 * Event queued once when a moving camera reaches its target, but only if it is not negative.
	 */
	public byte camera_event_to_send = -1;
	/**
	 * Fixed-point view edges, each widened by CAMERA_VIRTUAL_OFFSCREEN. Both start at 0, and
	 * spawn_enemy treats equal values as not yet computed.
	 */
	public int camera_left;
	public int camera_right;
	/**
	 * camera_pos is the wanted centre. camera_real_pos is the same centre after clamping to the
	 * MovingObject.map_test_x range.
	 */
	public int camera_pos_x;
	public int camera_pos_y;
	public int camera_real_pos_x;
	public int camera_real_pos_y;
	/**
	 * Fixed-point step per tick on each axis; camera_moveCameraTo sets it from a speed in pixels
	 * (speed << 10).
	 */
	public int camera_speed = 1024;
	public OObject cameraFocusedObject;
	public MovingObject camera_target_movingobject;
	public OObject camera_target_oobject;
	/**
	 * 20000 fixed-point units, about 19.5 pixels, added outside each view edge.
	 */
	public static final int CAMERA_VIRTUAL_OFFSCREEN = 20000;
	
	/* ground definition */
	public short[] ground_leftSides;
	/**
	 * Per-column ground edge tables built at the end of level_load from MovingObject.groundCells.
	 */
	public short[] ground_rightSides;
	/**
	 * levelNodes[y] holds the floating ground spans of row y in left-to-right order of creation;
	 * level_getNode scans it.
	 */
	public OObject[][] levelNodes;
	/**
	 * Span starting at column 0, row 0, with the map's full width; level_getNode returns it
	 * whenever no other span matches.
	 */
	public OObject ground_node;
	/**
	 * currentMap[x][y], with row 0 at the bottom because level_load flips rows while reading. -1
	 * means an empty cell.
	 */
	public byte[][] currentMap;
	/**
	 * Every span, including ground_node, with hash set to the span's index in this array.
	 */
	public OObject[] allNodes;
	/**
	 * astar[i][j] holds two bytes for each ordered pair of distinct nodes; the second byte is read
	 * from the stream only when the first is non-zero.
	 */
	public byte astar_nodesCnt; // a * definition
	public byte[][][] astar;
	
	public int walker_oldAmmo;
	public byte walker_oldWeapon;
	
	/**
	 * True until the first tick, which starts the environment's background music and then clears
	 * it.
	 */
	public boolean createSpecialFx = true;
	
	/**
	 * Map size in pixels: cells times 16.
	 */
	public int mapWidth;
	public int mapHeight;
	
	/**
	 * Parallel tables indexed by the bonus indexes handed to spawn_bonus. They are filled only
	 * when the level declares at least one bonus and stay null otherwise.
	 */
	public byte[] bonuses_type;
	public byte[] bonuses_ammo;
	
	public static byte[] story_remap_char;
	public static byte[] remap_friend;
	/**
	 * Amount taken from the active bullet-time meter on each life tick.
	 */
	public static final short bullet_time_offset = 5;
	/**
	 * Divides the 40 ms step during bullet time: 40 / 3 gives 13 ms for the slowed clocks.
	 */
	public static final int BULLET_TIME_FACTOR = 3;
	public static final int BULLET_TIME_RECT_WIDTH = 40;
	public static final int BULLET_TIME_RECT_HEIGHT = 4;
	/**
	 * Spring gain applied in boss_tick to the summed pull of a node's two neighbours.
	 */
	public static final short K = 51;
	/**
	 * Per-axis clamp, in fixed-point units per tick, on each arm node's velocity.
	 */
	public static final short BOSS_MAX_SPEED = 1200;
	public static final byte BOSS_MAX_AMPLITUDE_X = 7;
	public static final byte BOSS_MAX_AMPLITUDE_Y = 7;
	public static final byte BOSS_DANGLE = 3;
	/**
	 * Nodes per boss arm; boss_pos and boss_vel keep x,y pairs, so each arm array is 20 ints long.
	 */
	public static final byte BOSS_AMOUNT_OF_NODE = 10;
	/**
	 * boss_pos[arm][2*i] and [2*i+1] are fixed-point node positions. Node 0 is anchored to the
	 * boss body and the last node sits at the hand.
	 */
	public int[][] boss_pos;
	public int[][] boss_vel;
	public boolean boss_activated;
	public int boss_startX;
	public int boss_startY;
	public long boss_nextLeftAttack;
	public long boss_nextRightAttack;
	public short boss_angle;
	public int boss_right_targetX;
	public int boss_right_targetY;
	
	public int boss_left_targetX;
	public int boss_left_targetY;
	
	public int boss_speedX_l;
	public int boss_speedY_l;
	public int boss_speedX_r;
	public int boss_speedY_r;
	
	/**
	 * The boss bar is drawn only while boss_maxLife is above zero, filled in proportion to
	 * boss_life.
	 */
	public int boss_maxLife;
	public int boss_life;
	
	public boolean boss_dying;
	public boolean boss_armReady;
	/**
	 * Index of the last arm node broken off while dying. It starts at -1 and rises by one every 70
	 * ms of boss time.
	 */
	public int boss_currentNodeDying = -1; 
	public long boss_lastNodeDying;
	
	
	
	/* map tiles - keep things as internal as possible */
	public DeviceImage[] tiles;
	/**
	 * Per-tile flags and slope angles copied by reference from the lookup tables for LEVEL_ENV in
	 * level_load.
	 */
	public boolean[] tiles_isBlockable;
	public boolean[] tiles_isRemaped;
	public boolean[] tiles_isNonPassable;
	public byte[] tiles_angle;
	public int numTiles;
	/**
	 * Map size in cells. Both stay 0 until level_load reads the header.
	 */
	public int numCellsX = 0;
	public int numCellsY = 0;
	/**
	 * Tile size in pixels; in fixed point one tile is 16*1024 = 16384 units.
	 */
	public static final int TILE_WIDTH = 16;
	public static final int TILE_HEIGHT = 16;
	/**
	 * Clouds move BG_SPEED pixels left each time more than 25 ms of curTime have passed.
	 */
	public static final int BG_ANIME_TIME = 25;
	public static final int BG_SPEED = 2;
	
	public static byte[] vertical_readjust_index;
	public static byte[] angle_out1;
	public static byte[] angle_out2;
	public static byte[] angle_in1;
	public static byte[] angle_in2;
	public static int[] frags_modes;
	public static int[] flags_modes;
	
	public static boolean[] isRemapped_out1;
	public static boolean[] isBlockable_out1;
	public static boolean[] isNonPassable_out1;
	
	public static boolean[] isRemapped_out2;
	public static boolean[] isBlockable_out2;
	public static boolean[] isNonPassable_out2;
	
	public static boolean[] isRemapped_in1;
	public static boolean[] isBlockable_in1;
	public static boolean[] isNonPassable_in1;
	
	public static boolean[] isRemapped_in2;
	public static boolean[] isBlockable_in2;
	public static boolean[] isNonPassable_in2;
	
	/**
	 * Indexed by LEVEL_ENV; the static block fills all four slots.
	 */
	public static byte[][] angle_lut = new byte[4][];
	public static boolean[][] isRemapped_lut = new boolean[4][];
	public static boolean[][] blockable_lut = new boolean[4][];
	public static boolean[][] isNonPassable_lut = new boolean[4][];
	
	// static data tables
	static
	{
		// tiles, the same 12 in every environment:
		// 0 back decoration, 1 ground surface, 2 ground fill, 3/4/5 rising slope (lower, upper, single cell),
		// 6/7 wall fill, 8/9/10 falling slope (lower, upper, single cell), 11 one-way platform
		angle_out1 = new byte[] {0, 0, 0, 1, 2, 3, 0, 0, 4, 5, 6, 0};
		// All false, so level_load's remap pass never assigns a replacement tile.
		isRemapped_out1 = new boolean[12];
		isBlockable_out1 = new boolean[] {false, true, true, true, true, true, false, false, true, true, true, true};
		isNonPassable_out1 = new boolean[] {false, false, false, false, false, false, true, true, false, false, false, false};
		
		// The four environments share one array of each kind, so writing to one entry changes it
		// for every environment.
		angle_out2 = angle_in1 = angle_in2 = angle_out1;
		isRemapped_out2 = isRemapped_in1 = isRemapped_in2 = isRemapped_out1;
		isBlockable_out2 = isBlockable_in1 = isBlockable_in2 = isBlockable_out1;
		isNonPassable_out2 = isNonPassable_in1 = isNonPassable_in2 = isNonPassable_out1;
		
		angle_lut[0] = angle_out1;
		angle_lut[1] = angle_out2;
		angle_lut[2] = angle_in1;
		angle_lut[3] = angle_in2;
		isRemapped_lut[0] = isRemapped_out1;
		isRemapped_lut[1] = isRemapped_out2;
		isRemapped_lut[2] = isRemapped_in1;
		isRemapped_lut[3] = isRemapped_in2;
		blockable_lut[0] = isBlockable_out1;
		blockable_lut[1] = isBlockable_out2;
		blockable_lut[2] = isBlockable_in1;
		blockable_lut[3] = isBlockable_in2;
		isNonPassable_lut[0] = isNonPassable_out1;
		isNonPassable_lut[1] = isNonPassable_out2;
		isNonPassable_lut[2] = isNonPassable_in1;
		isNonPassable_lut[3] = isNonPassable_in2;
		
		// 127 never occurs in a map, so vertical autotiling stays off
		vertical_readjust_index = new byte[] {127, 127, 127, 127};
		
		// story: character -> speaker portrait index (head 39 + index - 1); character -> story teammate
		story_remap_char = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// Indexed by player_type and read by spawn_enemy and story_nextString.
		remap_friend = new byte[] {1, 2, 0, 0, 0, 0, 0, 0, 0};
		
		// skirmish limits, indexed by SKIRMISH_C1_MODE / SKIRMISH_TIMER_MODE
		frags_modes = new int[] {5, 15, 30};
		// Limits indexed by SKIRMISH_C1_MODE. domination_times are the starting point pools, and
		// skirmish_times are match lengths indexed by SKIRMISH_TIMER_MODE: 60000, 180000 and
		// 420000 ms are 1, 3 and 7 minutes.
		flags_modes = new int[] {5, 15, 30};
		domination_times = new int[] {1500000, 4500000, 9000000};
		skirmish_times = new long[] {60000L, 180000L, 420000L};
	}
	
	/**
	 * Game clock, advanced 40 ms per active tick or 13 ms in bullet time. curTime_a and curTime_b
	 * are per-team clocks, and the team whose flag is active keeps the full 40 ms.
	 */
	public long curTime;
	
	public long curTime_a;
	public long curTime_b;
	public long spawn_lastTime;
	public short bullet_time_a;
	public short bullet_time_b;
	
	public byte bullettime_nonAffectedTeam = MovingObject.TEAM_NONE;
	
	/**
	 * Pixel offset of the map on screen. camera_tick keeps mapStartX within [viewWidth - mapWidth,
	 * 0].
	 */
	public int mapStartX;
	public int mapStartY;
	
	public int viewWidth, viewHeight;
	
	public int halfViewWidth;
	public int halfViewHeight;
	
	public int colx, coly;
	/**
	 * Set at the end of the constructor and cleared by exitInGame.
	 */
	public static InGame daGame;
	
	/**
	 * Advanced by 40 on each tick that gets past the wasHidden and mode checks.
	 */
	public byte gameStatus = GAME_STATUS_READY;
	public long gameStatusTime;
	/**
	 * Minimum curTime gap in ms between two life ticks that drain bullet-time meters.
	 */
	public static final long bullet_time_delay = 50;
	/**
	 * Milliseconds of gameStatusTime after a win during which the world keeps running before the
	 * win menu is drawn and takes input.
	 */
	public static final int WIN_BEFORE_MENU = 2000;
	
	/**
	 * Formats milliseconds as [h:]m:ss, with minutes padded only when hours are shown. For
	 * example, 3725000 gives 3725 s, 62 min and 1 h; subtracting leaves 5 s and 2 min, so the
	 * result is "1:02:05", while 65000 gives "1:05".
	 */
	public String longToTime(long millis)
	{
		long seconds_temp = millis / 1000;
		long minutes_temp = (seconds_temp) / 60;
		long hours_temp = (minutes_temp) / 60;
		seconds_temp -= (minutes_temp*60);
		minutes_temp -= (hours_temp*60);
		
		String out = "";
		
		if (hours_temp > 0){
			out += ""+hours_temp+":";
			if (minutes_temp < 10) out += "0";
		}
		out += ""+minutes_temp+":";
		if (seconds_temp < 10) out += "0";
		
		out += ""+seconds_temp;
		
		return out;
	}
	
	public static int[] domination_times;
	public static long[] skirmish_times;
	/**
	 * Starting value for both capture timers of every control point in skirmish mode 2.
	 */
	public static final short SKIRMISH_DOMINATION_TIME_TO_OCCUPATE = 1000;
	/**
	 * Remaining match time in ms, or -1 for no clock. It counts down only during real play, clamps
	 * at 0, and a value of 0 ends the match on the next tick.
	 */
	public long skirmish_availableTime = -1;
	
	/**
	 * Team whose capture message drawSkirmishHud shows. tick clears it 3000 ms of playingTime
	 * after skirn_fragTeamTime.
	 */
	public byte skirm_fragTeam = MovingObject.TEAM_NONE;
	public long skirn_fragTeamTime;
	
	
	/**
	 * Creates the skirmish roster in skirmish_players. Slot 0 is the local player and slots 1..3
	 * are bots, read from SKIRMISH_PLAYERS_TYPES as (type, ai) pairs. Slots 0 and 1 share the
	 * first spawn list, and slots 2 and 3 use the second. Spawn points and flag spawners must
	 * already be registered, because every spawn is picked from those lists.
	 */
	public void skirmish_start()
	{
		skirmish_players = new Agent[4];
		
		OObject spawner;
		boolean tempSide = true;
		// A type of -1 leaves the slot null. tempSide is true only for i = 1, so bot 1 joins the
		// local player's side and bots 2 and 3 spawn on the other.
		for( int i = 1 ; i < 4 ; i++)
		{
			byte charType = SKIRMISH_PLAYERS_TYPES[i*2];
			byte charIa = SKIRMISH_PLAYERS_TYPES[i*2+1];
			
			if( charType != -1 )
			{
				spawner = skirmish_getSpawner(tempSide);
				skirmish_players[i] = new Agent(spawner.posX>>10, spawner.posY>>10, charIa, tempSide);
				skirmish_players[i].skirmish_playerNumber = i;
			}
			
			// only the first bot spawns on the first side
			tempSide = false;
		}
		// The local player always takes slot 0 on the first side, using the second entry of the
		// table's first pair.
		spawner = skirmish_getSpawner(true);
		
		skirmish_players[0] = localPlayer = new Agent( MovingObject.PLAYER_TYPE_PLAYER, spawner.posX>>10, spawner.posY>>10, team_a, SKIRMISH_PLAYERS_TYPES[1]);
		
		localPlayer.lives = PLAYER_LIVES;
		localPlayer.skirmish_playerNumber = 0;
		
		/*
		 * 
		 * 
		 * aliados ao lado dos seus 
		 * 
		 */
		for( int i = 0 ; i < 4 ; i++)
		{
			// Slots 0 and 1 are teammates facing 2 and 3. For the other side, ((i+1)%2)+2 gives 3
			// for i = 2 and 2 for i = 3. Empty slots leave null references.
			Agent pl = skirmish_players[i];
			if( pl != null)
			{
				if( i < 2)
				{
					pl.bot_teamate = skirmish_players[(i+1)%2];
					pl.bot_enemy1 = skirmish_players[2];
					pl.bot_enemy2 = skirmish_players[3];
				}
				else
				{
					pl.bot_teamate = skirmish_players[((i+1)%2)+2];
					pl.bot_enemy1 = skirmish_players[0];
					pl.bot_enemy2 = skirmish_players[1];
					
				}
			}
			
		}
		// Enemy assignment runs in a separate pass so every bot already has its teammate and enemy
		// references set.
		for (int i = 1; i < 4 ; i++){
			if( skirmish_players[i] != null )
			{
				skirmish_players[i].bot_assign_enemy(null);
			}
		}

		
		// Mode 2 creates one object per control point. The list's hash is used as the element
		// count, so it must match the number of linked nodes or the fill loop runs past the
		// arrays.
		if( SKIRMISH_MODE == 2 )
		{
			int ctrlPointCount = skirmish_ctrPts.hash;
			skirmish_ctrls_assignedTeams = new byte[ctrlPointCount];
			skirmish_ctrls_mo = new MovingObject[ctrlPointCount];
			skirmish_ctrls_timers = new short[ctrlPointCount][2];
			
			int i = 0;
			OObject ctrlPt;
			// The next link is read before creating the object. Each object learns its array
			// index, so it can find its owner and timers later.
			for( OObject oc = skirmish_ctrPts.next ; oc != null ; )
			{
				ctrlPt = (OObject) oc.data;
				oc = oc.next;
				skirmish_ctrls_mo[i] = MovingObject.createSkirmishObject( this, 1, ctrlPt.posX, ctrlPt.posY );
				skirmish_ctrls_mo[i].anim_offs_y_dir_skirmish_index = (byte)i;
				i++;
			}
			// Every point starts owned by no team, with both capture timers full.
			for( int j = 0 ; j < ctrlPointCount ;j++ )
			{
				skirmish_ctrls_assignedTeams[j] = MovingObject.TEAM_NONE;
				skirmish_ctrls_timers[j][0] = SKIRMISH_DOMINATION_TIME_TO_OCCUPATE;
				skirmish_ctrls_timers[j][1] = SKIRMISH_DOMINATION_TIME_TO_OCCUPATE;
			}
		}
		else if( SKIRMISH_MODE == 1 )
		{
			// Mode 1 puts a base object at a random spawn point of each side and a flag at each
			// team's flag spawner recorded during loading.
			OObject spawner1 = skirmish_getSpawner(true);
			
			skirmish_ctfspawner_a = MovingObject.createSkirmishObject( this, 0, spawner1.posX, spawner1.posY);
			OObject spawner2 = skirmish_getSpawner(false);
			skirmish_ctfspawner_b = MovingObject.createSkirmishObject( this, 0, spawner2.posX, spawner2.posY);
			
			spawner1 = skirmish_flag_a_spawner;
			skirmish_flag_a = MovingObject.createSkirmishObject( this, 2, spawner1.posX, spawner1.posY);
			skirmish_flag_a.TEAM = MovingObject.TEAM_A;
			skirmish_flag_a.static_frame = 3;
	
			spawner1 = skirmish_flag_b_spawner;
			skirmish_flag_b = MovingObject.createSkirmishObject( this, 2, spawner1.posX, spawner1.posY);
			skirmish_flag_b.TEAM = MovingObject.TEAM_B;
			skirmish_flag_b.static_frame = 2;
		}
		
	
		// The camera is placed on the new local player before the match is marked ready.
		camera_tick();
		skirmish_ready = true;
		
	}
	
	/**
	 * Walks forward from the first node of the chosen side's spawn list by randAbs(list.hash)
	 * steps and returns that spawn point. The list must hold at least one point, because its first
	 * node is dereferenced unconditionally.
	 */
	public OObject skirmish_getSpawner(boolean teamA)
	{
		OObject list = skirmish_spawnPoint_1;
		if( !teamA) list = skirmish_spawnPoint_2;
		
		OObject oc = list.next;
		OObject cur = (OObject) oc.data;
		int rand = MovingObject.randAbs(list.hash);
		for( int i = 0; i < rand ;i++)
		{
			oc = oc.next;
			cur = (OObject) oc.data;
		}
		
		return cur;
	}
	
	/**
	 * In skirmish, only records the spawn point in the team's list (team 0 goes to list 1, any
	 * other team to list 2) and optionally places a flag base; skirmish_start creates the players
	 * later. Outside skirmish, only team 0, index 0 creates the local player, then centres the
	 * camera and rebuilds the whole ground cache; other entries are ignored.
	 */
	public void spawn_player(byte team, byte playerIndex, OObject object, boolean flagSpawn)
	{
		if( LEVEL_MODE == LEVEL_MODE_SKIRMISH )
		{
			if( team == 0)
			{
				skirmish_spawnPoint_1.addElementBefore(object, null);
			}
			else
			{
				skirmish_spawnPoint_2.addElementBefore(object, null);
			}
			
			if(flagSpawn)
			{
				MovingObject.createSkirmishObject( this, 0, object.posX, object.posY );
			}
			return;
		}
		else
		{
			if( team == 0 && playerIndex == 0)
			{
				localPlayer = new Agent( MovingObject.PLAYER_TYPE_PLAYER, object.posX>>10, object.posY>>10, team_a, (byte) player_type);
				localPlayer.lives = PLAYER_LIVES;
				camera_tick();
				glCacheRefresh();
			}
			return;
		}
	}
	
	/**
	 * Spawns the bonuses named by indexes, last index first, using bonuses_type and bonuses_ammo.
	 * Types -1 and 0 spawn nothing, 12 starts an air strike, and 14 creates a walker; any other
	 * type becomes a pickup.
	 */
	public void spawn_bonus(byte[] indexes, int posX, int posY, boolean deathBorn,OObject operator )
	{
		if ( indexes == null ) return;
		
		MovingObject mo;
		for( int i = indexes.length-1 ; i >= 0  ; i-- )
		{
			int indexOfBonus = indexes[i];
			
			byte type = bonuses_type[indexOfBonus];
			byte ammo = bonuses_ammo[indexOfBonus];
			
			switch( type )
			{
			case -1: break;
			case 0: break;
			case 12 :
				// Rockets start 98304 units left of camera_left, one row above the ground of that
				// column; Math.max keeps the column at 0 or more near the map's left edge.
				int dropStepY =(viewHeight<<10)/4;
				int dropX = camera_left-98304;
				int dropY = ( MovingObject.groundCells[Math.max(0, (dropX)/TILE_WIDTH/1024)] + 1) * TILE_HEIGHT*1024;
				int distToGoX = 90000;
				int k = 0;
				// Each rocket steps left by 90000/(1+k), that is 90000, 45000, 30000 and 22500
				// units, and its y grows by a quarter of the view height. airStrikeRemaining ends
				// at 4.
				for( int j = 0 ; j < 4 ; j++)
				{
					dropX -= distToGoX / ( 1 + (k) );
					dropY += dropStepY;
					MovingObject.createBullet(null, this, MovingObject.BULLET_TYPE_ROCKET, dropX>>10, dropY>>10, 0);
					k++;						
				}
				airStrikeRemaining = (byte) k;
				break;
			case 14 :
				// The walker is put in the particles list, so it is ticked and drawn with the
				// particles. Its life is 300 and its TEAM is 1.
				MovingObject walker = new MovingObject();
				walker.init(MovingObject.MO_TYPE_WALKER, posX>>10, posY>>10, 25, 18, false);
				walker.maxLife = 300;
				walker.life = 300;
				walker.frm_body = DeviceImage.sprites[DeviceImage.SPR_MBODY];
				walker.static_frame = 2;
				walker.container = particles;
				walker.container.addElementBefore(walker, null);
				walker.isAnimated = false;
				walker.TEAM = 1;
				break;
			default: 
				// A pickup dropped by a death gets a random velocity from randAbs(4) and
				// 5+rand(3); a placed one starts still. Both keep a link to the object that made
				// them.
				if( deathBorn)
				{
				 mo = new MovingObject( posX>>10, posY>>10, MovingObject.randAbs(4), 5+MovingObject.rand(3), type, ammo );
				 mo.staticCreator = operator;
				}
				else
				{
					mo = new MovingObject( posX>>10, posY>>10, 0, 0, type, ammo );
					mo.staticCreator = operator;
				}
				break;
			}
		}
	}
	
	/**
	 * Attaches a new static object of the given type and life to its container.
	 */
	public void spawn_static(OObject container, byte type, short life)
	{
		container.associatedObject = new MovingObject(container, type, life);
		
	}
	
	/**
	 * Spawns enemyDef.OT agents from definition enemy_list[type] and counts each one in
	 * container.static_life. With force set, agents appear at the container's fixed-point
	 * position; otherwise each appears one column outside the widened view edge, standing on that
	 * column's ground.
	 */
	public void spawn_enemy(OObject container, byte type, boolean force)
	{
		OObject enemyDef = enemy_list[type];
		
		int spawnX = container.posX;
		int spawnY = container.posY;
		Agent newAgent = null;
		int TIMES_TO_SPAWN = enemyDef.OT;
		for(int i = 0 ; i < TIMES_TO_SPAWN ;i++)
		{
			container. static_life ++;
			
			int spawnYf = spawnY;

			
			int spawnXf = spawnX;
			
			if( !force ) // feito para spawn aleatorio
			{
				// Ensures camera_left and camera_right have been computed before they are used for
				// placement.
				if( camera_left == camera_right )
				{
					camera_tick();
				}
				
				int momentX = camera_real_pos_x;
				
				// The low nibble of the definition's AM picks the side: 0 is left, 2 is random,
				// anything else is right.
				int side = enemyDef.AM & 0xf;
				if( side == 2 )
				{
					side = MovingObject.rand(2);
				}
				if( side < 0 )
				{
					side = -side;
				}
				if( side == 0 )
				{
					spawnXf = camera_left / (TILE_WIDTH*1024);
					spawnXf -= 1;
				}
				else
				{
					spawnXf = camera_right / (TILE_WIDTH*1024);
					spawnXf += 1;
				}
				// The column is kept within 1..numCellsX-3, so groundCells is indexed safely.
				if( spawnXf < 1 )
				{
					spawnXf = 1;
				}
				if( spawnXf >= numCellsX - 2)
				{
					spawnXf = numCellsX - 3;
				}
				// Example: camera_left = 200000 gives 200000/16384 = 12, so column 11. With
				// groundCells[11] = 3, x = 11*16384 plus up to 2048 random units, and y = 4*16384
				// + 10240 = 75776.
				int groundRow = 1 + MovingObject.groundCells[spawnXf];
				
				spawnXf = (spawnXf*TILE_WIDTH*1024 + MovingObject.rand( TILE_WIDTH*1024 / 8 ) );
				spawnYf = (groundRow*TILE_HEIGHT*1024 + (10*1024)   );
			} 
			
			// Keeps the spawn at least 24 pixels (24<<10 units) from either horizontal limit.
			if( spawnXf < (24<<10)  )
		    {
		    	spawnXf = (24<<10);
		    }	
		    if(spawnXf + (24<<10) >= MovingObject.MAX_X )
		    {
		    	spawnXf = (MovingObject.MAX_X - (24<<10) - 1);
		    }
			
			// Definitions with frame 3 or more get the constructor that takes fixed-point
			// coordinates. The two story-partner constructors below take pixels, hence the >>10.
			if( enemyDef.frame >= 3 )
			{
				newAgent = new Agent(container, enemyDef, enemyDef.frame, (byte) enemyDef.hash, spawnXf, spawnYf, enemyDef.oe_bool ? team_b : team_a );
				
			}
			else
			{
				// Frame 2 creates the story rival (myEnemy); lower frames create the teammate,
				// whose character comes from remap_friend[player_type].
				if( enemyDef.frame == 2)
				{
					 newAgent = new Agent(spawnXf>>10, spawnYf>>10, (byte)3 , !enemyDef.oe_bool );
					 myEnemy = newAgent;
					 myEnemy.facing = 2;
				}
				else
				{
					newAgent = new Agent(spawnXf>>10, spawnYf>>10,  remap_friend[player_type] , !enemyDef.oe_bool );
					myTeamate = newAgent;
				}
			}
			// The definition's oe_bool decides TEAM for every branch: true means team B.
			newAgent.TEAM = enemyDef.oe_bool ? MovingObject.TEAM_B : MovingObject.TEAM_A;
		}
	}
	
	/**
	 * Tables filled by level_load. queueObject and queueEvent take indexes into obj_list and
	 * event_list.
	 */
	public OObject[] event_list;
	public OObject[] enemy_list;
	public OObject[] obj_list;
	
	/**
	 * 40 during real play or while dead, 0 otherwise. Timed skirmish objects count down by this
	 * amount.
	 */
	public int timeAdder;
	/**
	 * Static total of ms spent in real play, outside story mode and the opening wait.
	 */
	public static long playingTime;
	
	/**
	 * Each of these is the head node of a linked list: elements sit in .data along the .next
	 * chain, and run_movingObject and draw_movingObject walk them.
	 */
	public OObject particles = new OObject();
	/**
	 * Objects listed here get delete() only after every list has been ticked, and the list is
	 * emptied at the end of tick.
	 */
	public OObject deleteList = new OObject();
	public OObject bullets_a = new OObject();
	public OObject bullets_b = new OObject();
	public OObject staticObjects = new OObject();
	public OObject specialBoss = new OObject();
	public OObject bonuses = new OObject();
	public OObject specialFX = new OObject();
	public OObject team_a = new OObject();
	public OObject team_b = new OObject();
	/**
	 * Trigger objects kept in ascending order of am_collision_x1 by the constructor, and tested
	 * against the player in tick.
	 */
	public OObject pool_test= new OObject();
	/**
	 * Area triggers that fired and still contain the player; leaving the area queues their
	 * deActivateEvent.
	 */
	public OObject pool_aera= new OObject();
	/**
	 * Objects and events queued here fire at the start of the next tick.
	 */
	public OObject pool_objectsToFire= new OObject();
	public OObject pool_eventsToFire= new OObject();
	public OObject skirmish_random = new OObject();
	/**
	 * Spawn-point lists filled by spawn_player for the first and second side, and read by
	 * skirmish_getSpawner.
	 */
	public OObject skirmish_spawnPoint_1 = new OObject();
	public OObject skirmish_spawnPoint_2 = new OObject();
	public OObject skirmish_flag_a_spawner;
	public OObject skirmish_flag_b_spawner;
	public OObject skirmish_ctrPts = new OObject();
	
	/**
	 * Timed bonus objects: tick treats each one's spawnX as a countdown in ms.
	 */
	public OObject pool_skirmish_timedObject = new OObject();
	/**
	 * Mode 2 point pools, starting at domination_times[SKIRMISH_C1_MODE]. They only decrease, and
	 * the lower pool wins.
	 */
	public int spoints_team_a;
	public int spoints_team_b;
	
	public MovingObject skirmish_flag_moving_a;
	public MovingObject skirmish_flag_moving_b;
	public MovingObject skirmish_flag_a;
	public MovingObject skirmish_ctfspawner_a;
	public MovingObject skirmish_flag_b;
	public MovingObject skirmish_ctfspawner_b;
	
	/**
	 * Parallel arrays for mode 2 control points: the object, its owning team and two capture
	 * timers each.
	 */
	public MovingObject[] skirmish_ctrls_mo;
	public byte[] skirmish_ctrls_assignedTeams;
	public short[][] skirmish_ctrls_timers;
	
	/**
	 * Counted by the victim's team in addFragFor: frags_team_a rises when a team A member dies.
	 */
	public int frags_team_a;
	public int frags_team_b;
	
	/**
	 * Four skirmish slots; slot 0 is the local player.
	 */
	public Agent[] skirmish_players;
	public Agent localPlayer;
	public Agent myTeamate;
	public Agent myEnemy;
	
	/* big boss */
	public Agent boss_leftHand;
	/**
	 * Boss parts: the two hands are Agents in specialBoss, and boss_maite is the body the arms are
	 * anchored to.
	 */
	public Agent boss_rightHand;
	public Agent boss_toilet;
	public Agent boss_maite;
	
	public int skirmish_flag_cnt_a;
	public int skirmish_flag_cnt_b;
	public byte airStrikeRemaining;
	/**
	 * mapStartX from the previous camera_tick, used to detect how far the view scrolled.
	 */
	public int oldMapStartX = -32;
	
	/**
	 * Builds a level from its data stream. It sets the static level flags, picks the skirmish
	 * clock and point pools, loads shared enemy definitions once, parses the level, sorts trigger
	 * objects, then paints the small ground pattern and the whole column cache. Any load failure
	 * becomes a RuntimeException carrying only the exception's text.
	 */
	public InGame(DataInputStream is, byte levelType, byte levelEnvironment, boolean coop, byte teamNum)
	{
		super( (byte) -3);
		
		// Forces the HUD to redraw once the level starts.
		Agent.updateHud = true;
		
		MENU_MODE_INGAME = true;
		menu_arrows = DeviceImage.sprites[DeviceImage.SPR_MENU_ARROW];
		textOffsetY = (MENU_BUTTON_HEIGHT - boldFont.getHeight()) >> 1;
		MENU_BORDER_TOP = 20;
		
		MovingObject.walker_arrow = null;
		LEVEL_MODE = levelType;
		LEVEL_ENV = levelEnvironment;
		LEVEL_MULTIPLAYER = coop;
		LEVEL_TEAM = teamNum;
		
		// The match clock and starting points come from the menu selections SKIRMISH_TIMER_MODE
		// and SKIRMISH_C1_MODE.
		if( levelType == LEVEL_MODE_SKIRMISH )
		{
			skirmish_availableTime = skirmish_times[ SKIRMISH_TIMER_MODE];
			spoints_team_a = spoints_team_b = domination_times[SKIRMISH_C1_MODE];
		}
		
		
		viewWidth = DeviceUtils.width;
		viewHeight = DeviceUtils.height;
		
		halfViewWidth = DeviceUtils.width / 2;
		halfViewHeight = DeviceUtils.height / 2;
		
		try
		{
			// Progress steps: level_load advances loadingCnt seven times and the constructor
			// twice, which gives 9. Reading the enemy file adds 2 more.
			loadingMax = 9;
			loadingCnt = 0;
			DataInputStream is2;
			// Enemy definitions are static in MovingObject, so only the first level in a run reads
			// Enemies.dat.
			if( MovingObject.pre_enemy_byteChars == null)
			{
				loadingMax += 2;
				is2 = new DataInputStream(getResourceAsBAIS("Enemies.dat") );
				MovingObject.loadEnemies(is2);
				is2.close();
				loadingCnt += 2;
			}
			// OObject.game is set before the level is parsed. The tile images come from
			// DeviceImage's cache after loadLevel.
			OObject.game = this;
			DeviceImage.loadLevel();
			tiles = DeviceImage.cached_tiles_i;
			level_load(is);
			
		}catch( Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		
		MovingObject.initForGame( this);
		
		// Objects whose AM low nibble is AM_START fire on the first tick. Area and cross-X
		// triggers go into pool_test ahead of the first entry with an equal or larger
		// am_collision_x1, which keeps the list ascending but puts equal values in reverse load
		// order.
		for( int i = 0 ; i < obj_list.length ; i++)
		{
			switch( (obj_list[i].AM & 0xf)  )
			{
				case OObject.AM_START:
					queueObject(i);
					break;
				case OObject.AM_AREA:
				case OObject.AM_CROSSX:
					
					int value = obj_list[i].am_collision_x1;
					OObject oc = pool_test.next;
					OObject cur;
					while( true)
					{
						if( oc != null )
						{
							cur = (OObject)oc.data;
							if( cur.am_collision_x1 < value )
							{
								oc = oc.next;
								continue;
							}
						}
						break;
					}
					pool_test.addElementBefore(obj_list[i], oc);
					break;
			}
		}
		
		
		// Daily game setup: bullet-time lines, the static instance pointer and closing the level
		// stream.
		lines_init(30);
		daGame = this;
		
		closeStream();
		// CACHE GROUND INICIAL!
		Graphics g = glCacheGround_g;
		
		// Paints the small ground pattern image: the background colour, then four 16-pixel rows
		// alternating wall tiles 6 and 7. glBorderCaching repeats this image above inside walls.
		g.setColor( DeviceImage.bg_color );
		g.fillRect(0,0,16, 64 );
		if( DeviceImage.sprites[DeviceImage.SPR_T_4] != null)
		{
			DeviceImage wallFillA = DeviceImage.sprites[DeviceImage.SPR_T_4][6];
			DeviceImage wallFillB = DeviceImage.sprites[DeviceImage.SPR_T_4][7];
			for( int y = 0 ; y < 4 ; y ++)
			{
				int tileY = y*16;
				if( (y%2)==0)
				{
					wallFillA.drawImage(g, 0, tileY);
				}else
				{
					wallFillB.drawImage(g, 0, tileY);
				}
			}
		}
		loadingCnt ++;
		
		// Fills every cache column for the starting camera position.
		glCacheRefresh();
		
		loadingCnt ++;
		
		System.gc();
		
		// Drops keys pressed during loading so they do not skip the READY screen.
		DeviceUtils.inputBuffer = 0;
	
	}

	/**
	 * Queues an object to fire at the start of the next tick.
	 */
	public void queueObject( int id)
	{
		pool_objectsToFire.addElementBefore(obj_list[id], null);
	}
	/**
	 * Negative ids are ignored. The event's static_life works as a countdown: each call decrements
	 * it, and the event is queued only once it reaches 0 or less. An event starting at 3 needs
	 * three calls, and every later call queues it again.
	 */
	public void queueEvent( int id)
	{
		if( id < 0 ) return;
		if( --event_list[id].static_life <= 0 ){
			pool_eventsToFire.addElementBefore(event_list[id], null);
		}
	}
	
	/**
	 * Marks the level won. Setting story_mode stops playingTime and the skirmish clock, and
	 * boss_life 0 empties the boss bar.
	 */
	public void setToEnd()
	{
		story_mode = true;
		gameStatus = GAME_STATUS_WIN;
		boss_life = 0;
	}
	
	public final static int POINTS_DOM_FRAG = 100000;
	public final static int POINTS_DOM_TIME = 200;
	
	/**
	 * Records a death. The count goes to the victim's team, the local player's own death adds 500
	 * to playerScore, and in mode 2 the victim's team pool drops by POINTS_DOM_FRAG.
	 */
	public void addFragFor(MovingObject victim)
	{
		Agent.updateHud = true;
		if( victim.TEAM == MovingObject.TEAM_A)
		{
			frags_team_a++;
			if( victim == localPlayer)
			{
				MovingObject.playerScore += 500l;
			}
		}
		else
		{
			frags_team_b++;
		}
		if( SKIRMISH_MODE == 2 )
		{
			addDomPoints(victim.TEAM, POINTS_DOM_FRAG);
		}
	}
	
	/**
	 * Lowers the pool of the given team, clamped at 0; TEAM_NONE changes nothing. Both pools
	 * freeze once spoints_team_a is -1. Example: a pool of 1500000 reaches 0 after 15 deductions
	 * of 100000, and tick then ends the match.
	 */
	public void addDomPoints(byte team, int pts)
	{
		if( spoints_team_a != -1)
		{
			if( team == MovingObject.TEAM_A )
			{
				spoints_team_a -= pts;
			}
			else if( team == MovingObject.TEAM_B )
			{
				spoints_team_b -= pts;
			}
			if( spoints_team_a < 0)
			{
				spoints_team_a = 0;
			}
			if( spoints_team_b < 0)
			{
				spoints_team_b = 0;
			}
		}
	}
			
	/**
	 * Ends bullet time for both sides; the meters keep their current values.
	 */
	public void bulletTime_disable()
	{
		bullet_time_activated_b = false;
		bullet_time_activated_a = false;
		bullettime_nonAffectedTeam = MovingObject.TEAM_NONE;
	}
	
	/**
	 * Remaining blink toggles for the spawn arrow.
	 */
	public int spawn_amount;
	/**
	 * Cloud offset in pixels; it wraps by the cloud image width.
	 */
	public int bg_posX;
	public long bg_lastAnime;
	public long bullet_time_lastAnime;
	public long lastWinTime;
	
	/**
	 * Leaves the level. It marks the stage mode 1 and sets doLoadMenu, then forces a repaint that
	 * takes paintScreen's doLoadMenu path. It then drops the static references to this level and
	 * runs the collector around a 400 ms sleep. The menu stage itself is swapped in by the next
	 * tick.
	 */
	public void exitInGame(boolean saveScore)
	{
		save = saveScore;
		daGame = null;
		deviceScreen.currentGameStage.mode = 1;
		doLoadMenu = true;
		
		deviceScreen.repaint();
		deviceScreen.serviceRepaints();
		OObject.game = null;
		daGame = null;
		MovingObject.game = null;
		MovingObject.game = null;
		
		System.gc();
		Runtime.getRuntime().gc();

		try
		{
			Thread.sleep(400);
		} 
		catch (Exception e)
		{

		}
		
		System.gc();
		Runtime.getRuntime().gc();

	}
	
	/**
	 * Entering READY also restarts its 3000 ms wait, because tick measures it from lastFlashTime.
	 */
	public void setToReady()
	{
		gameStatus = GAME_STATUS_READY;
		DeviceUtils.inputBuffer = 0;
		GameStage.lastFlashTime = gameStatusTime;
	}
	
	/**
	 * In DEAD, the next key press makes tick exit with the score saved.
	 */
	public void setToDead()
	{
		gameStatus = GAME_STATUS_DEAD;
		DeviceUtils.inputBuffer = 0;
		
	}
	/**
	 * Toggles the pause menu. Opening saves gameStatus and pauses; closing restores the saved
	 * status and forces a HUD redraw.
	 */
	public void switchMenu()
	{
		DeviceUtils.inputBuffer = 0;
		if( menuVisible)
		{
			Agent.updateHud = true;
			gameStatus = oldStatus;
		}else{
			oldStatus = gameStatus;
			gameStatus = GAME_STATUS_PAUSE;
			menu_init(MENU_PAUSE, false);
		}
		menuVisible = !menuVisible; 

	}
	
	/**
	 * Advances the level by one fixed step. The order is: stage switching, hidden-screen and menu
	 * handling, status input, clocks and bullet time, skirmish end checks, queued firings, timed
	 * bonuses, player triggers, story panel, the moving-object lists, deferred deletes and finally
	 * the camera.
	 */
	public void tick()
	{
		// After exitInGame, this picks the next stage: high scores or the next story level when
		// the level was finished, otherwise the main menu, with high scores only if save is set.
		if( doLoadMenu)
		{
			DeviceUtils.inputBuffer = 0;
			if( wasEndLoadGame)
			{
				if( LEVEL_MODE == LEVEL_MODE_SKIRMISH)
				{
					GameStage menuStage = new GameStage( (byte) 2);
					deviceScreen.currentGameStage = menuStage;
					menuStage.processHighScore(true);
				}
				else
				{
					selectedLevel +=1;
					deviceScreen.currentGameStage = new GameStage((byte) 1);
				}
				wasEndLoadGame = false;
			}
			else
			{
				deviceScreen.currentGameStage = new GameStage((byte) 2);
				if( save )
				{
					MovingObject.resetLevelStatistics(this);
					processHighScore( LEVEL_MODE == LEVEL_MODE_SKIRMISH );
				}
			}
				
			doLoadMenu = false;
			return;
		}
		tick_tooltips();
		// After the app was hidden, everything waits for one key press, and that key is consumed.
		if( wasHidden )
		{
			if( DeviceUtils.inputBuffer != 0 )
			{
				DeviceUtils.inputBuffer = 0;
				wasHidden = false;
			}
			return;
		}
		
		if( mode == 0 ) return;
		
		// Each tick counts as 40 ms no matter how much real time passed.
		final int timeDelta = 40;
		
		final int timeStop_timeDelta = timeDelta / BULLET_TIME_FACTOR;
		
		gameStatusTime += timeDelta;
		
		// autoPlay is true only in PLAYING outside story. Bonuses and bullets move only under
		// autoPlay or while dead, and WINMENU forces it on.
		boolean autoPlay = story_mode == false &&  gameStatus == GAME_STATUS_PLAYING ;
		
		if( menuVisible )
		{
			menu_tick();
			return;
		}
		// The win is turned into the win menu once, with its start time recorded.
		if( gameStatus == GAME_STATUS_WIN)
		{
			gameStatus = GAME_STATUS_WINMENU;
			menu_init(MENU_WIN, false );
			MovingObject.resetLevelStatistics( this );
			lastWinTime = gameStatusTime;
		}
		// For the first 2000 ms after a win, input is discarded while the world keeps running;
		// after that only the menu ticks.
		if( gameStatus == GAME_STATUS_WINMENU )
		{
			autoPlay = true;
			if( gameStatusTime - lastWinTime > WIN_BEFORE_MENU )
			{
				menu_tick();
				return;
			} 
			else
			{
				DeviceUtils.inputBuffer = 0;
			}
		}
		
		
		// The right soft key opens the pause menu in every status except DEAD and READY.
		if( gameStatus != GAME_STATUS_DEAD && gameStatus != GAME_STATUS_READY && (DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_SOFT_RIGHT) != 0 )
		{
			switchMenu();
			return;
		}
	
		if( !autoPlay )
		{
			final int newCode = DeviceUtils.inputBuffer;
			switch( gameStatus )
			{
			case GAME_STATUS_PLAYING:
				break;
			case GAME_STATUS_DEAD:
				if( newCode != 0)
				{
					DeviceUtils.inputBuffer = 0;
					   	
					
					exitInGame(true); // has been dead, save score!
				}
				break;
			case GAME_STATUS_READY:
				// READY ends after 3000 ms since lastFlashTime or on any key, and that key is
				// consumed.
				if( gameStatusTime - lastFlashTime > 3000 || newCode != 0)
				{
					gameStatus = GAME_STATUS_PLAYING;
					DeviceUtils.inputBuffer = 0;
				}
				break;
			
			}
		}
		
		
		// Life ticks happen when more than 50 ms of curTime have passed; they drain the active
		// bullet-time meter.
		boolean life_Tick = false;
		if( curTime - bullet_time_lastAnime > bullet_time_delay ) 
		{
			life_Tick = true;
			bullet_time_lastAnime = curTime;
		}
		
		// Meters are capped at 255 before use, so the HUD bar width meter*39/255 never exceeds 39
		// pixels.
		if( bullet_time_a > 0xff)
		{
			bullet_time_a = 0xff;
		}
		if( bullet_time_b > 0xff)
		{
			bullet_time_b = 0xff;
		}
		
		// During team A's bullet time, the world clock and team B's clock gain 13 ms while team A
		// keeps 40. curTime then crosses 50 ms every 4 ticks (4*13 = 52), so a full meter of 255
		// lasts 51 drains of 5, that is 204 ticks.
		if( bullet_time_activated_a)
		{
			curTime += timeStop_timeDelta;
			curTime_a += timeDelta;
			curTime_b += timeStop_timeDelta;
			if( life_Tick )
			{
					bullet_time_a -= bullet_time_offset;
					if( bullet_time_a <= 0 )
					{
						bullet_time_a = 0;
						bulletTime_disable();
					}
			}
			lines_tick( true );
			
		}
		else if( bullet_time_activated_b)
		{
			// Same as above with the teams swapped.
			curTime += timeStop_timeDelta;
			curTime_a += timeStop_timeDelta;
			curTime_b += timeDelta;
			if( life_Tick )
			{
					bullet_time_b -= bullet_time_offset;
					if( bullet_time_b <= 0 )
					{
						bullet_time_b = 0;
						bulletTime_disable();
					}
			}
			lines_tick( true );
		}
		else
		{
			// Without bullet time, every clock gains the full step.
			curTime += timeDelta;
			curTime_a += timeDelta;
			curTime_b += timeDelta;
		}
		
		if( LEVEL_MODE == LEVEL_MODE_SKIRMISH && gameStatus == GAME_STATUS_PLAYING )
		{
			// The match also ends when the clock has reached 0.
			boolean check = false;
			if( skirmish_availableTime == 0 )
			{
				check = true;
			}
			switch( SKIRMISH_MODE )
			{
			// Ties make team B the winner in every mode, because each comparison is strict. A
			// limit of -1 would disable the frag or flag check.
			case 0:
				WINNING_TEAM = frags_team_a > frags_team_b ? LEVEL_TEAM_A: LEVEL_TEAM_B;
				int fragsToBeEnded = frags_modes[SKIRMISH_C1_MODE];
				if( ( frags_team_a >= fragsToBeEnded ||frags_team_b >= fragsToBeEnded) && fragsToBeEnded != -1)
				{
					check = true;
				}
				break;
			case 1:
				WINNING_TEAM = skirmish_flag_cnt_a > skirmish_flag_cnt_b ? LEVEL_TEAM_A: LEVEL_TEAM_B;
				int flagsToBeEnded = flags_modes[SKIRMISH_C1_MODE];
				if( ( skirmish_flag_cnt_a >= flagsToBeEnded || skirmish_flag_cnt_b >= flagsToBeEnded) && flagsToBeEnded != -1)
				{
					check = true;
				}
				break;
			case 2:
				// Mode 2 ends when either pool reaches 0, and the lower pool wins.
				WINNING_TEAM = spoints_team_a < spoints_team_b ? LEVEL_TEAM_A: LEVEL_TEAM_B;
				if( spoints_team_a == 0 || spoints_team_b == 0)
				{
					check = true;
				}
			break;	
			}
			if( check )
			{
				setToEnd();
				DeviceUtils.inputBuffer = 0;
			}
		}
		
		// The capture message times out 3000 ms of playingTime after it was set.
		if( skirm_fragTeam != MovingObject.TEAM_NONE && playingTime - skirn_fragTeamTime > 3000 )
		{
			skirm_fragTeam = MovingObject.TEAM_NONE;
		}
		
		
		timeAdder = 0;
		
		
		if( autoPlay || gameStatus == GAME_STATUS_DEAD )
		{
			timeAdder = timeDelta;
		}
		
		OObject[] queuedEvents;
		OObject[] queuedObjs;
		
		// Both queues are copied and emptied before firing, so anything queued by these firings
		// waits for the next tick. Each array is fired from its last entry to its first.
		queuedObjs = pool_objectsToFire.toArray();
		pool_objectsToFire.removeAll();
		queuedEvents = pool_eventsToFire.toArray();
		pool_eventsToFire.removeAll();

		if( queuedObjs != null )
			for( int i = queuedObjs.length - 1 ; i >= 0 ; i--)
			{
				queuedObjs[i].fire();
			}
		if( queuedEvents != null )
			for( int i = queuedEvents.length - 1 ; i >= 0 ; i--)
			{
				queuedEvents[i].fire();
			}
		
	
		OObject ot;
		
		OObject oc;
		ot = null;
		oc = null;
		
		// Timed objects count spawnX down by timeAdder. On crossing 0, a random entry of bonusPack
		// goes into the shared one-slot bonus_spawner and spawns as a dropped bonus. Objects at 0
		// or below are skipped after that.
		for( oc = pool_skirmish_timedObject.next ; oc != null ; oc = oc.next)
		{
			ot = (OObject) oc.data;
			if( ot.spawnX > 0 )
			{
				ot.spawnX -= timeAdder;
				if( ot.spawnX <= 0 )
				{
					OObject.bonus_spawner[0] = ot.bonusPack[MovingObject.randAbs(ot.bonusPack.length)];
					spawn_bonus(OObject.bonus_spawner, ot.posX, ot.posY, true, ot );
					ot.static_life = 1;
				}
			}
		}
		
		
		
		// Triggers are tested against a single point: the player's horizontal centre at posY.
		if( localPlayer != null)
		{
			int playerPivotX = localPlayer.posX + (localPlayer.width>>1);
			int playerPivotY = localPlayer.posY;
			// teste de colisao
			
			OObject nextNode;
			// Cross-X entries fire and leave the list as soon as the point passes their x1. Areas
			// fire only when the point is inside their box. The scan stops at the first non-area
			// entry the point has not passed, since the list is sorted by x1.
			for( OObject node = pool_test.next ; node != null ; node = nextNode)
			{
				OObject object = (OObject) node.data;
				nextNode = node.next;
				
				if(  object.am_collision_x1 < playerPivotX )
				{
					if( (object.AM & 0xf) == OObject.AM_AREA)
					{
						if( playerPivotX <= object.am_collision_x2 &&
										 playerPivotY >= object.am_collision_y1 &&
										 playerPivotY <= object.am_collision_y2 )
						{
							pool_test.removeElement( node );
							
							object.fire();
							
							// enquanto pode despawnear
							if( ( object.OT==OObject.OT_STATIC && object.frame==-2) || object.OT == OObject.OT_ACTIVATOR )
							{
								// Static objects with frame -2 and activators are watched in
								// pool_aera after firing, so leaving them can send an event.
								pool_aera.addElementBefore(object, null);
							}
						}
					}
					else
					{
						pool_test.removeElement( node );
						
						object.fire();
					}
				}
				else if( (object.AM & 0xf ) != OObject.AM_AREA )
				{
					break;
				}
			}
			
			// When the point leaves an area, its deActivateEvent is queued once and then cleared
			// to -1.
			for( OObject node = pool_aera.next ; node != null ; node = nextNode)
			{
				OObject object = (OObject) node.data;
				nextNode = node.next;
				
				if( playerPivotX < object.am_collision_x1 || playerPivotX > object.am_collision_x2 ||
								 playerPivotY < object.am_collision_y1 ||
								 playerPivotY > object.am_collision_y2  )
				{
					pool_aera.removeElement(node);
					if( object.deActivateEvent >= 0 )
					{
						queueEvent( object.deActivateEvent );
					}
					object.deActivateEvent = -1;
				}
			}
		}
		
		if( gameStatus == GAME_STATUS_PLAYING )
		{
			// Story mode begins on the first PLAYING tick with the player standing. The player is
			// stopped and its animation is restarted.
			if( story_mode_pending )
			{
				if ( localPlayer != null && localPlayer.isOnGround  )
				{
					story_mode = true;
					story_mode_pending = false;
					localPlayer.isAiring = false;
					localPlayer.speedX = localPlayer.speedY = 0;
					localPlayer.lastAnimeTime = 0;
					
					localPlayer.animate();
				}
			}
			else
			{
				//painel 
				// aberto!
				if( story_mode && story_showPanel )
				{
					// While the panel is open, the skip key ends the whole conversation and the
					// fire key turns the page. Passing the last page loads the next segment, and
					// story_nextString returns true when no text is left, which closes the panel
					// and queues story_endEvent.
					story_panel_height = 38;
					if( story_panel_height == 38)
					{
						story_panel_noise = false;
						boolean close = false;
						
						if( (DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_BULLET_SKIP) != 0  )
						{
							close = true;
							DeviceUtils.inputBuffer = 0;
							story_s_amountOfPages = 0;
						}
						
						if( (DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_FIRE) != 0 )
						{
							DeviceUtils.inputBuffer = 0;
							story_s_currentPage++;
							if( story_s_currentPage == story_s_amountOfPages )
							{
								close = story_nextString();
							}
						}
						
						if( close )
						{
						
							story_s_amountOfPages = 0;
							queueEvent( story_endEvent );
							story_endEvent = -1;
							story_panel_height -= 1;
						}
					}
					else
					{
						if( (DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_BULLET_SKIP) != 0  )
						{
							DeviceUtils.inputBuffer = 0;
							story_panel_height = 38;
						}else
						{
							story_panel_height += 1;
						}
					}
				}
				// Once story mode ends, or a close is forced, the panel is hidden at once at zero
				// height and its noise flag is set again.
				if( !story_mode || story_forceClose)
				{
					if( story_forceClose)
					{
						story_panel_height = 0;
					}
					if( story_showPanel )
					{
						boolean close = false;
						story_panel_height = 0;
						
						if( story_panel_height == 0)
						{
							close = true;
						}
						else
						{
							
							if( (DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_BULLET_SKIP) != 0  )
							{
								DeviceUtils.inputBuffer = 0;
								story_panel_height = 0;
							}else
							{
								story_panel_height -= 1;
							}
						} 
						if( close )
						{
							story_showPanel = false;
						} 
						story_panel_noise = true;
					}
				}
			}
		}
		// playingTime and the skirmish clock run only in real play; the clock stops at 0.
		if( !story_mode && !story_mode_pending && gameStatus == GAME_STATUS_PLAYING )
		{
			playingTime += timeDelta;
			if( skirmish_availableTime != -1 )
			{
				skirmish_availableTime -= timeDelta;
				if( skirmish_availableTime <= 0)
				{
					skirmish_availableTime = 0;
				}
			}
		}
		
		// Each toggle needs more than 150 ms of curTime, and the arrow always ends hidden.
		if( spawn_amount > 0 && (curTime - spawn_lastTime) > 150 )
		{
			spawn_lastTime = curTime;
			spawn_visible = !spawn_visible;
			spawn_amount--;
			if( spawn_amount == 0)
			{
				spawn_visible = false;
			}
		}
		
		// Only the outdoor environments scroll clouds, wrapping bg_posX by one cloud width.
		switch( LEVEL_ENV )
		{
		case LEVEL_ENV_OUTSIDE_1:
		case LEVEL_ENV_OUTSIDE_2:
			if( DeviceImage.cached_clouds != null && curTime - bg_lastAnime > BG_ANIME_TIME )
			{
				bg_lastAnime = curTime;
				bg_posX -= BG_SPEED;
				if( bg_posX < -DeviceImage.cached_clouds.width)
				{
					bg_posX += DeviceImage.cached_clouds.width;
				}
			}
			break;
		}
		// Teams, particles, statics and the boss list always tick. Bonuses and bullets freeze
		// outside autoPlay and death, and specialFX pause during bullet time.
		run_movingObject(team_a);
		run_movingObject(team_b);
		run_movingObject(particles);
		run_movingObject(staticObjects);
		run_movingObject(specialBoss);
		if(  autoPlay ||  gameStatus == GAME_STATUS_DEAD )
		{
			run_movingObject(bonuses);
			run_movingObject(bullets_a);
			run_movingObject(bullets_b);
		}
		if( !bullet_time_activated_a && !bullet_time_activated_b )
			run_movingObject(specialFX);
		// Every agent gets its ai_closer_friend_test flag set again after movement.
		run_resetAgent(team_a);
		run_resetAgent(team_b);
		
		{
			// Deletes run only after every list was walked, so no list loses a node mid-iteration.
			MovingObject mo;
			for( oc = deleteList.next ; oc != null ; )
			{
				mo = (MovingObject) oc.data;
				oc = oc.next;
				mo.delete();
			}
		}
		deleteList.removeAll();
		
		// The camera follows the positions reached this tick.
		camera_tick();
		// Starts the music for the environment (1 + LEVEL_ENV) on the first tick only.
		if( createSpecialFx )
		DeviceImage.bass_play( 1+LEVEL_ENV );
		if( createSpecialFx  )
		{
			if( LEVEL_ENV == LEVEL_ENV_INSIDE_1 )
			for( int i = 0 ; i < 0; i++)
			{
				MovingObject.createSpecialFx(this, 0 );
			}
			else if( LEVEL_ENV == LEVEL_ENV_OUTSIDE_2 )
			{
				for( int i = 0 ; i < 0 ; i++)
				{
					MovingObject.createSpecialFx(this, 1 );
				}
			}
			createSpecialFx = false;
		}
	}

	
	
	/**
	 * Ticks every object in one list. The next link is read after mo.tick() returns, so a tick
	 * must leave its own node linked; removal goes through deleteList.
	 */
	public void run_movingObject(OObject root)
	{
		MovingObject mo;
		for( OObject oc = root.next ; oc != null ; oc = oc.next)
		{
			mo = (MovingObject) oc.data;
			mo.tick();
		}
	}
	
	/**
	 * Reads the next link before touching the agent.
	 */
	public void run_resetAgent(OObject root)
	{
		Agent agent;
		for( OObject oc = root.next ; oc != null ; )
		{
			agent = (Agent) oc.data;
			oc = oc.next;
			
			agent.ai_closer_friend_test = true;
		}
	}
	
	/**
	 * Loads the next dialogue segment into wrapped lines and returns true when no text is left.
	 * Example: "$0Hello$2Hi" finds the second '$' at index 7. Speaker '0' gives the player's
	 * portrait, the text becomes "Hello", and "$2Hi" remains for the next call.
	 */
	public boolean story_nextString()
	{
		if( story_s_all_string == null || story_s_all_string.length() == 0)
		{
			story_s_amountOfPages = 0;
			story_s_currentPage = 0;
			story_s_currentString = null;
			return true;
		}
		
		String str = story_s_all_string;
		int toBreak = str.length();
		// The search starts at index 1, so the segment's own marker is not found.
		int toBreak_second = str.indexOf("$" , 1);
		if( toBreak_second != -1 )
		{
			toBreak = toBreak_second;
		}
		
		// '0' picks the player's character, '1' picks index 0, and any other digit picks the story
		// teammate's character.
		char id = str.charAt(1);
		if( id == '0')
		{
			story_char_index = story_remap_char[player_type];
		}else if( id == '1')
		{
			story_char_index = 0;
		}
		else
		{
			story_char_index = story_remap_char[remap_friend[player_type]];
		}
		String str2 = str.substring(2, toBreak);
		
		story_s_all_string = str.substring(toBreak, str.length());
		
		str = str2;
		
		// %U is replaced by the player name and %B by the bullet-time key text before wrapping.
		String parsed = OObject.replace(str, "%U", getRealName(false) );
		parsed = OObject.replace(parsed, "%B",  OObject.get(OObject.KEYS_BULLET) );
		
		// Lines wrap at the view width less 40 pixels, leaving room for the 32-pixel portrait.
		story_s_currentString = OObject.getStrings(parsed, viewWidth - 40, boldFont);
		story_lines_per_page = 34 / boldFont.getHeight();
		
		// The panel shows 34 pixels of text. With an 11-pixel font that is 3 lines a page, so 7
		// lines make 7/3 = 2 pages plus 1 for the remainder, giving 3.
		story_s_amountOfPages = story_s_currentString.length / story_lines_per_page;
		
		if( story_s_currentString.length % story_lines_per_page != 0 )
			story_s_amountOfPages ++;
		
		story_s_currentPage = 0;
		
		return false;
	}
	
	/**
	 * Redraws every ring-buffer column, starting one column left of the view, for gl_tilesInCache
	 * + 1 columns. Example: mapStartX -100 gives -(-100)/16 - 1 = 5 as the first column.
	 */
	public void glCacheRefresh()
	{
		Graphics g = glCacheImage_g;
		int cx = -mapStartX/16 - 1;
		
		int tiles_in_cache = gl_tilesInCache;
		for( int i = 0 ;i <= tiles_in_cache ; i++)
		{
			glBorderCaching( cx++ );
		}
		
	}
	
	/**
	 * Repaints one map column into the ring-buffer image, in slot borderX % gl_tilesInCache.
	 * Columns outside the map are skipped. Layers go back to front: colour, far background, inside
	 * fill, near background, then tiles from the bottom row up.
	 */
	public void glBorderCaching( int borderX)
	{
		if( borderX < 0 || borderX >= numCellsX )
		{
			return;
		}
		
		// Example: with 20 slots, column 27 lands in slot 7, at x = 112.
		int topLeftX = borderX % gl_tilesInCache;
		int o_x = topLeftX * TILE_WIDTH;

		Image holder = glCacheGround;
		Graphics g = glCacheImage_g;
		
		// The cache's bottom edge is the map's bottom, shifted up by the bottom lines and one tile
		// row.
		int toGo_h = glCacheImage.getHeight();
		
		// The clip keeps every layer, including wide background images, inside this 16-pixel slot.
		g.setClip(o_x, 0, TILE_WIDTH, toGo_h );
		g.setColor( DeviceImage.bg_color );
		
		byte fix_bottom_hi = DeviceImage.FIX_BOTTOM_LINES;
		
		int bottomLinesHeight = (fix_bottom_hi)*16;
		
		int zero_y = toGo_h - ( (numCellsY + 1 + fix_bottom_hi) *16 );
		
		// fazer BG
		
		if( DeviceImage.cached_bg_2 != null )
		{
			// Twelve copies of the far background are drawn; only the part inside the clipped
			// column shows.
			int hBg = DeviceImage.cached_bg_2.height;
			
			int wBg = DeviceImage.cached_bg_2.width;
			
			int where = toGo_h - hBg - bottomLinesHeight - 16;
			g.fillRect(o_x, 0, TILE_WIDTH, where + 16);
			
			int rx = -( borderX / wBg) * wBg;
			for( int i = 0 ; i < 12 ;i++)
			{
				DeviceImage.cached_bg_2.drawImage(g, rx, where);
				rx += wBg;
			}
		}
		
		// The indoor environment repeats tile 0 from the map top upward to the image top.
		int glCacheTileY0 = toGo_h - ( (numCellsY + 1 + fix_bottom_hi) *16 );
		if( LEVEL_ENV == LEVEL_ENV_INSIDE_1 )
		{
			int indexTile = 0; // area interna
			
			while( glCacheTileY0 >= 0 )
			{
				tiles[indexTile].drawImage(g, o_x, glCacheTileY0);
				glCacheTileY0 -= TILE_HEIGHT;
			}
		}
		
		if( DeviceImage.cached_bg_1 != null )
		{
			// BG_ADDER shifts the near background per environment.
			int hBg = DeviceImage.cached_bg_1.height;
			int wBg = DeviceImage.cached_bg_1.width;
			
			int where = toGo_h - 16 - bottomLinesHeight - hBg;
			
			where += MovingObject.BG_ADDER[ LEVEL_ENV ];
			
			int rx = -( borderX / wBg) * wBg;
			for( int i = 0 ; i < 12 ;i++)
			{
				DeviceImage.cached_bg_1.drawImage(g, rx, where);
				rx += wBg;
			}
		}
		
		// gY0 starts at row 0 and moves up 16 pixels per row, because currentMap's row 0 is the
		// bottom.
		int gY0 = toGo_h-TILE_HEIGHT-bottomLinesHeight;
		int glgroundH = holder.getHeight();
		
		g.setFont(boldFont);
		for( int i = 0 ; i < numCellsY ; i++ )
		{
			int whatTile = currentMap[borderX][i];
			if( whatTile != -1)
			{
				tiles[whatTile].drawImageMixed(g, o_x, gY0	);
			}
			// In the second indoor environment, a wall tile in the top row is continued up to the
			// image top with the ground pattern image.
			if( i == numCellsY - 1 && LEVEL_ENV == LEVEL_ENV_INSIDE_2 )
			{
				if ( whatTile == 6 || whatTile == 7 ) // gnd
				{
					gY0 -= glgroundH;
					while( gY0 > -glgroundH )
					{
						g.drawImage(holder, o_x, gY0, Graphics.TOP | Graphics.LEFT);
						gY0 -= glgroundH;
					}
				}
			}
			gY0 -= TILE_HEIGHT;
		}
		
	
	}
	
	/**
	 * Draws one frame: the cached ground, the object lists in layer order, the story HUD bars, the
	 * dialogue panel, the flashes and the status messages. It draws nothing of the level before
	 * the local player exists.
	 */
	public void paintScreen( Graphics g )
	{
		
		if( doLoadMenu )
		{
			super.paintScreen(g);
			
			return;
		}
		
		if( wasHidden )
		{
			g.setColor(0);
			g.fillRect(0, 0, vWidth, vHeight);
			if( flashing_visible )
			{
				DeviceImage bitmap = DeviceImage.sprites[DeviceImage.SPR_PRESSANYKEY][0];
				bitmap.drawImage(g, (vWidth - bitmap.width) >> 1, (vHeight - bitmap.height) >> 1);
			}
			
			return;
		}
		
		if( mode == 0 ) return;
		
		if( localPlayer == null )
		{
			return;
		}
		
		// Aligns the cache's bottom with the screen's bottom, moved by mapStartY and the bottom
		// lines, and lifted by the dialogue panel.
		int deltaY = ( ( viewHeight ) - glCacheImage.getHeight() - mapStartY ) - story_panel_height;
		
		deltaY += ( 16*DeviceImage.FIX_BOTTOM_LINES );
		
		// The top 34 pixels are left for the HUD.
		g.setClip(0, 34, DeviceUtils.width, DeviceUtils.height - 34);
		
		// Two blits unroll the ring. Example with 20 slots (320 px) and mapStartX -100: refX 6 and
		// xDrawI 4 give xDrawI2 = 320 - 4 - 96 = 220. The first blit shows slots 6..19 from x -4,
		// and the second puts slot 0 (map column 20) at x 220.
		int refX = -mapStartX/16;
		int xDrawI = -mapStartX - refX * 16;
		
		int xDrawI2 = glCacheImage.getWidth() - xDrawI-(refX % gl_tilesInCache)*16;

		
		int _h = vHeight;
		
		g.setClip(0, 34, Math.min(xDrawI2, DeviceUtils.width), _h );
		g.drawImage(glCacheImage, -xDrawI-(refX % gl_tilesInCache)*16, deltaY, Graphics.TOP | Graphics.LEFT);
		g.setClip(xDrawI2, 34, Math.min(vWidth - xDrawI2, DeviceUtils.width - xDrawI2), _h);
		g.drawImage(glCacheImage, xDrawI2, deltaY, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0, 34, vWidth, _h);
		// Any gap above the cache is filled with the background colour.
		if( deltaY > 0 )
		{
			g.setColor( DeviceImage.bg_color );
			g.fillRect(0, 0, viewWidth, deltaY);
		}
		
		// Bullet-time lines are drawn under the objects.
		if( (bullet_time_activated_a || bullet_time_activated_b) )
		{
			lines_paint(g);
		}
		
			// Later lists draw on top: effects, statics, the right hand, bonuses, team B, the left
			// hand, team A, particles, then bullets.
			draw_movingObject(g, specialFX);
			draw_movingObject(g, staticObjects);
			if( boss_rightHand != null && boss_rightHand.life != -2 )
				boss_rightHand.draw(g, mapStartX , -mapStartY - story_panel_height );
			
			draw_movingObject(g, bonuses);
			draw_movingObject(g, team_b);
			
			if( boss_leftHand != null && boss_leftHand.life != -2  )
				boss_leftHand.draw(g, mapStartX , -mapStartY - story_panel_height);
			
			draw_movingObject(g, team_a);
			draw_movingObject(g, particles);
			draw_movingObject(g, bullets_a);
			draw_movingObject(g, bullets_b);
			
			// Outside skirmish, the bullet-time meter fills 39 pixels in proportion to 255. The
			// fill colour changes while the meter is below the activation minimum.
			if(  LEVEL_MODE != LEVEL_MODE_SKIRMISH  )
			{
				g.setColor(0x000000);
				g.drawRect(12, viewHeight - 3 - 4, 40, 4);
				g.setColor(0xffffff);
				g.fillRect(13, viewHeight - 3 - 4 + 1, 39, 3);
				g.setColor(bullet_time_a < MovingObject.BULLET_TIME_MIN_VALUE_TO_ACTIVATE ? 0xff5577 : 0x0000ff);
				
				g.fillRect(13, viewHeight - 3 - 4 + 1, (bullet_time_a * 39) / 255, 3);
				
				DeviceImage.sprites[DeviceImage.SPR_BULLETTIMEICON][0].drawImage(g, 7, viewHeight - 4 - 4);
				if( boss_maxLife > 0 )
				{
					int x = DeviceImage.sprites[DeviceImage.SPR_BULLETTIMEICON][0].width + 7 + 40 + 5;
					int y =  viewHeight - 4 - 4; 
					int width = ( viewWidth - 2 -(DeviceImage.sprites[DeviceImage.SPR_TOOLTIPS][0].width )) - x ;
					g.setColor( 255 * 0 , 255 * 0, 255 * 0);	
					g.drawRect(x, y, width, 6); // full life
					g.setColor( 255, 255, 255);
					g.fillRect( x + 1 , y + 1, width - 1, 5);
					// The boss fill width is (width-1)*life/max, computed with 8 extra bits: width
					// 100 and 150 of 300 life give 99*150 = 14850, <<8 = 3801600, /300 = 12672,
					// >>8 = 49.
					int temp_w = width - 1;
					temp_w *= boss_life;
					
					temp_w <<= 8;
					temp_w /= boss_maxLife;
					temp_w >>= 8;
					g.setColor( 204 , 34 , 153);
					g.fillRect( x + 1 , y + 1, temp_w, 5); // life
					
				}
			}
			
			if( story_showPanel )
			{
			// desenhar dialogo:
				g.setColor( 0 );
				// The panel is a 2-pixel black edge over a grey fill, and its portrait and text
				// appear only once story_panel_noise is cleared.
				g.fillRect(0, viewHeight - story_panel_height, viewWidth, 2);
				g.setColor( 0xdadada );
				g.fillRect(0, (viewHeight - story_panel_height) + 2, viewWidth,story_panel_height - 2);
				if( story_panel_noise )
				{
					if( story_panel_height > 6)
					{
						// NADA
					}
				}else{
					// story_char_index 0 always ends at sprite SPR_H01+8, and any index n of 1 or
					// more at SPR_H01+n-1.
					int character_index = story_char_index + 1;
					if( character_index == 1 )
					{
						character_index = 1;
						int rand = MovingObject.rand(5);
						if( rand == 1)
						{
							character_index = 0;
						}
					} 
					if( character_index <= 1 )
					{
						character_index = 8;
					}
					else
					{
						character_index -=2;
					}
					
					int boxY = viewHeight - story_panel_height + 4;
					int boxX = 2;
					DeviceImage sprite = DeviceImage.sprites[DeviceImage.SPR_H01 + character_index][0];
					
					g.setColor(0x79408d);
					g.fillRect(boxX,boxY,32,32);
					g.setColor(0x000000);
					g.drawRect(boxX,boxY,32,32);
					sprite.drawImage(g, boxX + ((32-sprite.width)>>1 ) + 1, boxY + ((32-sprite.height)>>1 ));
		
					if( story_s_amountOfPages > 0)
					{
						int ho = boldFont.getHeight();
						
						g.setColor( 0 );
						g.setFont( boldFont );
						
						// Shows the slice of lines for the current page, clamped to the last line.
						int start_i = story_lines_per_page * story_s_currentPage;
						int end_i = start_i + story_lines_per_page;
						if( end_i > story_s_currentString.length ) end_i = story_s_currentString.length;
						
						int drawY = ( viewHeight - story_panel_height + ho / 2 ) + 1;
						int drawX = 32 + 6;
						for( int i = start_i ; i < end_i ; i++)
						{
							String str = story_s_currentString[i];
							g.drawString( str , drawX, drawY - 1, Graphics.TOP | Graphics.LEFT);
							drawY += ho;
						}
						
						// Hints are drawn first in black, one pixel down and right, and then in
						// white as a shadowed label.
						String continueText = OObject.get(DeviceImage.continueKey) + OObject.get(OObject.TXT_T_CONTINUE);
						String close = OObject.get(DeviceImage.skipKey) +  OObject.get(OObject.TXT_T_SKIP);
						
						
						g.setColor(0);
						int yPos =  (  ( vHeight - story_panel_height - ho + 2) - 1 );
						g.drawString( continueText, 2 + 1, yPos, Graphics.TOP | Graphics.LEFT );
						g.drawString( close, vWidth-smallArrow.width - 2 , yPos, Graphics.TOP | Graphics.RIGHT );
						
						g.setColor(0xffffff);
						g.drawString( continueText, 2 , yPos - 1, Graphics.TOP | Graphics.LEFT );
						g.drawString( close, vWidth-smallArrow.width - 2 - 1, yPos - 1, Graphics.TOP | Graphics.RIGHT );
					}
				}
			}
			
		if( spawn_visible )
		{
			DeviceImage image = DeviceImage.cached_spawn_arrow;
			image.drawImage(g, viewWidth - image.width - 5, (viewHeight - image.height) >> 1);
		}
		
		
		// The white flash lasts one frame.
		if( whiteFlash )
		{
			whiteFlash = false;
			
			g.setColor(0xffffff);
			g.fillRect(0,0, viewWidth, viewHeight);
		}
		
		String deviceMessage = null;
		boolean needPressAnyKey = false;
		// PAUSE shows the menu at once; WINMENU shows it only after WIN_BEFORE_MENU has passed.
		switch( gameStatus )
		{
		case GAME_STATUS_PAUSE:
		case GAME_STATUS_WINMENU:
			if( gameStatus != GAME_STATUS_PAUSE && gameStatusTime - lastWinTime <= WIN_BEFORE_MENU )
			{ }
			else
			{
				g.setClip(0, 0, DeviceUtils.width, DeviceUtils.height);
				g.setColor(0);
				g.fillRect(0, 0, vWidth, vHeight);
				g.setColor(0xffffff);
				g.drawRect(-1, 0, vWidth+2, vHeight-1);
				menu_paint( g );
			}
			break;
		case GAME_STATUS_DEAD:
			deviceMessage = OObject.get(OObject.TXT_GAMEOVER);
			needPressAnyKey = true;
			break;
		case GAME_STATUS_READY:
			needPressAnyKey = true;
			
			Agent.updateHud = true;
			deviceMessage = OObject.get(OObject.TXT_READY);
			break;
		}
		
		
		// Messages are split into lines and centred vertically with 2 pixels between lines.
		if( deviceMessage != null )
		{
		
			String[] message = OObject.getStrings(deviceMessage, vWidth - 10, largeFont);
			
			int ho = boldFont.getHeight();
			
			g.setFont( boldFont);
			
			int startX = vWidth >> 1;
			int cnt = ( vHeight - ( (ho+2)*message.length) ) >> 1;
			
			for( int i = 0; i < message.length ; i++)
			{
				DeviceImage.draw_textOutline(g, message[i], startX, cnt);
				cnt+= ho + 2;
			}
		}
		
		if( GameStage.flashing_visible && needPressAnyKey  )
		{
			DeviceImage bitmap = DeviceImage.sprites[DeviceImage.SPR_PRESSANYKEY][0];
			bitmap.drawImage(g, (vWidth - bitmap.width) >> 1, (vHeight - bitmap.height) - 2 - 12);
		}
		
		// The small arrow sits in the bottom-right corner above the dialogue panel.
		if( gameStatus == GAME_STATUS_PLAYING )
		{
			DeviceImage bitmap = smallArrow;
			bitmap.drawImage(g, vWidth - bitmap.width - 1, vHeight - bitmap.height - story_panel_height - 1);
		}
		
	}
	
	/**
	 * Draws the skirmish scoreboard in the top-right corner: two team icons with mode-specific
	 * numbers, the control-point icons in mode 2, the centred clock and any capture message.
	 */
	public void drawSkirmishHud(Graphics g)
	{
		if( LEVEL_MODE == LEVEL_MODE_SKIRMISH )
		{
			int x = 2;
			int y = 2;
			DeviceImage teamIconA = DeviceImage.sprites[DeviceImage.SPR_SCOREBOARD][0];
			DeviceImage teamIconB = DeviceImage.sprites[DeviceImage.SPR_SCOREBOARD][1];
			// Icon 1 is drawn in the top row and icon 0 below it. The top number is the team A
			// count, which counts team A's deaths.
			x= viewWidth - 2 - teamIconA.width;
			teamIconA.drawImage(g, x,  y
					+ teamIconA.height + 1);
			teamIconB.drawImage(g, x, y );
			
			
			if( SKIRMISH_MODE == 0)
			{
				String frags = ""+frags_team_a;
				int deltaX = 30;
				DeviceImage.drawBitmapString( g, frags,  x + deltaX, y + 2, 2);
				frags = ""+frags_team_b;
				DeviceImage.drawBitmapString( g,frags,   x + deltaX, y  +teamIconA.height + 1 + 2, 2 );
			}
			else
			
			if( SKIRMISH_MODE == 1)
			{
				String frags = ""+skirmish_flag_cnt_a;
				
				int deltaX = 30;
				
				DeviceImage.drawBitmapString( g, frags , x + deltaX, y + 2, 2);
				frags = ""+skirmish_flag_cnt_b;
				DeviceImage.drawBitmapString( g,frags, x + deltaX, y  +teamIconA.height + 1 + 2, 2 );
			}
			else
				if( SKIRMISH_MODE == 2)
				{
					// Pools are shown in thousands: 1500000 reads as 1500.
					String frags = ""+ ( spoints_team_a / 1000) ;
					int deltaX1 = 22;
					DeviceImage.drawBitmapString( g , frags , x + deltaX1, y + 2, 4);
					frags = ""+ ( spoints_team_b/ 1000);
					DeviceImage.drawBitmapString( g,frags, x + deltaX1, y  +teamIconA.height + 1 + 2, 4 );
					
					
					// desenhar controladores
					
					int ctrlIconsY = y + teamIconA.height + 1 + teamIconA.height + 1;
	
					// Control icons run from the right edge leftward, so the last array entry is
					// rightmost. Frame 2 marks team A, 1 team B, and 0 no owner.
					DeviceImage[] content = DeviceImage.sprites[DeviceImage.SPR_DOM];
					int deltaX = viewWidth;
					if( skirmish_ctrls_assignedTeams != null)
					for(int i = skirmish_ctrls_assignedTeams.length -1 ; i >= 0 ;)
					{
						byte team = skirmish_ctrls_assignedTeams[i];
						deltaX -= content[0].width + 2;
						int bit = 0;
						if( team == MovingObject.TEAM_A)
							bit = 2;
						if( team == MovingObject.TEAM_B )
							bit = 1;
						content[bit].drawImage(g, deltaX, ctrlIconsY);
						i--;
					
					}
				}
			
			if( skirmish_availableTime != -1 )
			{
				String string = longToTime(skirmish_availableTime);
				
				DeviceImage clock = DeviceImage.sprites[DeviceImage.SPR_CLOCK][0];
				// Centres the clock by assuming 5 pixels per character.
				int clock_x = ( viewWidth-(string.length() * 5) - clock.width) >> 1;
				int clock_y = viewHeight - 9 + 1;
				
				
				clock.drawImage(g, clock_x, clock_y);
				DeviceImage.drawBitmapString(g, string, clock_x + 1 + clock.width, clock_y, 0);
			}
			// The capture message uses the blue text and colour for team A and red for team B,
			// with a one-pixel black shadow.
			if( skirm_fragTeam != MovingObject.TEAM_NONE )
			{
				boolean b;
				int col_a = 0x2689b2, col_b = 0xd42037;
				int col = ((b = skirm_fragTeam == MovingObject.TEAM_A) ) ? col_a : col_b;
				int ho = boldFont.getHeight();
				int baseY = ((viewHeight>>1)-(2*ho) ) >> 1;
				String deviceMess = OObject.get( ( b ? OObject.TXT_CAP_BLUE : OObject.TXT_CAP_RED ) );
				String deviceMess2 = OObject.get(OObject.TXT_CAP);
				
				int baseX = vWidth >> 1;
				g.setColor(0);
				g.drawString(deviceMess, baseX + 1, baseY - 1 + 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(deviceMess2, baseX + 1, baseY - 1 + ho + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(col);
				g.drawString(deviceMess, baseX, baseY - 1, Graphics.TOP | Graphics.HCENTER);
				
				g.setColor(0xffffff);
				g.drawString(deviceMess2, baseX, baseY - 1 + ho, Graphics.TOP | Graphics.HCENTER);
				
			}
	
			
		}
	}

	/**
	 * Draws one list with the map offset. Y is negated and lifted by the panel height.
	 */
	public void draw_movingObject( Graphics g, OObject obj)
	{
		MovingObject mo;
		for( OObject oc = obj.next ; oc != null ; oc = oc.next)
		{
			mo = (MovingObject) oc.data;
			
			mo.draw(g,  mapStartX, -mapStartY -story_panel_height );
		}
	}
	
	/**
	 * Parses the level stream in this order: map header and tiles, objects, bonus pairs, enemy
	 * definitions, events and an optional node matrix. It then closes the stream and derives
	 * ground spans, ground heights and edge tables from the blockable tiles.
	 */
	public void level_load(DataInputStream js) throws Exception
	{
		// descobrindo os tiles
		{
			// Tile flags come from the tables for this environment.
			tiles_isRemaped = isRemapped_lut[LEVEL_ENV];
			tiles_isBlockable = blockable_lut[LEVEL_ENV];
			tiles_angle = angle_lut[LEVEL_ENV];
			tiles_isNonPassable = isNonPassable_lut[LEVEL_ENV];
			numTiles = tiles_angle.length;
		}
		
		/* carregando mapa */
		
		final int AUTOTILE_VERTICAL_ADDER = vertical_readjust_index[LEVEL_ENV];
		
		// The width keeps only its low 15 bits.
		numCellsX = js.readShort() & 0x7fff;
		numCellsY = js.readShort();
		
		mapWidth = numCellsX * TILE_WIDTH ;
		mapHeight = numCellsY * ( TILE_HEIGHT  );
		
		currentMap = null;
		currentMap = new byte[numCellsX][numCellsY];
		
		int posX = 0;
		int posY = 0;

		// The first stored row goes to the top (numCellsY-1), so row 0 of currentMap ends up at
		// the bottom.
		for( posY = 0 ; posY < numCellsY  ; posY++ )
		{
			for( posX = 0 ; posX < numCellsX ; posX++)
			{
				byte valueI = js.readByte();
				// A byte with the high bit set starts a run of (b & 0x7f) copies of the following
				// byte. Example: 0x83 then 5 gives runLeft 2, which writes tile 5 to posX..posX+2,
				// and the loop's posX++ moves past the run.
				if( ( valueI & 0x80 ) != 0 )
				{
					// run-length: repeat the next byte
					byte runTile = js.readByte();
					byte runLeft = (byte) ((valueI & 0x7f) - 1);
					posX += runLeft;
					for( ; runLeft  >= 0 ; runLeft --)
					{
						currentMap[posX - runLeft][ numCellsY - 1 - posY ] = runTile;
					}
				}
				else
				{
					// Copies bit 6 into bit 7, sign-extending 7 bits: values 0..63 stay unchanged
					// and 0x7f becomes -1, an empty cell.
					final byte tile = (byte) ( valueI | ( (valueI & 0x40) << 1) );
					
					currentMap[posX][numCellsY - 1 - posY ] = tile;
				}
			}
		}
		loadingCnt++;
		
		// Remappable tiles get ids counting down from tiles.length-1; every other entry stays 0,
		// and 0 means no replacement.
		byte[] replaceable = new byte[tiles.length];
		
		int replace_hash = tiles.length - 1;
		for(int i = tiles.length - 1 ; i>= 0 ; i-- )
		{
			if( tiles_isRemaped[i])
			{
				replaceable[i] = (byte) replace_hash;
				replace_hash--;
			}
		}
		
		
		
		for( posX = 0 ; posX < numCellsX ;  ++posX )
		{
			for( posY = numCellsY - 1; posY >= 0; --posY )
			{
				if( currentMap[posX][posY] == -1 )
				{
					currentMap[posX][posY] = -1;
				}
				final byte auto = currentMap[posX][posY];
				
				// auto tile vertical
				if( ( auto != -1 ) && tiles_isBlockable[auto] )
				{
					if( posY > 0 )
						if( currentMap[ posX ][ posY + 1 ] == AUTOTILE_VERTICAL_ADDER)
						{
							if( replaceable[auto] > 0 )
							{
								currentMap[ posX ][ posY ] = replaceable[auto];
							}
						}
				}
				
			}
		}
		loadingCnt++;
		
		/* objetos */
		
		byte size;
		 
		
		
		// Each count byte is followed by that many records; the bonus and enemy tables stay null
		// when their count is 0.
		size = js.readByte();
	
		
		obj_list = new OObject[size];
		
		for( int i = 0 ; i < size ; i++)
		{
			OObject obj = new OObject(js, OObject.MODE_OOBJECT);
			obj_list[i] = obj;
		}
		loadingCnt++;
		
		/* bonus data*/
		
		size = js.readByte();
		
		if( size > 0)
		{
			bonuses_ammo = new byte[size];
			bonuses_type = new byte[size];
		
			for( int i = 0 ; i < size ; i++ )
			{
				byte type = js.readByte();
				byte amount = js.readByte();
				bonuses_type[i] = type;
				bonuses_ammo[i] = amount;
			}
		}
		loadingCnt++;
		/* enemy def */
		
		size = js.readByte();
		
		if( size > 0)
		{
			enemy_list = new OObject[size];
			
			for( int i = 0 ; i < size ; i++)
			{
				
				enemy_list[i] = new OObject(js, OObject.MODE_ENEMY);
			}
		}
		loadingCnt++;
		/* event list */
		
		size = js.readByte();
		
		event_list = new OObject[size];
		
		for( int i = 0 ; i < size ; i ++ )
		{
			OObject event = new OObject(js,OObject.MODE_EVENT );
			event_list[i] = event;
		}
		loadingCnt++;
		/* A* */
		if( js.readByte() != 0 )
		{
			// When the flag byte is non-zero, a node count follows, then bytes for every ordered
			// pair of distinct nodes.
			astar_nodesCnt = js.readByte();
			int nodeSize = astar_nodesCnt;
			
			astar = new byte[nodeSize][nodeSize][2];
			
			for( int i = 0 ; i < nodeSize ; i++ )
			{
				for( int j = 0 ; j < nodeSize ; j++)
				{
					if( i != j )
					{
						astar[i][j][0] = js.readByte();
						if( astar[i][j][0] != 0)
						{
							astar[i][j][1] = js.readByte();
						}
					}
				}
			}
			
		}
		loadingCnt++;
		// The stream is closed here.
		js.close();
		
		
		
		/* a * calc grounders */
		{
			// Builds ground data from the bottom row up to the second-highest row. ys[x] stays
			// true while column x is still inside its lowest solid stack. The topmost cell of that
			// stack becomes groundCells[x], and columns with no blockable cell keep 0.
			OObject[] grounders = new OObject[numCellsY];
			{
				for( int i = 0 ; i < grounders.length ; i++ )
				{
					grounders[i] = new OObject();
				}
			}
			
			boolean[] ys = new boolean[numCellsX];
			
			for( int i = 0 ; i < ys.length ; i++)
			{
				ys[i] = true;
			}
			
			
			/* alocando chaos*/
			OObject allocator = new OObject();
			
			
			// allocator gathers every span in creation order, starting with ground_node.
			OObject cur;
			
			cur = new OObject(0,0,numCellsX);
			ground_node = cur;

			allocator.addElementBefore(cur, null);
			byte[] groundCells = MovingObject.groundCells = new byte[numCellsX];
			
			/* closed terrain definition*/
			for( int ytemp = 0 ; ytemp < numCellsY-1 ; ++ytemp )
			{
				for( int x = 0 ; x < numCellsX ; ++x )
				{
					byte test = currentMap[x][ytemp];
					if( test != -1 )
					if( tiles_isBlockable[test] )
					{
						// A blockable cell above the column's ground starts a floating span that
						// runs right over consecutive blockable cells. It is filed under its row,
						// and x then skips to the span's end.
						if( !ys[x] )
						{
							int xmin = x;
							int xmax = xmin + 1;
							test = -1;
							for( ; xmax < numCellsX ; ++xmax )
							{
								test = currentMap[xmax][ytemp];
								if( test == -1 ) break;
								if( !tiles_isBlockable[test] )
									break;
							}
							OObject newRoot = new OObject( xmin, ytemp, xmax - xmin);
							allocator.addElementBefore(newRoot, null);
							
							grounders[ytemp].addElementBefore(newRoot, null);
							x = xmax - 1;
						}
						else{
							// ys[x] turns false as soon as the cell above is empty or not
							// blockable, and that row is recorded as the column's ground.
							boolean aboveTest = false;
							test = currentMap[x][ytemp+1];
							if( test != -1 )
							if( tiles_isBlockable[test])
							{
								aboveTest =true;
								
							}
							
							ys[x] = aboveTest;
							if( !aboveTest ) groundCells[x] = (byte) (ytemp);
						}
					}
				}
			}
			
			
			// Each row's spans become an array, and the temporary lists are released.
			levelNodes = new OObject[numCellsY][];
			
			for( int i = 0 ; i < grounders.length ; i++ )
			{
				levelNodes[i] = grounders[i].toArray();
				grounders[i].removeAll();
				grounders[i] = null;
			}
			
			grounders = null;
			

			allNodes = allocator.toArray();
			int test_len = allNodes.length;
			allocator.removeAll();
			allocator = null;
			{
				for( int i = 0 ; i < test_len ; i++)
				{
					allNodes[i].hash = i;
				}
			}
			
			
			// leftSides[x] is the last column at or left of x whose ground is at least 2 rows
			// lower than the column to its left, or 0 if there is none. rightSides[x] is one past
			// the nearest such drop scanning from the right, with the last column mapping to
			// itself. Example: ground 5,5,2,2,6 gives leftSides 0,0,2,2,2 and rightSides
			// 4,4,4,4,4.
			ground_leftSides = new short[numCellsX];
			ground_rightSides = new short[numCellsX];
			{
				int counter = 0 ;
				int height = groundCells[0];
				for( int x = 1 ; x < numCellsX ; x++)
				{
					byte ground = groundCells[x];
					if( ground < height - 1)
					{
						counter = x;
					}
					height = ground;
					ground_leftSides[x] = (short) counter;
				}
				counter = numCellsX-1;
				height = groundCells[counter];
				ground_rightSides[counter] = (short) counter;
				for( int x = numCellsX - 1 - 1 ; x >= 0 ; x--)
				{
					byte ground = groundCells[x];
					if( ground < height - 1)
					{
						counter = x;
					}
					height =ground;
					ground_rightSides[x] = (short)( counter + 1);
				}
			}
		}
		
		
	}
	
	/**
	 * Returns the span under a fixed-point position, or ground_node when none matches.
	 */
	public OObject level_getNode(int x, int y)
	{
		// Example: x = 40000 gives 40000/16384 = column 2.
		x /= (TILE_WIDTH<<10);
		y /= (TILE_HEIGHT<<10);
		
		if( y < 0 || y >= numCellsY ||x<0 || x >= numCellsX)
		{
			return ground_node;
		}
		
		OObject[] obj = levelNodes[y];
		if( obj == null ) return ground_node;
		
		// Spans are in left-to-right order, so the scan stops at the first span starting past x. A
		// span matches when x lies in [posX, posX + static_life).
		for(int i = 0 ; i < obj.length ; i++)
		{
			OObject cr = obj[i];
			if( cr.posX > x) return ground_node;
			if( x < cr.posX + cr.static_life)
			{
				return cr;
			}
			
		}
		return ground_node;
		
	}
	
	/**
	 * Outside bullet time, this draws clouds from bg_posX rightward until past the screen width,
	 * then the background band and the effects list. During bullet time it fills a dark colour and
	 * draws the lines instead.
	 */
	public void draw_background(Graphics g)
	{
		if( !bullet_time_activated_a && !bullet_time_activated_b)
		{
			switch( LEVEL_ENV )
			{
			case LEVEL_ENV_OUTSIDE_1:
			case LEVEL_ENV_OUTSIDE_2:
				if( DeviceImage.cached_clouds != null )
				{
					
					int w = DeviceImage.cached_clouds.width;
					
					int xd = bg_posX;
					while( xd <= DeviceUtils.width )
					{
						DeviceImage.cached_clouds.drawImage(g, xd, - story_panel_height);
						xd += w;
					}
				}
				break;
			}
			
			g.setColor( DeviceImage.bg_color );
			g.fillRect(0, DeviceImage.bg_startY - story_panel_height, DeviceUtils.width, DeviceImage.bg_endY-DeviceImage.bg_startY );
			draw_movingObject(g, specialFX);
		}
		else
		{
			g.setColor( 0x131c47 );
			g.fillRect(0, 0, viewWidth, viewHeight);
			lines_paint( g );
		}
	}
	
	/**
	 * Moves the camera centre, clamps it, and derives the view edges, mapStartX and mapStartY. It
	 * repaints only the cache column that scrolled in, or the whole cache after a jump of more
	 * than one tile.
	 */
	public void camera_tick()
	{
		int drawX;
		int drawY;
		// A moving camera steps each axis by camera_speed toward the target, or snaps to it when
		// not smooth. A locked camera that is not moving stays where it is.
		if( camera_moving || camera_locked ) // MOVING CAMERA
		{
			int targetX;
			int targetY;
			if( camera_moving )
			{
				// A non-null OObject target takes priority over a moving-object target, which is
				// aimed at by its centre.
				if( camera_target_oobject != null )
				{
					targetX = camera_target_oobject.posX;
					targetY = camera_target_oobject.posY;
				}else
				{
					targetX = camera_target_movingobject.posX + camera_target_movingobject.width / 2;
					targetY = camera_target_movingobject.posY + camera_target_movingobject.height /2;
				}
				if( targetX < camera_pos_x )
				{
					camera_pos_x -= camera_speed;
					if( camera_pos_x < targetX )
					{
						camera_pos_x = targetX;
					}
				}
				else
				{
					camera_pos_x += camera_speed;
					if( camera_pos_x > targetX)
					{
						camera_pos_x = targetX;
					}
				}
				
				if( targetY < camera_pos_y )
				{
					camera_pos_y -= camera_speed;
					if( camera_pos_y < targetY )
					{
						camera_pos_y = targetY;
					}
				}
				else
				{
					camera_pos_y += camera_speed;
					if( camera_pos_y > targetY )
					{
						camera_pos_y = targetY;
					}
				}
				
				
				if( !camera_smooth )
				{				
					camera_pos_x = targetX;
					camera_pos_y = targetY;
				}
				
				// On arrival, the pending event is queued once, and the camera unlocks only if it
				// was heading back to the local player. Example: speed 4096 and a target 10000
				// units away arrive on the third tick.
				if( camera_pos_x == targetX && camera_pos_y == targetY )
				{
					camera_moving = false;
					if( camera_event_to_send >= 0 )
					{
						queueEvent(camera_event_to_send);
					}
					camera_event_to_send = 0;
					
					if( camera_target_movingobject == localPlayer)
					{
						camera_locked = false; // back on the player, unlock
					}
				}
			}
		}
		else
		{
			// By default the camera follows the centre of the local player.
			if( localPlayer != null )
			{
				camera_pos_x = localPlayer.posX + ( (localPlayer.width) / 2);
				camera_pos_y = localPlayer.posY + ( (localPlayer.height) / 2);
			}
		}
		
		oldMapStartX = mapStartX;
		
		int camera_pos_x1 = camera_pos_x;
		int camera_pos_y1 = camera_pos_y;
		
		int halfViewWidth1 = ( halfViewWidth << 10 );
		
		// The centre stays at least half a view inside the blocked range, so edges never show past
		// map_test_x_min or map_test_x_max.
		if( camera_pos_x1 < MovingObject.map_test_x_min + halfViewWidth1 )
		{
			camera_pos_x1 = MovingObject.map_test_x_min + halfViewWidth1;
		}
		
		if( camera_pos_x1 > MovingObject.map_test_x_max - halfViewWidth1 )
		{
			camera_pos_x1 = MovingObject.map_test_x_max - halfViewWidth1;
		} 
		
		
		camera_real_pos_x = camera_pos_x1;
		camera_real_pos_y = camera_pos_y1;
		
		camera_left = (camera_pos_x1 - halfViewWidth1);
		camera_right = (camera_pos_x1 + halfViewWidth1);
		
		
		// The widened edges let spawn_enemy place agents just outside the view.
		camera_left -= CAMERA_VIRTUAL_OFFSCREEN;
		camera_right += CAMERA_VIRTUAL_OFFSCREEN;

		
		// Rounds to the nearest pixel: 102912 (100.5 px) gives (102912 + 512) >> 10 = 101.
		drawX = ( camera_pos_x1 + (1 << 9) ) >> 10;
		drawY = ( camera_pos_y1 + (1 << 9)) >> 10;
		
		
		// Example: half width 88 and centre 300 give mapStartX -212. It is then clamped so the map
		// never leaves a gap at either end.
		mapStartX = (short) ( halfViewWidth - drawX );
		
		if( mapStartX > 0 )
		{
			mapStartX = 0;
		}
		else if( mapStartX < viewWidth - mapWidth )
		{
			mapStartX = (short) (viewWidth - mapWidth);
		}
		
		mapStartY = (short) ( halfViewHeight - drawY);

		// mapStartY is capped at the bottom-lines offset, and forced to it once the boss fight
		// locks the vertical view.
		if( mapStartY > (16*DeviceImage.FIX_BOTTOM_LINES) || camera_lockY )
		{
			mapStartY = (16*DeviceImage.FIX_BOTTOM_LINES);
		}
		
		final int SIZE = 16;
		
		// A shift of more than 16 pixels repaints every column.
		if( MovingObject.abs( mapStartX - oldMapStartX ) > SIZE )
		{
			glCacheRefresh();
		}
		else
		{
			// Scrolling right repaints the column at the right edge; scrolling left repaints the
			// column just left of the view.
			if( mapStartX < oldMapStartX )
			{
				int topLeftX = -mapStartX / SIZE;
				
				topLeftX += vWidth / SIZE;
				
				glBorderCaching( topLeftX );
			}
			else if( mapStartX > oldMapStartX )
			{
				int topLeftX = -mapStartX / SIZE;
				topLeftX--;
				
				glBorderCaching( topLeftX );
			}
			bcolor += 526604; bcolor &= 0x00ffffff;
		}
		
	}
	
	
	/**
	 * Starts moving the camera toward a target and locks it there. When object is non-null it wins
	 * over object2. speed is in pixels per tick, and eventToSend fires on arrival.
	 */
	public void camera_moveCameraTo( OObject object, MovingObject object2, byte eventToSend, boolean smooth, byte speed  )
	{
		camera_locked = true;
		camera_moving = true;
		camera_target_movingobject = object2;
		camera_target_oobject = object;
		camera_event_to_send = eventToSend;
		camera_smooth = smooth;
		camera_speed = speed << 10;
	}
	
	/**
	 * Limits both the camera clamp and MovingObject's horizontal tests to fixed-point x1..x2.
	 */
	public void camera_block( int x1, int x2 )
	{
		
		MovingObject.map_test_x_min = x1;
		MovingObject.map_test_x_max = x2;
		camera_blocked = true;
	}
	
	/**
	 * Restores the full map width and copies the last clamped centre back into camera_pos.
	 */
	public void camera_unBlock()
	{
		MovingObject.map_test_x_min = 0;
		MovingObject.map_test_x_max = mapWidth << 10;
		camera_blocked = false;
		camera_pos_x = camera_real_pos_x;
		camera_pos_y = camera_real_pos_y;
	}
	
	/**
	 * Advances one boss arm per call. Outside the dying state, it pins node 0 to the body, links
	 * the last node and the hand in one direction or the other, and moves nodes 1..8 as springs
	 * pulled by their neighbours. While dying, only side 0 calls make progress.
	 */
	public void boss_tick(int side)
	{
		
		// Every 70 ms of boss time, one more node of each arm bursts into an artifact (nodes
		// 0..8). When the counter reaches 9, both hands are asked to die.
		if( boss_dying )
		{
			if( side == 0 )
			if(boss_maite.OObjectTime - boss_lastNodeDying > 70 )
			{
					boss_lastNodeDying = boss_maite.OObjectTime;
					boss_currentNodeDying++;
					if( boss_currentNodeDying < BOSS_AMOUNT_OF_NODE-1)
					{
						MovingObject.createArtfact(this, 
								(byte) 0, 
								boss_pos[0][boss_currentNodeDying*2], boss_pos[0][boss_currentNodeDying*2+1],
								0, 0,
								0, 0, 0xff, true
							);
						MovingObject.createArtfact(this, 
								(byte) 0, 
								boss_pos[1][boss_currentNodeDying*2], boss_pos[1][boss_currentNodeDying*2+1],
								0, 0,
								0, 0, 0xff, true
							);
						
						
					}else if( boss_currentNodeDying == BOSS_AMOUNT_OF_NODE-1 )
					{
						boss_rightHand.askToKill();
						boss_leftHand.askToKill();
					}
			}
			return;
		}
		
	
		
		
		// Node 0 of each arm follows the body at fixed offsets.
		boss_pos[0][0] = boss_maite.posX + (34<<10);
		boss_pos[0][1] = boss_maite.posY + boss_maite.height - (6<<10);
		
		boss_pos[1][0] = boss_maite.posX + (11<<10);
		boss_pos[1][1] = boss_maite.posY + boss_maite.height - (1<<10);
		
		
		// Once armReady is set, the hands lead and the last node follows them; before that, the
		// hands are placed on the last node.
		if( boss_armReady )
		{
			boss_pos[1][boss_pos[1].length-2] = (boss_rightHand.posX + boss_rightHand.width2) ;
			boss_pos[1][boss_pos[1].length-1] = (boss_rightHand.posY + (boss_rightHand.height >> 1)) ;
			
			
			boss_pos[0][boss_pos[0].length-2] = boss_leftHand.posX + boss_leftHand.width2 ;
			boss_pos[0][boss_pos[0].length-1] = boss_leftHand.posY + (boss_leftHand.height >> 1);
				
			
			
		}else{
					
			boss_rightHand.posX = boss_pos[1][boss_pos[1].length-2] - boss_rightHand.width2;
			boss_rightHand.posY = boss_pos[1][boss_pos[1].length-1] - (boss_rightHand.height >> 1);
			
			
			
			boss_leftHand.posX = boss_pos[0][boss_pos[0].length-2] - boss_leftHand.width2;
			boss_leftHand.posY = boss_pos[0][boss_pos[0].length-1] - (boss_leftHand.height >> 1);
			
		}
		

		int j = 2;
		int posPos[] = boss_pos[side];
		int posVel[] = boss_vel[side];
		final int k = K; // constante de memoria
		// Each inner node adds K times the scaled vectors to both neighbours. If dApprox_optim
		// returns about the length, a neighbour 2048 units away gives 2048*2048>>18 = 16, so 816
		// is added to the velocity; the pull grows with the square of the distance.
		for( int i = 1 ; i < BOSS_AMOUNT_OF_NODE - 1 ;i++)
		{
			int xa = posPos[(j-2) + 0] - posPos[j+0];
			int ya = posPos[(j-2) + 1] - posPos[j+1];
			
			int xb = posPos[(j+2) + 0] - posPos[j+0];
			int yb = posPos[(j+2) + 1] - posPos[j+1];
			
			int mag_a = MovingObject.dApprox_optim(xa, ya) ;
			int mag_b = MovingObject.dApprox_optim(xb, yb) ;
			
			
			xa =( xa * mag_a) >> 18;
			ya = ( ya * mag_a) >> 18;
			
			xb = ( xb * mag_b) >> 18;
			yb = ( yb * mag_b) >> 18;
			
			
			posVel[j] += k*( xa + xb);
			posVel[j + 1] += k*( ya + yb);
			
			
			
			// Damping scales velocity by 962/1024, about 6% less each call, before the per-axis
			// clamp.
			posVel[j] *= 962;
			posVel[j] >>= 10;
			
			posVel[j+1] *= 962;
			posVel[j+1] >>= 10;
			/* limitadores */
			
			if( posVel[j] > BOSS_MAX_SPEED )
			{
				posVel[j] = BOSS_MAX_SPEED;
			}
			if( posVel[j] < -BOSS_MAX_SPEED)
			{
				posVel[j] = -BOSS_MAX_SPEED;
			}
			
			if( posVel[j + 1] > BOSS_MAX_SPEED )
			{
				posVel[j + 1] = BOSS_MAX_SPEED;
			}
			if( posVel[j + 1] < -BOSS_MAX_SPEED)
			{
				posVel[j + 1] = -BOSS_MAX_SPEED;
			}
			
			
			// Positions integrate the clamped velocity, and j steps to the next x,y pair.
			posPos[j] += posVel[j];
			posPos[j+1] += posVel[j+1];
			
			j+=2;
		}
	}
	
	/**
	 * Sets up the boss arms. Attack times start 2000 to 17000 ms away. Both arms are laid out as
	 * straight horizontal chains going left from their body anchors, and a hand Agent is created
	 * at each chain's last node in specialBoss, on team B.
	 */
	public void boss_initBigBoss()
	{
		
		boss_nextLeftAttack = MovingObject.randAbs( 15000 ) + 2000; 
		boss_nextRightAttack = MovingObject.randAbs( 15000 ) + 2000; 
	
		boss_pos = new int[2][BOSS_AMOUNT_OF_NODE*2];
		boss_vel = new int[2][BOSS_AMOUNT_OF_NODE*2];
		
		int posX = boss_maite.posX + (34<<10);
		int posY = boss_maite.posY + boss_maite.height - (6<<10);
		
		// Node spacing is viewWidth*256/10 fixed-point units: a 176-pixel view gives 4505 units,
		// about 4.4 pixels.
		int k =  (viewWidth << 8) / BOSS_AMOUNT_OF_NODE;
		
		for( int i = 0 ; i < BOSS_AMOUNT_OF_NODE ;i++)
		{
			boss_pos[0][i*2] = posX;
			boss_pos[0][i*2 + 1] = posY;
			posX -= k;
		}
		
		posX = boss_maite.posX + (11<<10);
		posY = boss_maite.posY + boss_maite.height - (1<<10);
		
		for( int i = 0 ; i < BOSS_AMOUNT_OF_NODE ;i++)
		{
			boss_pos[1][i*2] = posX;
			boss_pos[1][i*2 + 1] = posY;
			posX -= k;
		}
		
		
		boss_leftHand = new Agent(null, null,  (byte) 12, (byte) 0, boss_pos[0][boss_pos[0].length-2], boss_pos[0][boss_pos[0].length-1], specialBoss);
		boss_rightHand = new Agent(null, null,  (byte) 12, (byte) 0, boss_pos[1][boss_pos[1].length-2], boss_pos[1][boss_pos[1].length-1], specialBoss);
		
		boss_rightHand.TEAM = boss_leftHand.TEAM = MovingObject.TEAM_B;
		
	}
	
	/**
	 * Draws one arm as a ring sprite at each node, skipping nodes already broken off while dying.
	 * Node positions are made relative to the body, and y is subtracted because world y grows
	 * upward. Each sprite is offset by 4 pixels.
	 */
	public void boss_paintBigBossArm(Graphics g, int arm,int x,int y)
	{
		int start = 0;
		if( boss_dying )
			start = boss_currentNodeDying+1;
			
		DeviceImage b = DeviceImage.sprites[DeviceImage.SPR_BRING][0];
		
		final int x2 = x - ( boss_maite.posX >> 10);
		final int y2 = y + ( boss_maite.posY >> 10);
		for( int i = start ; i < BOSS_AMOUNT_OF_NODE ;i++)
		{
			b.drawImage(g, x2 + ( (boss_pos[arm][i*2] >> 10) - 4),  y2 - ( boss_pos[arm][i*2+1] >> 10) - 4);
		}
	}
	
	
	/* keeps the camera from moving on y */
	public boolean camera_lockY;
	
	/**
	 * Starts the fight phase: the vertical view stays fixed and the arms follow the hands.
	 */
	public void boss_setBigBoss()
	{
		camera_lockY = true;
		boss_armReady = true;
	}
	
}

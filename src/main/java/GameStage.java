/*
 * Runs the screen outside a running level. It boots the sprites and sound and runs a table of
 * menus from one key per tick. Before building a level it shows a loading bar, and it keeps the
 * profile, sound setting, story progress and two five-place highscore tables in one record of the
 * record store. tick dispatches on mode: 1 loads a level, any other mode runs the menus, and
 * paintScreen draws whichever is active. menu_init rebuilds the menu state (menu_id, menu_sel,
 * menu_items, menu_text, menu_page), and menu_tick, menu_change, menu_select and menu_back move
 * between menus. InGame extends this class and reuses the menus for its pause and win screens, so
 * several menu branches cast this to InGame, while settings, level choice and scores are static so
 * the InGame built by level_tick can read them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/* the stage on screen: boot, menus, loading, record store; InGame is the stage of a level */
public class GameStage implements CommandListener
{
	/* fonts and layout (DeviceUtils adjusts the sizes) */
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Height of the strip at the bottom that holds the soft-key labels and the page counter;
	 * menu_lines and menu_paint keep text and entries above it.
	 */
	public static int OVERLAY_HEIGHT;
	public static int MENU_BUTTON_HEIGHT;
	/**
	 * One line of menu text; menu_lines divides the free height by it.
	 */
	public static int MENU_TEXT_HEIGHT = boldFont.getHeight();
	public static int INGAME_SELECT_Y_OFF;
	/**
	 * Copied from DeviceUtils in the constructor; the menu layout and the loading bar use these
	 * rather than the canvas size.
	 */
	public static int vWidth, vHeight;
	public static DeviceImage smallArrow;
	public static DeviceUtils deviceScreen;
	
	/* loading */
	public static int loadingCnt;
	/**
	 * Progress shown by paintScreen's bar: loadingCnt is capped at loadingMax, and a loadingMax of
	 * 0 counts as 1.
	 */
	public static int loadingMax;
	public static String notToFree;
	/**
	 * Opened by getResourceAsBAIS and left open until the next getResourceAsBAIS or closeStream.
	 */
	public static InputStream resourceStream;
	
	/* tile cache of InGame */
	public static Image glCacheImage;
	public static Graphics glCacheImage_g;
	public static Image glCacheGround;
	public static Graphics glCacheGround_g;
	/**
	 * Number of tiles glInitCacheImage lays side by side in glCacheImage, which fixes its width.
	 */
	public static int gl_tilesInCache;
	
	/* game settings */
	public static byte SKIRMISH_MODE;
	/**
	 * Both settings are indexes from 0 to 2, set by menu_change: SKIRMISH_C1_MODE picks one of
	 * three targets for the win condition and SKIRMISH_TIMER_MODE one of three timer texts.
	 */
	public static byte SKIRMISH_C1_MODE;
	public static byte SKIRMISH_TIMER_MODE;
	/**
	 * Two bytes per slot, four slots. The even byte is -1 for an empty slot and 0 for a filled
	 * one, and the odd byte is the character type. Slot 0 is the player, whose type menu_select
	 * copies from player_type on start; slots 1 to 3 are edited in MENU_TEAMS.
	 */
	public static byte[] SKIRMISH_PLAYERS_TYPES = {0, 0, 0, 4, 0, 3, 0, 5};
	public static int player_type;
	public static int PLAYER_LIVES = 3;
	/**
	 * Zero-based story level chosen in MENU_LEVELS; a value at or past MAX_STORY_LEVELS makes
	 * level_tick show the story ending instead of loading.
	 */
	public static int selectedLevel;
	public static boolean CHEATMODE_INVINCIBILITY;
	public static boolean CHEATMODE_MEGAWEAPON;
	public static boolean CHEATMODE_UNLIMITEDLIVES;
	
	public static long lastFlashTime;
	/**
	 * Flipped by tick_tooltips every eighth tick, so one blink cycle lasts 16 ticks.
	 */
	public static boolean flashing_visible;
	public static int flash_cnt;
	
	/* levels: "level"+n+".dat" and "skirmish"+n+".dat" with their environments */
	public static final byte[] story_envs = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
	/**
	 * Environment of each level by zero-based index: story_envs has one per story level (index 4
	 * uses environment 1), skirmish_envs one per skirmish map.
	 */
	public static final byte[] skirmish_envs = {0, 1, 2, 3};
	/**
	 * Set by game_reset; level_tick chooses the file name and environment by it.
	 */
	public static byte game_mode;
	public static int skirmish_map;
	public static final byte START_LIVES = 3;
	
	/* profile, progress and highscores, kept in the record store */
	public static final String RMS_NAME = "platformer";
	public static final int HS_SIZE = 5;
	public static String profile_name = "";
	/**
	 * Highest zero-based story level started, stored as a byte; MENU_LEVELS lists level_reached +
	 * 1 entries.
	 */
	public static int level_reached;
	/**
	 * Index 0 is the story table and 1 the skirmish table; places are ordered best first, and a
	 * null or empty name marks a free place.
	 */
	public static String[][] hs_names = new String[2][HS_SIZE];
	public static long[][] hs_scores = new long[2][HS_SIZE];
	
	/**
	 * 1 while a level is loading, 2 in the menus; the constructor also takes -2 for the first boot
	 * and -3 for a stage that only resets the flash timer.
	 */
	public byte mode;
	public boolean wasHidden;
	/**
	 * When set, menu_paint moves only the selection bar down by INGAME_SELECT_Y_OFF, not the label
	 * or the arrows.
	 */
	public boolean MENU_MODE_INGAME;
	public int MENU_BORDER_TOP = 6;
	public int textOffsetY;
	public DeviceImage[] menu_arrows;
	
	/* menus */
	public static final byte MENU_PAUSE = 0;
	public static final byte MENU_MAIN = 1;
	public static final byte MENU_MODE = 2;
	public static final byte MENU_LEVELS = 3;
	public static final byte MENU_SKIRMISH = 4;
	public static final byte MENU_SKIRMISH_SETTINGS = 5;
	public static final byte MENU_TEAMS = 6;
	public static final byte MENU_PROFILE = 7;
	public static final byte MENU_SETTINGS = 8;
	public static final byte MENU_HIGHSCORE = 9;
	public static final byte MENU_TEXT = 10;
	public static final byte MENU_SURE = 11;
	public static final byte MENU_WIN = 16;
	
	/* what follows a row of text pages */
	public static final byte AFTER_MAIN = 0;
	public static final byte AFTER_LEVELS = 1;
	public static final byte AFTER_STORY_END = 2;
	
	public byte menu_id;
	/**
	 * Index into menu_items; in MENU_HIGHSCORE, which has no entries, it picks the table instead
	 * (0 story, 1 skirmish).
	 */
	public int menu_sel;
	public int[] menu_items;
	/**
	 * -1 means no title row; otherwise a text id, and the title takes one button height.
	 */
	public int menu_title;
	public String[] menu_text;
	public int menu_page;
	/**
	 * Texts shown one after another by MENU_TEXT; text_index is the current one, and text_after
	 * says where to go after the last.
	 */
	public int[] text_ids;
	public int text_index;
	public byte text_after;
	/**
	 * Menu that opened MENU_SURE, used to return to it or to act for it.
	 */
	public byte sure_from;
	/**
	 * Counts level_tick calls since level_start.
	 */
	public int loading_wait;
	
	/**
	 * x,y pairs of the bullet-time lines.
	 */
	public static int[] lines;
	
	/**
	 * Mode -3 returns after resetting lastFlashTime, leaving menu_arrows and textOffsetY unset.
	 * Mode -2 also loads sprites, pictures and sound before the menus. Any mode but 1 opens the
	 * main menu at once.
	 */
	public GameStage(byte mode)
	{
		this.mode = mode;
		vWidth = DeviceUtils.width;
		vHeight = DeviceUtils.height;
		if( mode == -3 )
		{
			lastFlashTime = 0;
			return;
		}
		if( mode == -2 )
		{
			try
			{
				// A failure here is only printed, and boot goes on to loadGenericPictures.
				DeviceImage.initSprites(InGame.NUM_TILE_DODGY_NUMBER + 1);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			DeviceImage.loadGenericPictures();
			DeviceImage.bass_init();
			smallArrow = DeviceImage.sprites[DeviceImage.SPR_TOOLTIPS][0];
		}
		menu_arrows = DeviceImage.sprites[DeviceImage.SPR_MENU_ARROW];
		// Centres a text line in a button: with MENU_BUTTON_HEIGHT 20 and a font 14 high, (20 -
		// 14) >> 1 = 3.
		textOffsetY = (MENU_BUTTON_HEIGHT - boldFont.getHeight()) >> 1;
		if( mode != 1 )
		{
			menu_enter();
		}
	}
	
	/**
	 * Setting mode 2 makes tick run the menus; each call reloads the menu pictures, restarts the
	 * main theme and resets the menu to the main one, including when level_tick fails to load.
	 */
	public void menu_enter()
	{
		mode = 2;
		DeviceImage.loadMenu();
		DeviceImage.bass_play(DeviceImage.THEME_MAIN);
		menu_init(MENU_MAIN, false);
	}
	
	/* the whole resource in memory, so that it stays readable after closeStream() */
	public static InputStream getResourceAsBAIS(String name) throws Exception
	{
		// Closing first keeps at most one resource stream open. The loop copies 1024-byte chunks
		// until read returns -1 or 0. The returned ByteArrayInputStream holds the whole file, so a
		// caller such as level_tick can parse it at any pace.
		closeStream();
		resourceStream = deviceScreen.getClass().getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while( (n = resourceStream.read(buffer)) > 0 )
		{
			out.write(buffer, 0, n);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
	
	public static Image getResourceAsImage(String name) throws Exception
	{
		return Image.createImage("/" + name);
	}
	
	public static void closeStream()
	{
		try
		{
			// Errors on close are ignored and the field is cleared in any case, so a second call
			// does nothing.
			if( resourceStream != null )
			{
				resourceStream.close();
			}
		}
		catch( Exception e )
		{
		}
		resourceStream = null;
	}
	
	public static void glInitCacheImage(int tiles)
	{
		gl_tilesInCache = tiles;
		// The cache is tiles columns wide and GL_CACHING_MAX_HEIGHT + GL_CACHING_MAX_ADDHEIGHT
		// tile rows tall; BootTest checks the width against gl_tilesInCache * TILE_WIDTH.
		glCacheImage = Image.createImage(tiles * InGame.TILE_WIDTH, (DeviceImage.GL_CACHING_MAX_HEIGHT + DeviceImage.GL_CACHING_MAX_ADDHEIGHT) * InGame.TILE_HEIGHT);
		glCacheImage_g = glCacheImage.getGraphics();
		// The ground cache is one tile column, four tiles high.
		glCacheGround = Image.createImage(InGame.TILE_WIDTH, 4 * InGame.TILE_HEIGHT);
		glCacheGround_g = glCacheGround.getGraphics();
	}
	
	/**
	 * Reads record 1 in exactly the order rms_write writes it: name, player type, a sound-on flag
	 * (the inverse of muteSound), level reached, then five name and score pairs for the story
	 * table and five for the skirmish table. With no record every field keeps its default; an
	 * exception midway is printed and leaves the fields read so far set.
	 */
	public static void rms_read()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
			try
			{
				if( rs.getNumRecords() > 0 )
				{
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					profile_name = dis.readUTF();
					player_type = dis.readByte();
					DeviceImage.muteSound = !dis.readBoolean();
					level_reached = dis.readByte();
					for( int t = 0 ; t < 2 ; t++ )
					{
						for( int i = 0 ; i < HS_SIZE ; i++ )
						{
							hs_names[t][i] = dis.readUTF();
							hs_scores[t][i] = dis.readLong();
						}
					}
				}
			}
			finally
			{
				// Closing in finally releases the store even when a read throws.
				rs.closeRecordStore();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the fields in the order rms_read expects and stores them as record 1. It replaces
	 * that record when the store has one and otherwise adds it; in a new store the first record
	 * gets id 1.
	 */
	public static void rms_write()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeUTF(profile_name);
			dos.writeByte(player_type);
			dos.writeBoolean(!DeviceImage.muteSound);
			dos.writeByte(level_reached);
			for( int t = 0 ; t < 2 ; t++ )
			{
				for( int i = 0 ; i < HS_SIZE ; i++ )
				{
					// Free places are written as empty strings because writeUTF takes no null;
					// rms_read then reads them back as free.
					dos.writeUTF(hs_names[t][i] == null ? "" : hs_names[t][i]);
					dos.writeLong(hs_scores[t][i]);
				}
			}
			byte[] data = out.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
			if( rs.getNumRecords() > 0 )
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to the localised player text when no profile name is set.
	 */
	public String getRealName(boolean b)
	{
		if( profile_name == null || profile_name.length() == 0 )
		{
			return OObject.get(OObject.TXT_S_PLAYER);
		}
		return profile_name;
	}
	
	/**
	 * Puts MovingObject.totalScore into table 0 (story) or 1 (skirmish) at the first free place or
	 * the first place it strictly beats, then moves the rest down one, drops the last and saves.
	 * With scores 500, 300 and 200, a new 300 lands third, below the old 300. A score that fits
	 * nowhere changes nothing and writes nothing.
	 */
	public void processHighScore(boolean skirmish)
	{
		int t = skirmish ? 1 : 0;
		long score = MovingObject.totalScore;
		for( int i = 0 ; i < HS_SIZE ; i++ )
		{
			if( hs_names[t][i] == null || hs_names[t][i].length() == 0 || score > hs_scores[t][i] )
			{
				for( int j = HS_SIZE - 1 ; j > i ; j-- )
				{
					hs_names[t][j] = hs_names[t][j - 1];
					hs_scores[t][j] = hs_scores[t][j - 1];
				}
				hs_names[t][i] = getRealName(false);
				hs_scores[t][i] = score;
				rms_write();
				return;
			}
		}
	}
	
	public void hideNotify()
	{
		// DeviceUtils pauses the game and stops the music itself
	}
	
	public void tick()
	{
		// The tooltip blink advances on every tick in both modes.
		tick_tooltips();
		if( mode == 1 )
		{
			level_tick();
			return;
		}
		menu_tick();
	}
	
	public void tick_tooltips()
	{
		// Pre-increment then mask: the flag flips when flash_cnt reaches 8, 16, 24 and so on.
		if( (++flash_cnt & 7) == 0 )
		{
			flashing_visible = !flashing_visible;
		}
	}
	
	/* mode 1: the loading screen, then the level */
	public void level_tick()
	{
		// loading_wait is 0 right after level_start, so the first tick only counts and the level
		// is built on the next one.
		if( loading_wait++ == 0 )
		{
			return;
		}
		// Running past the last story level shows the outro, its second part and the credits;
		// AFTER_STORY_END then records the high score.
		if( game_mode == InGame.LEVEL_MODE_STORY && selectedLevel >= DeviceImage.MAX_STORY_LEVELS )
		{
			menu_enter();
			text_show(new int[] {OObject.TXT_OUTTRO, OObject.TXT_OUTTRO_2, OObject.TXT_CREDITS}, AFTER_STORY_END);
			return;
		}
		byte env;
		String name;
		if( game_mode == InGame.LEVEL_MODE_STORY )
		{
			// Level files are numbered from 1: selectedLevel 4 loads level5.dat in story_envs[4] =
			// 1.
			env = story_envs[selectedLevel];
			name = "level" + (selectedLevel + 1) + ".dat";
			// Starting a level past the recorded progress unlocks it in MENU_LEVELS and saves at
			// once, before the load can fail.
			if( selectedLevel > level_reached )
			{
				level_reached = selectedLevel;
				rms_write();
			}
		}
		else
		{
			// skirmish_map 2 loads skirmish3.dat in environment 2.
			env = skirmish_envs[skirmish_map];
			name = "skirmish" + (skirmish_map + 1) + ".dat";
		}
		try
		{
			// The new InGame, built for team A in the chosen mode and environment, replaces this
			// stage as deviceScreen.currentGameStage; if loading throws, the menus come back
			// instead.
			deviceScreen.currentGameStage = new InGame(new DataInputStream(getResourceAsBAIS(name)), game_mode, env, false, InGame.LEVEL_TEAM_A);
		}
		catch( Exception e )
		{
			e.printStackTrace();
			menu_enter();
		}
	}
	
	/**
	 * Puts the stage in mode 1, so the next ticks run level_tick and paintScreen draws the loading
	 * bar; game_mode and selectedLevel or skirmish_map must be set first.
	 */
	public void level_start()
	{
		mode = 1;
		loading_wait = 0;
		loadingCnt = 0;
	}
	
	/**
	 * Called when a new story or skirmish game is chosen: clears the statistics, level score and
	 * play time, and restores START_LIVES lives.
	 */
	public void game_reset(byte gameMode)
	{
		game_mode = gameMode;
		MovingObject.resetAllStatistics();
		MovingObject.playerScore = 0;
		InGame.playingTime = 0;
		PLAYER_LIVES = START_LIVES;
	}
	
	public void paintScreen(Graphics g)
	{
		// Clears the whole canvas, not only vWidth by vHeight.
		g.setClip(0, 0, deviceScreen.getWidth(), deviceScreen.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, deviceScreen.getWidth(), deviceScreen.getHeight());
		g.setFont(boldFont);
		if( mode == 1 )
		{
			// A loadingMax of 0 counts as 1 so the division cannot fail, and cnt is capped so the
			// fill stays inside the outline. With vWidth 176, cnt 5 and max 10, the fill is 133 *
			// 5 / 10 = 66 pixels wide, starting at x 22 inside an outline that runs from x 20 to
			// vWidth - 20.
			int max = loadingMax > 0 ? loadingMax : 1;
			int cnt = loadingCnt < max ? loadingCnt : max;
			int y = vHeight >> 1;
			g.setColor(0xffffff);
			g.drawString(OObject.get(OObject.TXT_LOADING), vWidth >> 1, y - boldFont.getHeight() - 4, Graphics.HCENTER | Graphics.TOP);
			g.drawRect(20, y, vWidth - 40, 6);
			g.fillRect(22, y + 2, ((vWidth - 43) * cnt) / max, 3);
			return;
		}
		if( DeviceImage.sprites[DeviceImage.SPR_MENU_BG] != null )
		{
			DeviceImage.sprites[DeviceImage.SPR_MENU_BG][0].drawImageCenter(g);
		}
		menu_paint(g);
	}
	
	/* menus: a title, text pages, entries; up/down choose, left/right change, fire or soft left select, soft right back */
	public void menu_init(byte id, boolean keepSelection)
	{
		// Rebuilds the entries, title and text for menu id. keepSelection keeps menu_sel, which
		// callers such as menu_back set just before; otherwise the selection goes back to 0.
		menu_id = id;
		if( !keepSelection )
		{
			menu_sel = 0;
		}
		menu_text = null;
		menu_page = 0;
		menu_title = -1;
		switch( id )
		{
		case MENU_PAUSE:
			menu_items = new int[] {OObject.TXT_RESUME, OObject.TXT_EXITM};
			break;
		case MENU_MAIN:
			menu_items = new int[] {OObject.TXT_NEWGAME, OObject.TXT_HELP, OObject.TXT_SETTINGS, OObject.TXT_PROFILE, OObject.TXT_HIGHSCORE, OObject.TXT_ABOUT, OObject.TXT_EXIT};
			break;
		case MENU_MODE:
			menu_title = OObject.TXT_CHOOSE_MODE;
			menu_items = new int[] {OObject.TXT_STORY_MODE, OObject.TXT_SKIRMISH};
			break;
		case MENU_LEVELS:
			menu_title = OObject.TXT_STORY_MODE;
			// Offers story levels up to level_reached: level_reached 2 gives three entries,
			// LVL_NAME_1 to LVL_NAME_1 + 2.
			menu_items = new int[level_reached + 1];
			for( int i = 0 ; i < menu_items.length ; i++ )
			{
				menu_items[i] = OObject.LVL_NAME_1 + i;
			}
			break;
		case MENU_SKIRMISH:
			menu_title = OObject.TXT_SKIRMISH;
			menu_items = new int[] {OObject.TXT_S_DM, OObject.TXT_S_CTF, OObject.TXT_S_DOM};
			break;
		case MENU_SKIRMISH_SETTINGS:
			menu_title = OObject.TXT_S_SETTINGS;
			menu_items = new int[] {OObject.TXT_S_MAP, OObject.TXT_S_FRAG, OObject.TXT_S_TIMER, OObject.TXT_S_TEAMS, OObject.TXT_START};
			break;
		case MENU_TEAMS:
			menu_title = OObject.TXT_S_TEAMS;
			menu_items = new int[] {OObject.TXT_S_PLAYER, OObject.TXT_S_BOT, OObject.TXT_S_BOT, OObject.TXT_S_BOT};
			break;
		case MENU_PROFILE:
			menu_title = OObject.TXT_PROFILE;
			menu_items = new int[] {OObject.TXT_P_NAME, OObject.TXT_P_CHAR};
			break;
		case MENU_SETTINGS:
			menu_title = OObject.TXT_SETTINGS;
			menu_items = new int[] {OObject.TXT_SOUND_ON};
			break;
		case MENU_HIGHSCORE:
			menu_title = OObject.TXT_HIGHSCORE;
			// No entries: left and right switch the table through menu_sel, and select returns to
			// the main menu.
			menu_items = null;
			highscore_text();
			break;
		case MENU_TEXT:
			menu_items = null;
			int textId = text_ids[text_index];
			// The help page comes from DeviceImage.instructions and every other text id from the
			// string table; only help and about get a title.
			menu_text_set(textId == OObject.HELP_TEXT ? DeviceImage.instructions : OObject.get(textId));
			if( textId == OObject.HELP_TEXT || textId == OObject.ABOUT_TEXT )
			{
				menu_title = textId == OObject.HELP_TEXT ? OObject.TXT_HELP : OObject.TXT_ABOUT;
			}
			break;
		case MENU_SURE:
			menu_title = OObject.TXT_SURE;
			menu_items = new int[] {OObject.TXT_YES, OObject.TXT_NO};
			break;
		case MENU_WIN:
			menu_items = new int[] {OObject.TXT_CONTINUE};
			// win_text casts this stage to InGame, so MENU_WIN may only be opened on an InGame.
			win_text();
			break;
		}
	}
	
	public void menu_text_set(String text)
	{
		// Wraps to vWidth - 16 pixels, matching the 8-pixel left margin menu_paint draws at, and
		// starts again at the first page.
		menu_text = OObject.getStrings(text, vWidth - 16, boldFont);
		menu_page = 0;
	}
	
	public void highscore_text()
	{
		int t = menu_sel;
		String s = OObject.get(t == 0 ? OObject.TXT_STORY_MODE : OObject.TXT_SKIRMISH);
		for( int i = 0 ; i < HS_SIZE ; i++ )
		{
			String name = hs_names[t][i];
			// A free place shows "---"; a taken one shows the rank, the name, two spaces and the
			// score, so rank 2 with 1200 reads "2. " followed by the name and "  1200".
			s += "\n" + (i + 1) + ". " + (name == null || name.length() == 0 ? "---" : name + "  " + hs_scores[t][i]);
		}
		menu_text_set(s);
	}
	
	/* level won or match over: the statistics of the level, read before InGame resets them */
	public void win_text()
	{
		// In skirmish it shows the winner and each team's count: frags in mode 0, captured flags
		// in mode 1, and in mode 2 points divided by 1000 with no unit, so 12500 shows as 12.
		// Story levels show accuracy and playing time. Both end with the level score and the
		// running total plus that score.
		InGame game = (InGame) this;
		String s;
		if( InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH )
		{
			menu_title = OObject.TXT_SKIRM_E;
			int a, b;
			String unit = "";
			if( SKIRMISH_MODE == 0 )
			{
				a = game.frags_team_a;
				b = game.frags_team_b;
				unit = " " + OObject.get(OObject.TXT_H_FRAG);
			}
			else if( SKIRMISH_MODE == 1 )
			{
				a = game.skirmish_flag_cnt_a;
				b = game.skirmish_flag_cnt_b;
				unit = " " + OObject.get(OObject.TXT_H_FLAG);
			}
			else
			{
				a = game.spoints_team_a / 1000;
				b = game.spoints_team_b / 1000;
			}
			s = OObject.get(InGame.WINNING_TEAM == InGame.LEVEL_TEAM_A ? OObject.TXT_BLUE_WIN : OObject.TXT_RED_WIN)
				+ "\n" + OObject.get(OObject.TXT_BLUE_H, new String[] {a + unit})
				+ "\n" + OObject.get(OObject.TXT_RED_H, new String[] {b + unit});
		}
		else
		{
			menu_title = OObject.TXT_COMPLETE;
			long fired = MovingObject.getBulletsCnt(false);
			// Integer percent of getBulletsCnt(true) over getBulletsCnt(false): 37 and 50 give 74,
			// and a zero second count gives 0 with no division.
			long accuracy = fired > 0 ? MovingObject.getBulletsCnt(true) * 100 / fired : 0;
			s = OObject.get(OObject.TXT_ACCURACY, new String[] {"" + accuracy})
				+ "\n" + OObject.get(OObject.TXT_TIME, new String[] {game.longToTime(InGame.playingTime)});
		}
		s += "\n" + OObject.get(OObject.TXT_SCORE, new String[] {"" + MovingObject.playerScore})
			+ "\n" + OObject.get(OObject.TXT_SCORE_TOTAL, new String[] {"" + (MovingObject.totalScore + MovingObject.playerScore)});
		menu_text_set(s);
	}
	
	/**
	 * Starts a chain of text pages; after the last text, text_next goes where after says.
	 */
	public void text_show(int[] ids, byte after)
	{
		text_ids = ids;
		text_index = 0;
		text_after = after;
		menu_init(MENU_TEXT, false);
	}
	
	public void text_next()
	{
		// Called when a text's last page is passed or on back. It moves to the next text id; after
		// the last it goes to MENU_LEVELS, or to the main menu after recording the story score, or
		// else to the main menu.
		if( ++text_index < text_ids.length )
		{
			menu_init(MENU_TEXT, false);
			return;
		}
		switch( text_after )
		{
		case AFTER_LEVELS:
			menu_init(MENU_LEVELS, false);
			break;
		case AFTER_STORY_END:
			processHighScore(false);
			menu_init(MENU_MAIN, false);
			break;
		default:
			menu_init(MENU_MAIN, false);
			break;
		}
	}
	
	public int menu_lines()
	{
		// Free height below the top border, the title row and the entry buttons and above the
		// overlay, divided by the line height. vHeight 208, overlay 20, border 6, a 20-pixel title
		// and two 20-pixel entries leave 122, which is 8 lines at height 14.
		int h = vHeight - OVERLAY_HEIGHT - MENU_BORDER_TOP - (menu_title >= 0 ? MENU_BUTTON_HEIGHT : 0);
		if( menu_items != null )
		{
			h -= menu_items.length * MENU_BUTTON_HEIGHT;
		}
		return h / MENU_TEXT_HEIGHT;
	}
	
	public int menu_pages()
	{
		int lines = menu_lines();
		// Ceiling division: 17 lines at 8 per page give 3 pages; no text, or no room for a line,
		// counts as one page.
		return menu_text == null || lines <= 0 ? 1 : (menu_text.length + lines - 1) / lines;
	}
	
	public String menu_label(int i)
	{
		// Entries that carry a value show it after a colon; entries with no special case fall back
		// to the plain text of their id.
		int id = menu_items[i];
		switch( menu_id )
		{
		case MENU_SKIRMISH_SETTINGS:
			switch( i )
			{
			case 0:
				// Map names sit two ids apart in the string table, and menu_info reads the map
				// descriptions at LVL_DESCR_SKIRM_1 + 2 * map.
				return OObject.get(id) + ": " + OObject.get(OObject.LVL_NAME_SKIRM_1 + 2 * skirmish_map);
			case 1:
				// The wording of the second entry follows the win condition chosen in
				// MENU_SKIRMISH, and SKIRMISH_C1_MODE picks one of its three targets.
				if( SKIRMISH_MODE == 0 )
					return OObject.get(OObject.TXT_S_FRAG) + ": " + OObject.get(OObject.TXT_S_MODE_F_5 + SKIRMISH_C1_MODE);
				if( SKIRMISH_MODE == 1 )
					return OObject.get(OObject.TXT_S_FLAG) + ": " + OObject.get(OObject.TXT_S_MODE_FL_5 + SKIRMISH_C1_MODE);
				return OObject.get(OObject.TXT_S_POINTS) + ": " + OObject.get(OObject.TXT_S_MODE_P_5 + SKIRMISH_C1_MODE);
			case 2:
				return OObject.get(id) + ": " + OObject.get(OObject.TXT_S_MODE_T_1 + SKIRMISH_TIMER_MODE);
			}
			break;
		case MENU_TEAMS:
			if( i == 0 )
				return getRealName(false);
			// Entry i reads slot i of SKIRMISH_PLAYERS_TYPES: -1 in the even byte shows none,
			// otherwise the bot name of the odd byte.
			return SKIRMISH_PLAYERS_TYPES[i * 2] == -1 ? OObject.get(OObject.TXT_S_NONE) : OObject.get(OObject.TXT_BOTNAME_1 + SKIRMISH_PLAYERS_TYPES[i * 2 + 1]);
		case MENU_PROFILE:
			return OObject.get(id) + ": " + (i == 0 ? getRealName(false) : OObject.get(OObject.TXT_BOTNAME_1 + player_type));
		case MENU_SETTINGS:
			return OObject.get(DeviceImage.muteSound ? OObject.TXT_SOUND_OFF : OObject.TXT_SOUND_ON);
		}
		return OObject.get(id);
	}
	
	/* the line under the entries that tells about the chosen one */
	public String menu_info()
	{
		// Returns null for menus with no info line, and menu_paint then gives that row to the
		// entries.
		switch( menu_id )
		{
		case MENU_LEVELS:
			return OObject.get(OObject.TXT_LEVEL, new String[] {"" + (menu_sel + 1)}) + ": " + OObject.get(OObject.LVL_DESCR_1 + menu_sel);
		case MENU_SKIRMISH:
			return OObject.get(OObject.TXT_S_INFO_DM + menu_sel);
		case MENU_SKIRMISH_SETTINGS:
			return OObject.get(OObject.LVL_DESCR_SKIRM_1 + 2 * skirmish_map);
		case MENU_TEAMS:
			// Entries 0 and 1 belong to team A and 2 and 3 to team B; a filled bot slot adds its
			// description.
			String team = OObject.get(menu_sel < 2 ? OObject.TXT_S_TEAM_A : OObject.TXT_S_TEAM_B);
			if( menu_sel > 0 && SKIRMISH_PLAYERS_TYPES[menu_sel * 2] != -1 )
				team += ": " + OObject.get(OObject.TXT_BOTDESC_1 + SKIRMISH_PLAYERS_TYPES[menu_sel * 2 + 1]);
			return team;
		case MENU_PROFILE:
			return OObject.get(OObject.TXT_P_INFO_1 + player_type);
		}
		return null;
	}
	
	/**
	 * Tells menu_paint which selected entries get left and right arrows; in these menus it matches
	 * the entries menu_change alters.
	 */
	public boolean menu_hasOptions(int i)
	{
		switch( menu_id )
		{
		case MENU_SKIRMISH_SETTINGS:
			return i < 3;
		case MENU_TEAMS:
			return i > 0;
		case MENU_PROFILE:
			return i == 1;
		case MENU_SETTINGS:
			return true;
		}
		return false;
	}
	
	public void menu_tick()
	{
		// Takes one buffered key per tick and clears it. The else-if chain runs only the first
		// match for a mask with several bits set, in this order: up and down, then left and right,
		// then select, back and skip. Up and down wrap: with 7 entries, up from 0 gives (0 + 6) %
		// 7 = 6.
		int key = DeviceUtils.inputBuffer;
		if( key == 0 )
		{
			return;
		}
		DeviceUtils.inputBuffer = 0;
		// Menus with no entries (text and highscore) ignore up and down, which would otherwise
		// take a remainder by zero.
		int count = menu_items == null ? 0 : menu_items.length;
		if( (key & DeviceUtils.FF_KEY_UP) != 0 && count > 0 )
		{
			menu_sel = (menu_sel + count - 1) % count;
		}
		else if( (key & DeviceUtils.FF_KEY_WALKER) != 0 && count > 0 )
		{
			menu_sel = (menu_sel + 1) % count;
		}
		else if( (key & (DeviceUtils.FF_KEY_LEFT | DeviceUtils.FF_KEY_RIGHT)) != 0 )
		{
			menu_change((key & DeviceUtils.FF_KEY_LEFT) != 0 ? -1 : 1);
		}
		else if( (key & (DeviceUtils.FF_KEY_FIRE | DeviceUtils.FF_KEY_SOFT_LEFT)) != 0 )
		{
			menu_select();
		}
		else if( (key & DeviceUtils.FF_KEY_SOFT_RIGHT) != 0 )
		{
			menu_back();
		}
		else if( (key & DeviceUtils.FF_KEY_BULLET_SKIP) != 0 && menu_id == MENU_TEXT )
		{
			text_next();
		}
	}
	
	/**
	 * Steps value by dir and wraps past either end to the other: cycle(2, 1, 0, 2) is 0 and
	 * cycle(-1, -1, -1, 3) is 3. A step larger than one also lands on the opposite end rather than
	 * wrapping by the remainder.
	 */
	public static int cycle(int value, int dir, int min, int max)
	{
		value += dir;
		return value < min ? max : value > max ? min : value;
	}
	
	public void menu_change(int dir)
	{
		switch( menu_id )
		{
		case MENU_SKIRMISH_SETTINGS:
			if( menu_sel == 0 )
				skirmish_map = cycle(skirmish_map, dir, 0, DeviceImage.MAX_SKIRIMISH_LEVELS - 1);
			else if( menu_sel == 1 )
				SKIRMISH_C1_MODE = (byte) cycle(SKIRMISH_C1_MODE, dir, 0, 2);
			else if( menu_sel == 2 )
				SKIRMISH_TIMER_MODE = (byte) cycle(SKIRMISH_TIMER_MODE, dir, 0, 2);
			break;
		case MENU_TEAMS:
			if( menu_sel > 0 )
			{
				int slot = menu_sel * 2;
				// Reading an empty slot as -1 lets one cycle run through none and each bot: with
				// MAX_NUMBER_OF_BOTS 4, right from 3 gives -1 (none) and right again gives 0.
				// Turning a slot off leaves its odd byte as it was.
				int bot = SKIRMISH_PLAYERS_TYPES[slot] == -1 ? -1 : SKIRMISH_PLAYERS_TYPES[slot + 1];
				bot = cycle(bot, dir, -1, DeviceImage.MAX_NUMBER_OF_BOTS - 1);
				SKIRMISH_PLAYERS_TYPES[slot] = (byte) (bot == -1 ? -1 : 0);
				if( bot != -1 )
					SKIRMISH_PLAYERS_TYPES[slot + 1] = (byte) bot;
			}
			break;
		case MENU_PROFILE:
			if( menu_sel == 1 )
			{
				// player_type has three values and is saved at once.
				player_type = cycle(player_type, dir, 0, 2);
				rms_write();
			}
			break;
		case MENU_SETTINGS:
			// Left and right toggle the sound just as select does.
			menu_select();
			break;
		case MENU_HIGHSCORE:
			// Swaps between the story and skirmish tables.
			menu_sel = 1 - menu_sel;
			highscore_text();
			break;
		case MENU_TEXT:
		case MENU_WIN:
			// Pages wrap both ways here, whereas select leaves the text after its last page.
			menu_page = cycle(menu_page, dir, 0, menu_pages() - 1);
			break;
		}
	}
	
	public void menu_select()
	{
		switch( menu_id )
		{
		case MENU_PAUSE:
			if( menu_sel == 0 )
			{
				((InGame) this).switchMenu();
			}
			else
			{
				menu_sure();
			}
			break;
		case MENU_MAIN:
			// Dispatches on the text id of the entry, not its index.
			switch( menu_items[menu_sel] )
			{
			case OObject.TXT_NEWGAME:
				menu_init(MENU_MODE, false);
				break;
			case OObject.TXT_HELP:
				text_show(new int[] {OObject.HELP_TEXT}, AFTER_MAIN);
				break;
			case OObject.TXT_SETTINGS:
				menu_init(MENU_SETTINGS, false);
				break;
			case OObject.TXT_PROFILE:
				menu_init(MENU_PROFILE, false);
				break;
			case OObject.TXT_HIGHSCORE:
				menu_init(MENU_HIGHSCORE, false);
				break;
			case OObject.TXT_ABOUT:
				text_show(new int[] {OObject.ABOUT_TEXT}, AFTER_MAIN);
				break;
			case OObject.TXT_EXIT:
				menu_sure();
				break;
			}
			break;
		case MENU_MODE:
			// Story mode resets the game and shows the intro before the level list; skirmish
			// resets it and goes to the mode list.
			if( menu_sel == 0 )
			{
				game_reset(InGame.LEVEL_MODE_STORY);
				text_show(new int[] {OObject.TXT_INTRO}, AFTER_LEVELS);
			}
			else
			{
				game_reset(InGame.LEVEL_MODE_SKIRMISH);
				menu_init(MENU_SKIRMISH, false);
			}
			break;
		case MENU_LEVELS:
			selectedLevel = menu_sel;
			level_start();
			break;
		case MENU_SKIRMISH:
			// Entry order deathmatch, CTF, domination gives SKIRMISH_MODE 0, 1 and 2, the values
			// win_text and menu_label test.
			SKIRMISH_MODE = (byte) menu_sel;
			menu_init(MENU_SKIRMISH_SETTINGS, false);
			break;
		case MENU_SKIRMISH_SETTINGS:
			if( menu_sel == 3 )
			{
				menu_init(MENU_TEAMS, false);
			}
			else if( menu_sel == 4 )
			{
				// The player's character type goes into slot 0 just before the match loads.
				SKIRMISH_PLAYERS_TYPES[1] = (byte) player_type;
				level_start();
			}
			break;
		case MENU_PROFILE:
			if( menu_sel == 0 )
			{
				// A system TextBox of at most 12 characters replaces the canvas; this stage
				// receives its OK or Cancel in commandAction.
				TextBox box = new TextBox(OObject.get(OObject.TXT_N_NAME), getRealName(false), 12, TextField.ANY);
				box.addCommand(new Command(OObject.get(OObject.TXT_OK), Command.OK, 1));
				box.addCommand(new Command(OObject.get(OObject.TXT_CANCEL), Command.CANCEL, 1));
				box.setCommandListener(this);
				deviceScreen.switchToTextBox(box);
			}
			break;
		case MENU_SETTINGS:
			// Unmuting restarts the last theme; muting stops playback first; either choice is
			// saved.
			if( DeviceImage.muteSound )
			{
				DeviceImage.muteSound = false;
				DeviceImage.bass_play(DeviceImage.bass_last);
			}
			else
			{
				DeviceImage.bass_stop();
				DeviceImage.muteSound = true;
			}
			rms_write();
			break;
		case MENU_HIGHSCORE:
			menu_init(MENU_MAIN, false);
			break;
		case MENU_TEXT:
			// Select pages forward and leaves the text after its last page.
			if( ++menu_page >= menu_pages() )
			{
				text_next();
			}
			break;
		case MENU_SURE:
			// Entry 1 is No. Yes leaves the level when asked from the pause menu and quits the
			// application otherwise.
			if( menu_sel == 1 )
			{
				menu_back();
			}
			else if( sure_from == MENU_PAUSE )
			{
				((InGame) this).exitInGame(false);
			}
			else
			{
				Main.quit();
			}
			break;
		case MENU_WIN:
			InGame.wasEndLoadGame = true;
			((InGame) this).exitInGame(true);
			break;
		}
	}
	
	public void menu_sure()
	{
		// Remembers the asking menu so menu_back and menu_select can return to it or act for it.
		sure_from = menu_id;
		menu_init(MENU_SURE, false);
	}
	
	public void menu_back()
	{
		switch( menu_id )
		{
		case MENU_PAUSE:
			((InGame) this).switchMenu();
			break;
		case MENU_SURE:
			// Returns with the cursor on the entry that asked: index 1 (exit) in the pause menu
			// and 6 (exit) in the main menu.
			menu_sel = sure_from == MENU_PAUSE ? 1 : 6;
			menu_init(sure_from, true);
			break;
		case MENU_LEVELS:
		case MENU_SKIRMISH:
			menu_init(MENU_MODE, false);
			break;
		case MENU_SKIRMISH_SETTINGS:
			// Back from skirmish settings selects the current skirmish mode; back from teams
			// selects the Teams entry at index 3.
			menu_sel = SKIRMISH_MODE;
			menu_init(MENU_SKIRMISH, true);
			break;
		case MENU_TEAMS:
			menu_sel = 3;
			menu_init(MENU_SKIRMISH_SETTINGS, true);
			break;
		case MENU_TEXT:
			text_next();
			break;
		// Main and win have no back action, and menu_paint draws no Back label for them.
		case MENU_MAIN:
		case MENU_WIN:
			break;
		// Settings, profile, highscore and mode selection return to the main menu.
		default:
			menu_init(MENU_MAIN, false);
			break;
		}
	}
	
	/* the name typed in the TextBox: an empty one is not taken */
	public void commandAction(Command c, Displayable d)
	{
		if( c.getCommandType() == Command.OK )
		{
			// Cancel also keeps the old name; either way the display goes back to the main screen.
			String name = ((TextBox) d).getString().trim();
			if( name.length() > 0 )
			{
				profile_name = name;
				rms_write();
			}
		}
		deviceScreen.switchToMainScreen();
	}
	
	public void menu_paint(Graphics g)
	{
		// Draws from top to bottom with y as the running cursor: logo (main menu only), title, the
		// current text page with its page counter, the visible entries, the info lines, then the
		// soft-key labels in the overlay.
		int cx = vWidth >> 1;
		int y = MENU_BORDER_TOP;
		int h = MENU_BUTTON_HEIGHT;
		g.setFont(boldFont);
		if( menu_id == MENU_MAIN && DeviceImage.sprites[DeviceImage.SPR_MENULOGO] != null )
		{
			DeviceImage logo = DeviceImage.sprites[DeviceImage.SPR_MENULOGO][0];
			logo.drawImage(g, cx - (logo.width >> 1), y);
			y += logo.height + 4;
		}
		if( menu_title >= 0 )
		{
			DeviceImage.draw_textOutline(g, OObject.get(menu_title), cx, y + textOffsetY);
			y += h;
		}
		if( menu_text != null )
		{
			int lines = menu_lines();
			g.setColor(0xffffff);
			// Page p shows lines p * lines up to, but not including, (p + 1) * lines.
			for( int i = menu_page * lines ; i < menu_text.length && i < (menu_page + 1) * lines ; i++ )
			{
				g.drawString(menu_text[i], 8, y, Graphics.LEFT | Graphics.TOP);
				y += MENU_TEXT_HEIGHT;
			}
			if( menu_pages() > 1 )
			{
				g.drawString(OObject.get(OObject.TXT_PAGE, new String[] {"" + (menu_page + 1), "" + menu_pages()}), cx, vHeight - OVERLAY_HEIGHT + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if( menu_items != null )
		{
			String info = menu_info();
			// room is how many entry rows fit, one fewer when there is an info line. The window
			// starts half a window above the selection and is clamped to the list: 7 entries, room
			// 4 and selection 6 give 6 - 2 = 4, clamped to 3, so entries 3 to 6 show.
			int room = (vHeight - OVERLAY_HEIGHT - y) / h - (info != null ? 1 : 0);
			int first = menu_sel - (room >> 1);
			if( first > menu_items.length - room )
				first = menu_items.length - room;
			if( first < 0 )
				first = 0;
			for( int i = first ; i < menu_items.length && i < first + room ; i++ )
			{
				if( i == menu_sel )
				{
					// The in-game offset moves only the bar; the label and the arrows stay on y.
					int selY = y + (MENU_MODE_INGAME ? INGAME_SELECT_Y_OFF : 0);
					if( DeviceImage.sprites[DeviceImage.SPR_SELECT] != null )
					{
						DeviceImage bar = DeviceImage.sprites[DeviceImage.SPR_SELECT][0];
						bar.drawImage(g, cx - (bar.width >> 1), selY + ((h - bar.height) >> 1));
					}
					else
					{
						// Without a selection sprite, a filled bar set 12 pixels in from each side
						// marks the entry.
						g.setColor(0x79408d);
						g.fillRect(12, selY, vWidth - 24, h);
					}
					if( menu_hasOptions(i) && menu_arrows != null )
					{
						menu_arrows[0].drawImage(g, 4, y + ((h - menu_arrows[0].height) >> 1));
						menu_arrows[1].drawImage(g, vWidth - 4 - menu_arrows[1].width, y + ((h - menu_arrows[1].height) >> 1));
					}
				}
				g.setColor(0xffffff);
				g.drawString(menu_label(i), cx, y + textOffsetY, Graphics.HCENTER | Graphics.TOP);
				y += h;
			}
			if( info != null )
			{
				g.setColor(0xdadada);
				String[] lines = OObject.getStrings(info, vWidth - 16, boldFont);
				// Info lines stop before one would cross into the overlay.
				for( int i = 0 ; i < lines.length && y + MENU_TEXT_HEIGHT <= vHeight - OVERLAY_HEIGHT ; i++ )
				{
					g.drawString(lines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
					y += MENU_TEXT_HEIGHT;
				}
			}
		}
		g.setColor(0xffffff);
		// Soft-key labels are centred vertically in the overlay strip.
		int softY = vHeight - OVERLAY_HEIGHT + ((OVERLAY_HEIGHT - boldFont.getHeight()) >> 1);
		g.drawString(OObject.get(OObject.TXT_ACCEPT), 4, softY, Graphics.LEFT | Graphics.TOP);
		if( menu_id != MENU_MAIN && menu_id != MENU_WIN )
		{
			g.drawString(OObject.get(OObject.TXT_BACK), vWidth - 4, softY, Graphics.RIGHT | Graphics.TOP);
		}
	}
	
	/* bullet time: lines that sweep across the view */
	public void lines_init(int count)
	{
		// Each line gets an x across the view and a y below the HUD.
		lines = new int[count * 2];
		for( int i = 0 ; i < count ; i++ )
		{
			lines[i * 2] = MovingObject.randAbs(vWidth);
			lines[i * 2 + 1] = DeviceUtils.HUD_HEIGHT + MovingObject.randAbs(vHeight - DeviceUtils.HUD_HEIGHT);
		}
	}
	
	public void lines_tick(boolean move)
	{
		if( !move )
		{
			return;
		}
		for( int i = 0 ; i < lines.length ; i += 2 )
		{
			// i is even, so i & 6 is 0, 2, 4 or 6, and neighbouring lines move 6, 8, 10 or 12
			// pixels per tick.
			lines[i] -= 6 + (i & 6);
			// A line respawns at the right edge, at a new height, only once it is wholly past the
			// left edge.
			if( lines[i] < -DeviceImage.sprites[DeviceImage.SPR_LINEFX][0].width )
			{
				lines[i] = vWidth;
				lines[i + 1] = DeviceUtils.HUD_HEIGHT + MovingObject.randAbs(vHeight - DeviceUtils.HUD_HEIGHT);
			}
		}
	}
	
	public void lines_paint(Graphics g)
	{
		DeviceImage line = DeviceImage.sprites[DeviceImage.SPR_LINEFX][0];
		for( int i = 0 ; i < lines.length ; i += 2 )
		{
			line.drawImage(g, lines[i], lines[i + 1]);
		}
	}
}

/*
 * Holds the state and per-step behaviour of game-world objects: players, enemies and bosses
 * (through Agent), bullets, bonuses, props, skirmish flags and pads, walkers, particles, smoke and
 * weather. mo_type chooses how each object behaves. Positions and speeds are fixed point with 10
 * fractional bits, y grows upward from the map bottom, and tiles are 16 pixels square. tick
 * advances an object: it applies gravity, sweeps it through the tile map in move, tests it against
 * an opposing list in col_check_and_move, reacts in col_feedback, and lets animate pick frames for
 * draw. Objects are queued with askToKill and torn down in delete, which spawns follow-up effects;
 * initForGame must run before any of this because it binds the shared map, tile tables and InGame
 * instance.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Per-object state lives in public instance fields; static fields hold the level tables, counters
 * and statistics shared by every object of the current game.
 */
public class MovingObject
{
  /**
   * Values for mo_type, which tick, col_feedback, delete, statusChangedNotification and draw
   * switch on; objects of the player, enemy and boss types are cast to Agent there.
   */
  public static final byte MO_TYPE_GAME = -1;
  public static final byte MO_TYPE_GENERIC = 0;
  public static final byte MO_TYPE_PLAYER = 1;
  public static final byte MO_TYPE_PARTICLE = 2;
  public static final byte MO_TYPE_BULLET = 3;
  public static final byte MO_TYPE_ARTEFACT = 4;
  public static final byte MO_TYPE_ENEMY = 5;
  public static final byte MO_TYPE_DEBRIS = 6;
  public static final byte MO_TYPE_STATIC = 7;
  public static final byte MO_TYPE_BONUS = 8;
  public static final byte MO_TYPE_SPECIAL_FX = 9;
  public static final byte MO_TYPE_SKIRMISH = 10;
  public static final byte MO_TYPE_WALKER = 11;
  public static final byte MO_TYPE_BOSS = 12;
  public static final byte MO_TYPE_NUMBER = 13;
  /**
   * Bullet kind for bullet objects, one of the BULLET_TYPE values; createBullet turns every enemy
   * bullet level into BULLET_TYPE_ENEMY after reading its tables.
   */
  public byte type = 0;
  /**
   * Kinds for createArtfact's artefact_type; that method sets up sprites only for 0 to 2.
   */
  public static final byte ARTEFACT_EXPLOSION_RED = 0;
  public static final byte ARTEFACT_EXPLOSION_GREEN = 1;
  public static final byte ARTEFACT_SMOKE = 2;
  public static final byte ARTEFACE_DEBRIS_GREEN = 3;
  public static final byte ARTEFACE_DEBRIS_METAL = 4;
  /**
   * Kinds for createDebris: 1 and 2 pick pairs of frames on the debris sheet, 3 and 4 a frame of
   * the gun sprite.
   */
  public static final byte DEBRIS_METAL = 1;
  public static final byte DEBRIS_ALIEN = 2;
  public static final byte DEBRIS_GUN_LEFT = 3;
  public static final byte DEBRIS_GUN_RIGHT = 4;
  public static final byte TEAM_NONE = -1;
  public static final byte TEAM_A = 0;
  public static final byte TEAM_B = 1;
  /**
   * Facing values are only compared for equality, never used as numbers.
   */
  public static final byte FACING_LEFT = 2;
  public static final byte FACING_RIGHT = 5;
  /**
   * Fixed-point units where a pixel is 1024: DIV_X and DIV_Y equal one 16-pixel tile, GRAVITY
   * matches the default GRAVITY_USED and GRAVITY_MAX the fall cap that tick applies.
   */
  public static final int BLOCK_0 = 10240;
  public static final int GRAVITY_MAX = -15360;
  public static final int GRAVITY = 1500;
  public static final int DIV_X = 16384;
  public static final int DIV_Y = 16384;
  /**
   * Six pixels in fixed point; animate shifts the landing smoke by this when the object faces
   * right.
   */
  public static final int smoke_offset = 6144;
  /**
   * Egg timings in milliseconds, equal to the literals the egg branch of tick compares against.
   */
  public static final long EGG_ACTIVATION_TIME = 7000L;
  public static final long EGG_ACTIVATION_WARNING = 5000L;
  /**
   * Point values equal to the literals added to playerScore in col_feedback and
   * statusChangedNotification.
   */
  public static final byte SCORE_BONUS = 50;
  public static final byte SCORE_HIT = 5;
  public static final byte SCORE_STATIC_CRATE = 100;
  public static final short SCORE_STATIC_FREEZER = 250;

  public static final short SCORE_BOT = 500;
  public static final short SCORE_DOM = 200;
  public static final short SCORE_FLAG = 700;
  public static final short SCORE_TOILET = 12000;
  public static final int SCORE_MAITE = 150000;
  public static final byte PLAYER_TYPE_PLAYER = 0;
  public static final byte PLAYER_TYPE_MECH = 1;
  public static final byte PLAYER_TYPE_ENEMY = 2;
  public static final byte PLAYER_TYPE_BOT = 3;
  public static final byte PLAYER_TYPE_BOSS = 4;
  public static final byte WEAPON_TYPE_SINGLE = 0;
  public static final byte WEAPON_TYPE_MACHINEGUN = 1;
  public static final byte WEAPON_TYPE_LASER = 2;
  public static final byte WEAPON_TYPE_FLAMETHROWER = 3;
  public static final byte WEAPON_TYPE_GRENADE = 4;
  public static final byte WEAPON_TYPE_ROCKET = 5;
  public static final byte WEAPON_TYPE_CANNONBALL = 6;
  public static final byte WEAPON_TYPE_MINE = 7;
  public static final byte WEAPON_TYPE_ENEMY_FIRST = 8;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_LOW_SHORT_LONG = 8;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_LOW_SHORT_SMALL = 9;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_LOW_LONG_LONG = 10;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_LOW_LONG_SMALL = 11;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_MED_SHORT_LONG = 12;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_MED_SHORT_SMALL = 13;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_MED_LONG_LONG = 14;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_MED_LONG_SMALL = 15;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_HIGH_LONG_LONG = 16;
  public static final byte WEAPON_TYPE_ENEMY_SINGLE_HIGH_LONG_SMALL = 17;
  public static final byte WEAPON_TYPE_ENEMY_LAST = 17;
  public static final byte WEAPON_TYPE_ENEMY_GRENADE = 18;
  public static final byte WEAPON_TYPE_SATELLITE = 19;
  public static final long SHAKE_DELAY = 25L;
  /**
   * Maps a prop's frame (0 crate, 1 egg, 2 freezer, 3 arrow, 4 satellite) to the sprite sheet the
   * prop constructor loads.
   */
  public static final byte[] static_remap = {DeviceImage.SPR_CRATE, DeviceImage.SPR_EGG, DeviceImage.SPR_FREEZER, DeviceImage.SPR_ARROW, DeviceImage.SPR_HELI};

  /**
   * Shooter of a bullet; bullets with no shooter are placed on TEAM_A and in bullets_a by
   * createBullet.
   */
  public MovingObject parent;
  /**
   * Weapon index of the local player when the bullet was fired, or -1; only bullets with an index
   * count hits in bulletsHits.
   */
  public byte parent_weapon = -1;
  /**
   * Set for flame bullets, which survive contact instead of being removed, and earn less bullet
   * time per hit.
   */
  public boolean isTraversable;
  /**
   * Guards the hit statistic so one bullet counts at most one hit.
   */
  public boolean hitEnemy;
  public boolean isGravityApplicable = true;
  /**
   * While true, animate loops a sequence at its end; while false the last frame is held, as for
   * airborne poses.
   */
  public boolean airing_cycleFrames = true;
  /**
   * One shared generator for every random call in the game objects.
   */
  public static Random rand = new java.util.Random();
  public boolean isHittable = true;
  public boolean isFixed;
  public boolean isOnGround;
  public boolean isMoving;
  public boolean isAnimated;
  public boolean isAiring;
  public boolean isHit;
  public boolean hitHorizontaly;
  public boolean hitBottom;
  public boolean killOnGround = true;
  public boolean createSmoke;
  /**
   * When set, tick keeps levelNode up to date through game.level_getNode.
   */
  public boolean getNodes;
  /**
   * Set by tick only on the step an object lands, so the level node is looked up again only then.
   */
  public boolean mustRecalculateLevelNode = true;
  public boolean egg_isActivated;
  public boolean egg_cannotCreateEnemy;
  public byte mo_type = 0;
  public byte artefact_type;
  public byte facing = FACING_RIGHT;
  /**
   * Index into cur_frm of the frame being shown.
   */
  public byte curFrame;
  /**
   * Sprite frame used when the object is fixed or has no frame sequence, and the bonus kind for
   * power-ups.
   */
  public byte static_frame;
  public byte TEAM = TEAM_A;
  public byte hit_facing;
  /**
   * Sub-kind whose meaning depends on mo_type: the prop kind for props, the skirmish kind (1 pad,
   * 2 flag base, 3 dropped flag), 1 free and 2 ridden for walkers, and the bonus type id for
   * power-ups.
   */
  public byte frame;
  /**
   * Reused per type: the arrow's bob offset in pixels, and the ammo amount of a bonus stored as a
   * signed byte.
   */
  public byte anim_offs_y;
  /**
   * Reused per type: the arrow's bob direction (1 or -1) and a domination pad's index into the
   * skirmish timer tables.
   */
  public byte anim_offs_y_dir_skirmish_index = 1;
  /**
   * Fixed-point coordinates of the lower-left corner; draw flips y because it counts up from the
   * map bottom.
   */
  public int posX;
  public int posY;
  /**
   * Position before the last move; sweeps and swept boxes run from here to posX, posY.
   */
  public int col_oldPosX;
  public int col_oldPosY;
  public int speedX;
  public int speedY;
  /**
   * Speed before the last move.
   */
  public int col_orgSpeedX;
  public int col_orgSpeedY;
  public int width;
  public int height;
  /**
   * Half the width, so posX + width2 is the horizontal centre used for tile probes and effects.
   */
  public int width2;
  /**
   * Bounding box built by col_precalcBoundingBox and read by another object's
   * col_hasCollidedWithObject.
   */
  public int col_sX;
  public int col_sY;
  public int col_eX;
  public int col_eY;
  /**
   * Particle colour per channel and its per-step change, both in 8.8 fixed point.
   */
  public int color_part_sR;
  public int color_part_sG;
  public int color_part_sB;
  public int color_fadeR;
  public int color_fadeG;
  public int color_fadeB;
  /**
   * life -1 makes addLife do nothing; bullets lose life_adder each step and end at 0 or below.
   */
  public int maxLife = 255;
  public int life = 255;
  public int life_adder = -5;
  /**
   * Damage a bullet deals; askToKill sets it to 0 so a queued bullet deals no more.
   */
  public int bullet_energy;
  /**
   * Velocity a bullet asks for each step; the realised speed ends up in speedX and speedY after
   * move.
   */
  public int bullet_speedX;
  public int bullet_speedY;
  /**
   * Extra vertical drawing offset, 4 for skirmish pads.
   */
  public int addOffsetY = 0;

  /**
   * Gravity subtracted from the vertical step each tick; the satellite, whose gravity is off, uses
   * it as a phase counter.
   */
  public int GRAVITY_USED = 1500;
  /**
   * Nearest contact distance found so far by col_testMove during one collision pass.
   */
  public int col_colX;
  public int col_colY;
  /**
   * Copy of the clock of this object's team, taken at the start of tick; animation and timers
   * compare against it.
   */
  public long OObjectTime;
  /**
   * Time of the last rocket smoke puff.
   */
  public long bullet_time;
  public long bullet_delay;
  public long last_hitTime;
  /**
   * How long hit frames stay after setHit, in milliseconds.
   */
  public long hitDelay = 600L;
  public long lastAnimeTime;
  /**
   * Milliseconds per animation frame; score labels keep their number here instead.
   */
  public long anime_delay = 70L;
  public long egg_activation_time;
  public long egg_lastBlinkTime;
  public int[][] head_offsets;
  public byte[] map_head;
  public byte[] cur_frm;
  public byte[][] myFrames;
  public DeviceImage[] frm_body;
  public DeviceImage[] frm_head;
  /**
   * Horizontal range that move holds team-A players in; initForGame sets it to the whole map.
   */
  public static int map_test_x_min;
  public static int map_test_y_min;
  public static int map_test_x_max;
  public static int map_test_y_max;
  /**
   * Map size in fixed point; tick removes objects whose box leaves 0..MAX_X horizontally or goes
   * below 0.
   */
  public static int MAX_X;
  public static int MAX_Y;
  /**
   * List the object belongs to; delete removes it from there.
   */
  public OObject container;
  public OObject levelNode;
  /**
   * Level object that spawned this one; delete and the satellite logic tell it to continue through
   * fireNextAction.
   */
  public OObject staticCreator;
  /**
   * Equal to 10240 once collision_map has been built, which makes initForGame skip rebuilding it.
   */
  public static int collision_dist;
  /**
   * Live counts checked against DeviceUtils caps by createPart, createArtfact and createDebris and
   * lowered again in delete.
   */
  public static int particles_counter;
  public static int artefact_counter;
  public static byte[] remapBonuses;
  public static byte[] remapWeaponToBonus;
  public static byte[] tiles_angle;
  /**
   * Tile index per cell as map[cellX][cellY], with -1 for an empty cell.
   */
  public static byte[][] map;
  public static byte[][][] allFrames;
  public static boolean[] tiles_isBlockable;
  public static boolean[] tiles_isNonPassable;
  /**
   * Row of the ground surface for each tile column; move and the weather effects snap to it.
   */
  public static byte[] groundCells;
  /**
   * Kill points indexed as [agent_type][agent_behaviour].
   */
  public static short[][] scores_for_enemies;
  public static long totalScore;
  public static long totalPlayingTime;
  public static long playerScore;

  /**
   * Surface height above the tile bottom, in fixed point, indexed as [tile angle][pixel column
   * 0..15].
   */
  public static int[][] collision_map;
  public static int[] cos;
  /**
   * The one arrow marker above a landed walker; a new one replaces the old.
   */
  public static MovingObject walker_arrow;
  public static InGame game;
  /**
   * Indexes of the twelve entries in an animation set, used by animate to pick cur_frm.
   */
  public static final byte FRAME_WALK_LEFT = 0;
  public static final byte FRAME_WALK_RIGHT = 1;
  public static final byte FRAME_IDLE_LEFT = 2;
  public static final byte FRAME_IDLE_RIGHT = 3;
  public static final byte FRAME_LAND_LEFT = 4;
  public static final byte FRAME_LAND_RIGHT = 5;
  public static final byte FRAME_AIR_UP_LEFT = 6;
  public static final byte FRAME_AIR_DOWN_LEFT = 7;
  public static final byte FRAME_AIR_UP_RIGHT = 8;
  public static final byte FRAME_AIR_DOWN_RIGHT = 9;
  public static final byte FRAME_HIT_LEFT = 10;
  public static final byte FRAME_HIT_RIGHT = 11;
  public static final byte FRAME_AMOUNT = 12;
  /**
   * Indexes of the animation sets in allFrames, passed to initFrames.
   */
  public static final byte GFX_CRATE = 0;
  public static final byte GFX_EGG = 1;
  public static final byte GFX_EGG_DEAD = 2;
  public static final byte GFX_FREEZER = 3;
  public static final byte GFX_EXPLOSION_RED = 4;
  public static final byte GFX_EXPLOSION_GREEN_L = 5;
  public static final byte GFX_EXPLOSION_GREEN_R = 6;
  public static final byte GFX_SMOKE = 7;
  public static final byte GFX_FLYING = 8;
  public static final byte GFX_LIGHTUNIT = 9;
  public static final byte GFX_HEAVYUNIT = 10;
  public static final byte GFX_ROLLING_HIT_LEFT = 11;
  public static final byte GFX_ROLLING_HIT_RIGHT = 12;
  public static final byte GFX_ROLLING_UP_LEFT = 13;
  public static final byte GFX_ROLLING_UP_RIGHT = 14;
  public static final byte GFX_ROLLING_DOWN_LEFT = 15;
  public static final byte GFX_ROLLING_DOWN_RIGHT = 16;
  public static final byte GFX_ROLLING_FIRE_LEFT = 17;
  public static final byte GFX_ROLLING_FIRE_RIGHT = 18;
  public static final byte GFX_ROLLING_ROL_LEFT = 19;
  public static final byte GFX_ROLLING_ROL_RIGHT = 20;
  public static final byte GFX_BULLET_ENEMY1 = 21;
  public static final byte GFX_BULLET_ENEMYGRENADE = 22;
  public static final byte GFX_BULLET_MACHINEGUN = 23;
  public static final byte GFX_BULLET_SINGLE = 24;
  public static final byte GFX_BULLET_LASER = 25;
  public static final byte GFX_BULLET_FLAME = 26;
  public static final byte GFX_BULLET_GRENADE = 27;
  public static final byte GFX_BULLET_EXPLODEFRAME = 28;
  public static final byte GFX_BULLET_ROCKET = 29;
  public static final byte GFX_BULLET_CANNONBALL = 30;
  public static final byte GFX_WALKER = 31;
  public static final byte GFX_PLAYER = 32;
  public static final byte GFX_AMOUNT = 33;
  /**
   * Values for type; the enemy levels 9 to 13 are consecutive so that type - 9 indexes the b_enemy
   * tables.
   */
  public static final byte BULLET_TYPE_MACHINE_GUN = 0;
  public static final byte BULLET_TYPE_PLAYER_SINGLE = 1;
  public static final byte BULLET_TYPE_LASER = 2;
  public static final byte BULLET_TYPE_FLAME = 3;
  public static final byte BULLET_TYPE_GRENADE = 4;
  public static final byte BULLET_TYPE_EXPLODEFLAME = 5;
  public static final byte BULLET_TYPE_EXPLODEFLAME_HURT = 6;
  public static final byte BULLET_TYPE_ROCKET = 7;
  public static final byte BULLET_TYPE_CANNONBALL = 8;
  public static final byte BULLET_TYPE_ENEMY = 9;
  public static final byte BULLET_TYPE_ENEMY_LOW_SHORT = 9;
  public static final byte BULLET_TYPE_ENEMY_LOW_LONG = 10;
  public static final byte BULLET_TYPE_ENEMY_MED_SHORT = 11;
  public static final byte BULLET_TYPE_ENEMY_MED_LONG = 12;
  public static final byte BULLET_TYPE_ENEMY_HIGH_LONG = 13;
  public static final byte BULLET_TYPE_ENEMY_GRENADE = 14;
  public static final byte BULLET_TYPE_ENEMY_SATELLITE = 15;

  /**
   * Bullet type fired by each of the 20 weapons.
   */
  public static byte[] lut_bullets;
  public static final byte SPECIAL_MODE_NONE = 0;
  public static final byte SPECIAL_MODE_QUADDAMAGE = 1;
  public static final byte SPECIAL_MODE_INVINCIBILITY = 2;
  /**
   * SPECIAL_FRAMES_CNT matches the seven orbiting icons draw puts around a player with a special
   * mode.
   */
  public static final byte SPECIAL_FRAMES_CNT = 7;
  public static final byte SPECIAL_FRAMES_MAXRADIUS = 20;
  public static final byte SPECIAL_FRAMES_ANGLE_OFFSET = 10;
  public static final short SPECIAL_TIME_INVINCIBILITY = 5000;
  public static final short SPECIAL_TIME_QUAD = 10000;
  public static short[] players_characteristics;
  /**
   * Nine behaviour bytes, read by loadEnemies.
   */
  public static byte[] bots_behaviours = new byte[9];
  /**
   * Shots and hits per weapon for the current level; the G arrays sum them over levels in
   * resetLevelStatistics.
   */
  public static final int[] bulletsFired = new int[7];
  public static final int[] bulletsHits = new int[7];
  public static final int[] GbulletsFired = new int[7];
  public static final int[] GbulletsHits = new int[7];
  /**
   * Explosion style per enemy type: 0 or 2 give a red explosion, others green, and values above 1
   * also throw debris, metal for 2.
   */
  public static byte[] enemy_explosion_colors;
  public static final byte ENEMY_FLYINGALIEN = 0;
  public static final byte ENEMY_FLYINGROBOT = 1;
  public static final byte ENEMY_LIGHTUNIT = 2;
  public static final byte ENEMY_HEAVYUNIT = 3;
  public static final byte ENEMY_ROLLING = 4;
  public static final byte ENEMY_STATIONARY = 5;
  public static final byte ENEMY_SATELLITE = 6;
  public static final byte ENEMY_BOSS_TOILET = 7;
  public static final byte ENEMY_BOSS_MAITE = 8;
  public static final byte ENEMY_BOSS_HAND = 9;
  public static byte[] enemy_lut_sizes;
  public static final byte TOILET_PATTERN_ATTACK = 2;
  public static final byte TOILET_PATTERN_PREPARE = 1;
  public static final byte TOILET_PATTERN_STAY = 0;
  public static final byte PATTERN_FALL = -1;
  public static final byte MAITE_NORMAL = 0;
  public static final byte MAITE_ATTACK = 1;
  public static final byte MAITE_ANGRY = 2;
  public static final byte MAITE_RANDOM_MOVE = 0;
  public static final byte MAITE_HPREPARE = 1;
  public static final byte MAITE_HPREPARE_2 = 2;
  public static final byte MAITE_HATTACK = 3;
  public static final byte MAITE_HRETREAT = 4;
  /**
   * Equal to the literals the satellite branch of tick uses for its hover range, gap, acceleration
   * and speed caps.
   */
  public static final short SATELLITE_CLOSE_RANGE = 10000;
  public static final short SATELLITE_CLOSE_XRANGE = 26000;
  public static final int SATELLITE_MIN_DY = 32768;
  public static final short SATELLITE_ACCEL_X = 150;
  public static final short SATELLITE_ACCEL_Y = 100;
  public static final short SATELLITE_MAX_SPEED_X = 2048;
  public static final short SATELLITE_MAX_SPEED_Y = 1024;
  /**
   * Statistics of the last finished level, copied by resetLevelStatistics.
   */
  public static int s_deaths;
  public static int s_kills;
  public static int s_hitPointsLost;
  public static int s_hitPointsTaken;
  public static int s_frag_a;
  public static int s_frag_b;
  public static int s_flag_a;
  public static int s_flag_b;
  public static final byte BULLET_TIME_MIN_VALUE_TO_ACTIVATE = 100;
  /**
   * Distances in fixed point, e.g. 130 << 10 is 130 pixels.
   */
  public static final int BOT_MIN_DISTANCE_TO_FIRE = 130 << 10;
  public static final int BOT_MIN_DISTANCE_TO_CHANGE = 500 << 10;
  public static final int BOT_MIN_DISTAMCE_CLOSE = 5 << 10;
  public static final int BOT_MIN_DISTAMCE_FIRE_MIN = 20 << 10;
  public int BOT_TEAMATE_MIN_DISTANCE = 60000;
  public static short[] HAND_DELAYS;
  public static int[] MAITE_MAX_DURATIONS;
  public static int[] MAITE_MIN_DURATIONS;
  public static short[] stationary_delays;
  /**
   * Weapon given by each weapon bonus frame 0 to 4.
   */
  public static byte[] bonusFrame_to_weapon;
  public static final int GFX_WEAPON_X = 3;
  public static final int GFX_WEAPON_Y = 3;
  public static final int GFX_HEALTH_X = 3;
  public static final int GFX_HEALTH_Y = 24;
  public static final int GFX_HEALTH_Y2 = 31;
  public static final short GFX_HEALTH_COLOR_BOSS_R = 0;
  public static final short GFX_HEALTH_COLOR_BOSS_G = 0;
  public static final short GFX_HEALTH_COLOR_BOSS_B = 255;
  public static final short GFX_HEALTH_COLOR_DEAD_R = 255;
  public static final short GFX_HEALTH_COLOR_DEAD_G = 0;
  public static final short GFX_HEALTH_COLOR_DEAD_B = 0;
  public static int newIndex;
  public static final byte LIFE_POS_Y = 3;
  public static final byte LIFE_POS_X_END = 15;
  public static byte[] weapon_gfx;
  public static final byte WEAPON_STATUS_IDLE = 0;
  public static final byte WEAPON_STATUS_PRE = 1;
  public static final byte WEAPON_STATUS_FIRE = 2;
  public static final byte WEAPON_STATUS_POST = 3;
  /**
   * Three entries per weapon (pre, fire, post) of gunfire frames; null where there is none.
   */
  public static byte[][] lut_frames;
  public static byte[] lut_shake;
  /**
   * Five entries per weapon, laid out as noted in the static block.
   */
  public static long[] lut_delays;
  /**
   * Three flags per weapon at index weapon * 3, as noted in the static block.
   */
  public static boolean[] lut_params;
  /**
   * Two pixels in fixed point.
   */
  public static int AIR_STEP_X = 2048;
  public static final int AMMO_UNLIMITED = -1;
  public static byte[] player_map_head;
  public static int[][] player_head_offsets_1;
  public static int[][] player_head_offsets_3;
  public static int[][] player_head_offsets_11;
  public static int[][] player_head_offsets_33;
  public static int[] walker_offsets;
  public static byte[] player_map_head2;
  public static byte[] player_frm_die_l2;
  public static byte[] player_frm_die_r2;
  public static byte[] player_frm_die_l;
  public static byte[] player_frm_die_r;
  public static byte[] enemy_anchor;
  public static int[] BG_COLOR;
  public static int[] BG_OFFSETS;
  public static byte[] BG_ADDER;
  public static byte[] SATELLITE_SHOT;

  public static byte[] flamet_fire_l;
  public static byte[] flamet_fire_r;
  public static byte[] flamet_idle_l;
  public static byte[] flamet_idle_r;
  public static byte[] flying_frames;
  public static byte[] b_enemy_energy;
  public static byte[] b_enemy_speed;
  public static byte[] b_enemy_adder;
  /**
   * Minimum milliseconds between rocket smoke puffs; 0 puffs on every step in which the game clock
   * moved.
   */
  public static long ROCKET_TIME = 0L;
  /**
   * AI tables per AI, state and command, filled by loadEnemies.
   */
  public static byte[][][] ai_transitions;
  public static short[][][] ai_commands;
  /**
   * Per-enemy tables filled by loadEnemies: a flag byte, and five records of five bytes and five
   * shorts each.
   */
  public static byte[] pre_enemy_createSmokeShadow;
  public static byte[][][] pre_enemy_byteChars;
  public static short[][][] pre_enemy_shortChars;

  // static data tables (frame indexes refer to the sprites in spr_s60.dat, see tools/sprites.py)
  static {
    // bonus type id (level file) -> frame of SPR_POWERUPS: 0..4 weapons, 5 health, 6 invincibility,
    // 7 quad damage, 8 bullet time, 9 extra life (type id of a weapon bonus = its weapon id)
    remapBonuses = new byte[] {5, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 5, 5, 5, 5, 5};
    // weapon bonus frame 0..4 -> weapon
    bonusFrame_to_weapon = new byte[] {1, 2, 3, 4, 5};
    // weapon -> bonus type id dropped on death in skirmish
    remapWeaponToBonus = new byte[] {0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // weapon -> HUD icon (frame of SPR_POWERUPS), -1 = none
    weapon_gfx = new byte[] {-1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    // animation sets, 12 entries each: walk L/R, idle L/R, land L/R, air up L, air down L,
    // air up R, air down R, hit L/R; sets listed here use one array for all 12 entries
    byte[][] same = {
      {0}, null, {2}, {0, 1}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
      {0, 1, 2, 3, 4, 5}, null, null, {6}, {7}, {2, 3}, {4, 5}, {3, 2}, {5, 4}, {3}, {5}, {1, 0}, {0, 1},
      {0}, {0}, {0}, {0}, {0}, {0, 1, 2, 3}, {0}, {0, 1, 2, 3}, null, {0}, null, null
    };
    // Every set starts as twelve null entries; a set listed in same gets that single array in all
    // twelve, and the rest are filled below or stay empty.
    allFrames = new byte[33][][];
    for (int i = 0; i < 33; i++) {
      allFrames[i] = new byte[12][];
      if (same[i] != null) {
        for (int k = 0; k < 12; k++) allFrames[i][k] = same[i];
      }
    }
    // Single-frame sequences shared by the sets built below.
    byte[] f0 = {0};
    byte[] f1 = {1};
    byte[] f2 = {2};
    byte[] f3 = {3};
    byte[] walkL = {2, 3};
    byte[] walkR = {0, 1};
    // egg: blinks to frame 1 (hit entries) before hatching
    allFrames[1] = new byte[][] {f0, f0, f0, f0, null, null, f0, f0, f0, f0, f1, f1};
    // light unit, heavy unit, walker legs: 0 stand R, 1 step R, 2 stand L, 3 step L
    allFrames[9] = new byte[][] {walkL, walkR, f2, f0, null, null, f3, f3, f1, f1, null, null};
    // The light unit, heavy unit and walker legs share one set object.
    allFrames[10] = allFrames[9];
    allFrames[31] = allFrames[9];
    // rocket: 0 flies right, 1 flies left
    allFrames[29] = new byte[][] {f1, f0, f1, f0, null, null, f1, f1, f0, f0, null, null};
    // player body: 0 stand R, 1 step R, 2 stand L, 3 step L, 4 air R, 5 air L,
    // 6 hit facing R, 7 lying facing R, 8 hit facing L, 9 lying facing L
    byte[] airL = {5};
    byte[] airR = {4};
    allFrames[32] = new byte[][] {walkL, walkR, f2, f0, null, null, airL, airL, airR, airR, {8}, {6}};

    // Death sequences used by killBOT: die_l when hit_facing is FACING_LEFT, die_r otherwise.
    player_frm_die_l = new byte[] {6, 7};
    player_frm_die_r = new byte[] {8, 9};
    // body frame -> head frame (0 looks right, 1 looks left)
    player_map_head = new byte[] {0, 0, 1, 1, 0, 1, 0, 0, 1, 1};
    // head position relative to the top-left of the 23x20 body box
    player_head_offsets_1 = new int[][] {{5, -10}, {5, -10}, {5, -10}, {5, -10}, {5, -10},
      {5, -10}, {5, -10}, {0, 8}, {5, -10}, {11, 8}};
    // Both head offset tables share one array.
    player_head_offsets_3 = player_head_offsets_1;
    // walker leg frame -> head frame / head position (23x35 box) / mech body bob
    player_map_head2 = new byte[] {0, 0, 1, 1};
    player_head_offsets_11 = new int[][] {{5, -8}, {5, -8}, {5, -8}, {5, -8}};
    player_head_offsets_33 = player_head_offsets_11;
    // All four leg frames have no body bob.
    walker_offsets = new int[] {0, 0, 0, 0};

    // weapons 0..19: bullet type
    lut_bullets = new byte[] {1, 0, 2, 3, 4, 7, 8, 4, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 15};
    // weapons: pre, fire, post frames of SPR_GUNFIRE ({right, left})
    lut_frames = new byte[60][];
    byte[] flash = {0, 1};
    // Weapons 0 to 7 and 18 show the flash pair in their fire slot, index w * 3 + 1; their pre and
    // post slots stay null.
    for (int w = 0; w < 8; w++) lut_frames[w * 3 + 1] = flash;
    lut_frames[18 * 3 + 1] = flash;
    // weapons: shake amplitude x, y
    lut_shake = new byte[40];
    // weapons: pre, fire, post, pause (ms), shots per trigger
    lut_delays = new long[] {
      0, 100, 100, 150, 1,     // single
      0, 100, 100, 0, 100,     // machinegun
      0, 200, 150, 300, 1,     // laser
      0, 60, 100, 0, 100,      // flamethrower
      0, 300, 200, 400, 1,     // grenade
      0, 400, 200, 600, 1,     // rocket
      0, 400, 200, 600, 1,     // cannonball
      0, 300, 200, 400, 1,     // mine
      0, 100, 100, 1200, 1,    // enemy low short long
      0, 100, 100, 600, 1,     // enemy low short small
      0, 100, 100, 1200, 1,    // enemy low long long
      0, 100, 100, 600, 1,     // enemy low long small
      0, 100, 100, 1200, 1,    // enemy med short long
      0, 100, 100, 600, 1,     // enemy med short small
      0, 100, 100, 1200, 1,    // enemy med long long
      0, 100, 100, 600, 1,     // enemy med long small
      0, 100, 100, 1200, 1,    // enemy high long long
      0, 100, 100, 600, 1,     // enemy high long small
      0, 300, 200, 600, 1,     // enemy grenade
      0, 100, 100, 1000, 1     // satellite
    };
    // weapons: auto, make_smoke, createParticle
    lut_params = new boolean[60];
    // The auto flag sits at index w * 3: set for the machinegun (1), the flamethrower (3) and
    // every enemy weapon 8 to 19.
    lut_params[1 * 3] = true;
    lut_params[3 * 3] = true;
    for (int w = 8; w < 20; w++) lut_params[w * 3] = true;
    // flamethrower flame frames of SPR_GUNFIRE
    flamet_fire_r = new byte[] {2, 3};
    flamet_fire_l = new byte[] {4, 5};

    // enemy bullets (LOW_SHORT, LOW_LONG, MED_SHORT, MED_LONG, HIGH_LONG)
    b_enemy_energy = new byte[] {10, 10, 20, 20, 30};
    b_enemy_speed = new byte[] {5, 5, 5, 5, 6};
    b_enemy_adder = new byte[] {-17, -5, -17, -5, -5};

    // enemies 0..6: flying alien, flying robot, light unit, heavy unit, rolling, stationary gun, satellite
    enemy_lut_sizes = new byte[] {20, 16, 20, 16, 20, 20, 28, 28, 16, 16, 16, 16, 24, 16};
    enemy_anchor = new byte[] {0, 8, 0, 8, 0, 10, 0, 14, 0, 8, 0, 8, -13, 0};
    // One entry per enemy type 0 to 6; see enemy_explosion_colors above.
    enemy_explosion_colors = new byte[] {3, 2, 2, 2, 2, 2, 2};
    // Rows follow the enemy types 0 to 6, columns agent_behaviour; each row holds one value for
    // all behaviours.
    scores_for_enemies = new short[][] {
      {100, 100, 100, 100, 100},
      {150, 150, 150, 150, 150},
      {100, 100, 100, 100, 100},
      {200, 200, 200, 200, 200},
      {250, 250, 250, 250, 250},
      {300, 300, 300, 300, 300},
      {500, 500, 500, 500, 500}
    };
    stationary_delays = new short[] {600, 500, 400, 300, 200};
    // flying enemy frames: 0,1 flap L, 2 hit L, 3 hit R, 4,5 flap R
    flying_frames = new byte[] {2, 3, 0, 1, 1, 4, 1, 4, 4, 5};
    SATELLITE_SHOT = new byte[] {0, 1, 2, 3, 4};

    // bosses
    HAND_DELAYS = new short[] {1000, 1500, 2000};
    MAITE_MAX_DURATIONS = new int[] {4000, 3000, 4000};
    MAITE_MIN_DURATIONS = new int[] {2000, 1500, 2000};

    // backgrounds, per LEVEL_ENV
    BG_COLOR = new int[] {15324246, 10500120, 1908012, 87552};
    BG_OFFSETS = new int[] {0, 0, 0, 0};
    BG_ADDER = new byte[] {0, 0, 0, 0};

    // round(1024 * cos(i degrees)), i = 0..90
    cos = new int[] {
      1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011,
      1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968,
      962, 956, 949, 943, 935, 928, 920, 912, 904, 896,
      887, 878, 868, 859, 849, 839, 828, 818, 807, 796,
      784, 773, 761, 749, 737, 724, 711, 698, 685, 672,
      658, 644, 630, 616, 602, 587, 573, 558, 543, 527,
      512, 496, 481, 465, 449, 433, 416, 400, 384, 367,
      350, 333, 316, 299, 282, 265, 248, 230, 213, 195,
      178, 160, 143, 125, 107, 89, 71, 54, 36, 18,
      0
    };
  }

  /**
   * Switches to animation set frameSet and restarts at its entry 0 (walk left); animate later
   * swaps cur_frm for the entry matching the object's state. A set whose entry 0 is null leaves
   * cur_frm null, and draw then shows static_frame.
   */
  public void initFrames(byte frameSet)
  {
    myFrames = allFrames[frameSet];
    curFrame = 0;
    cur_frm = myFrames[0];
  }

  /**
   * Creates a power-up at pixel position x, y moving velX, velY pixels per step. frame is the
   * bonus type id; remapBonuses turns it into the sprite frame that col_feedback acts on, e.g.
   * type 3 gives frame 2, which bonusFrame_to_weapon turns into weapon 3. ammo is kept in
   * anim_offs_y as a signed byte, life -1 makes addLife ignore it, and it joins game.bonuses on
   * team B.
   */
  public MovingObject(int x, int y, int velX, int velY, byte frame, byte ammo)
  {
    init(MO_TYPE_BONUS, x, y, DeviceImage.sprites[DeviceImage.SPR_POWERUPS][0].width, DeviceImage.sprites[DeviceImage.SPR_POWERUPS][0].height, false);
    isAnimated = false;
    speedX = velX << 10;
    speedY = velY << 10;
    this.frame = frame;
    static_frame = remapBonuses[frame];
    curFrame = 0;
    createSmoke = true;
    frm_body = DeviceImage.sprites[DeviceImage.SPR_POWERUPS];
    life = -1;
    container = game.bonuses;
    TEAM = TEAM_B;
    container.addElementBefore(this, null);
    this.anim_offs_y = ammo;
    getNodes = true;
  }

  /**
   * Bare object for the static factories, which set the needed fields themselves and then call
   * init.
   */
  public MovingObject()
  {
  }

  /**
   * Remainder of a signed random int, so results run from -(bound-1) to bound-1, e.g. rand(3)
   * gives -2 to 2; callers use this for spread on both sides.
   */
  public static final int rand(int bound)
  {
    return rand() % bound;
  }

  /**
   * Takes the absolute value of the draw before the remainder, for frame indexes and speeds that
   * must not go negative.
   */
  public static final int randAbs(int bound) {
    return abs(rand()) % bound;
  }

  public static final int rand() {
    return rand.nextInt();
  }

  /**
   * Spawns a floating score label at fixed-point x, y, converted to pixels for init. With gravity
   * off it rises 1024, one pixel, per step through tick, and its life falls by lifeAdder from 255,
   * so -10 removes it on step 26.
   */
  public static final void createNumber(int x, int y, int value, int lifeAdder) {
    MovingObject number = new MovingObject();

    number.init(MO_TYPE_NUMBER, x >> 10, y >> 10, 0, 0, true);
    number.life_adder = lifeAdder;
    number.isGravityApplicable = false;
    number.isHittable = false;
    number.isAnimated = false;
    // the displayed value is kept in anime_delay
    number.anime_delay = value;
    number.container = game.particles;
    number.container.addElementBefore(number, null);
    number.speedY = 1024;
  }

  /**
   * Builds a prop from its spawner. The crate, egg and freezer overwrite the maxLife argument with
   * fixed hit points; the arrow and satellite keep it, so the walker arrow, made with -1, is
   * ignored by addLife. The prop is added to its container before init, which then places it at
   * the creator's position converted from fixed point to pixels.
   */
  public MovingObject(OObject staticCreator, byte frame, short maxLife) {
    this.frame = frame;
    this.staticCreator = staticCreator;
    isAnimated = true;
    anime_delay = 150L;
    hitDelay = 200L;

    frm_body = DeviceImage.sprites[static_remap[frame]];

    container = game.staticObjects;

    boolean fixed = false;
    switch (frame)
    {
    case 0:
      initFrames((byte)0);
      createSmoke = true;
      maxLife = 38;
      break;
    case 1:
      initFrames((byte)1);
      maxLife = 114;

      break;
    case 2:
      initFrames((byte)3);

      maxLife = 95;
      break;
    case 3:
      // The arrow and satellite are fixed, so move only adds their speed, with no tile sweep and
      // no collisions.
      isHittable = false; fixed = true;
      isAnimated = false;
      isGravityApplicable = false;
      static_frame = 0;

      break;
    case 4:
      // The satellite lives among particles; with gravity off, GRAVITY_USED serves only as its
      // phase counter from 0.
      container = game.particles;
      isHittable = false; fixed = true;
      isAnimated = false;
      isGravityApplicable = false;
      static_frame = 0;
      GRAVITY_USED = 0;
    }

    this.maxLife = maxLife;
    life = maxLife;
    TEAM = TEAM_B;
    container.addElementBefore(this, null);

    init(MO_TYPE_STATIC, staticCreator.posX >> 10, staticCreator.posY >> 10, frm_body[0].width, frm_body[0].height, fixed);

    // The satellite starts just left of the camera at the top of the map, moved to 0 if that lies
    // left of the map.
    if (frame == 4) {
      posX = (game.camera_left - width);
      posY = (game.mapHeight << 10);
      if (posX < 0) posX = 0; 
    }
  }

  /**
   * Binds a new level's shared data: MAX_X, MAX_Y and the team-A x range become the map size in
   * fixed point, and the particle and artefact counts restart at zero. collision_map depends on no
   * level data, so it is built only on the first call.
   */
  public static final void initForGame(InGame game)
  {
    MovingObject.game = game;

    MAX_X = map_test_x_max = game.mapWidth << 10;
    MAX_Y = map_test_y_max = game.mapHeight << 10;

    map_test_y_min = 0;
    map_test_x_min = 0;

    map = game.currentMap;

    tiles_isBlockable = game.tiles_isBlockable;

    tiles_angle = game.tiles_angle;

    tiles_isNonPassable = game.tiles_isNonPassable;

    artefact_counter = 0;
    particles_counter = 0;
    if (collision_dist == 10240) return;

    collision_dist = 10240;

    // Each row gives, for the 16 pixel columns of a tile, the surface height above the tile
    // bottom; cellOffset 512 is a rise of half a pixel per column.
    int offsetLength = 16;
    int mapCellSize = 16;
    collision_map = new int[3 * 2 + 1][offsetLength];
    int cellOffset = mapCellSize * 512 / offsetLength;

    // k runs over the 32 columns of a two-tile slope: row 0 is flat at 10240, row 1 rises from
    // 10240 to 17920, row 2 is row 1 lowered by 15 pixels (-5120 to 2560), and k 16 to 31 fill row
    // 3 from 2048 to 9728.
    for (int k = 0; k < 2 * offsetLength; k++) {
      int level = cellOffset * k + 10240;
      if (k < offsetLength) {
        collision_map[0][k] = 10240;
        collision_map[1][k] = level;
        collision_map[2][k] = (1024 + level - (mapCellSize << 10));
      } else {
        collision_map[3][(k - offsetLength)] = (level - (mapCellSize << 10));
      }
    }

    // Rows 4 to 6 mirror rows 1 to 3 column by column, giving the same slopes falling from left to
    // right.
    for (int j = 0; j < offsetLength; j++) {
      collision_map[(3 + 1)][j] = collision_map[1][(15 - j)];
      collision_map[(3 + 2)][j] = collision_map[2][(15 - j)];
      collision_map[(3 + 3)][j] = collision_map[3][(15 - j)];
    }
  }

  /**
   * Stores type, pixel position and size in fixed point and records the position as the previous
   * one too, so the first swept box does not stretch back to 0. Example: x 5, y 7, w 16 give posX
   * 5120, posY 7168, width 16384 and width2 8192.
   */
  public void init(byte mo_type, int x, int y, int w, int h, boolean isFixed) {
    this.mo_type = mo_type;
    posX = (col_oldPosX = x << 10);
    posY = (col_oldPosY = y << 10);
    width = (w << 10);
    height = (h << 10);
    width2 = (width >> 1);

    this.isFixed = isFixed;
  }

  public void move(int newSpeedX, int newSpeedY, OObject targets) {
    // In bullet time every team except the unaffected one moves at a third of the speed, e.g. a
    // step of 9000 becomes 3000.
    if ((game.bullettime_nonAffectedTeam != TEAM_NONE) && (TEAM != game.bullettime_nonAffectedTeam)) {
      newSpeedX /= 3;
      newSpeedY /= 3;
    }
    // The old speed and position are kept because the swept box and col_testMove run from
    // col_oldPos to the new position.
    col_orgSpeedX = speedX;
    col_orgSpeedY = speedY;

    col_oldPosX = posX;
    col_oldPosY = posY;

    speedX = newSpeedX;
    speedY = newSpeedY;

    posX += speedX;
    posY += speedY;
    if (!isFixed)
    {
      // Tile probes follow the point under the middle of the object: startX is the horizontal
      // centre, startY the lower edge.
      int startX = col_oldPosX + width2;
      int startY = col_oldPosY;

      int centerX = posX + width2;

      int moveX = speedX;
      int moveY = speedY;

      int minX = 0;
      int maxX = MAX_X;
      // Team-A players are held inside map_test_x_min to map_test_x_max; everything else within
      // the whole map.
      if ((TEAM == TEAM_A) && (mo_type == MO_TYPE_PLAYER)) {
        minX = map_test_x_min;
        maxX = map_test_x_max;
      }

      // overflow is how far the box passed the left limit; posX -3072 with minX 0 moves the centre
      // and the step 3 pixels right and flags hitHorizontaly.
      int overflow = centerX - width2 - minX;
      if (overflow < 0) {
        centerX -= overflow;
        moveX -= overflow;
        hitHorizontaly = true;
      }

      // Same clamp against the right limit, pulling the centre and step back by the overshoot.
      overflow = maxX - (centerX + width2);
      if (overflow < 0) {
        centerX += overflow;
        moveX += overflow;
        hitHorizontaly = true;
      }

      // A rising object leaves the ground; for a grounded one the downward step is doubled, which
      // pulls it far enough down to meet a slope that drops away under it.
      if (moveY > 0)
        isOnGround = false;
      else if (isOnGround) {
        moveY *= 2;
      }

      int curX = startX;
      int curY = startY;
      int maxY = MAX_Y;

      // Steps are kept to about 8 pixels: with moveX 20480 and moveY -1500, stepsX is 4 and stepsY
      // 2, giving four steps of 5120 and -375.
      int stepSize = 8192;

      // the movement is swept in small steps to snap onto slopes and stop at walls
      int stepsX = moveX / stepSize + 2;
      int stepsY = moveY / stepSize + 2;
      int steps = stepsX;
      if (stepsY > steps) {
        steps = stepsY;
      }
      int stepX = moveX / steps;
      int stepY = moveY / steps;

      // Before the sweep, a first horizontal step into a non-passable tile at the starting height
      // cancels all horizontal motion and sets hitBottom, which ends a bullet in the same tick.
      if (stepX != 0)
      {
        int cellX = (curX + stepX) / 16384;
        int cellY = curY / 16384;

        byte tile;
        // Cells at or above the map top are not looked up.
        if ((curY < maxY) && (
          (tile = map[cellX][cellY]) != -1) && (tiles_isNonPassable[tile]))
        {
          stepX = 0;
          hitBottom = true;
        }
      }

      // prevY stays at the start height for the whole sweep, so a blockable tile only catches
      // objects that began the move at or above its surface, which lets them jump up through it.
      int prevY = startY;

      boolean done = false;
      boolean continuous = true;

      // Flames stop at their first landing or wall instead of finishing the sweep.
      if ((mo_type == MO_TYPE_BULLET) && (type == BULLET_TYPE_FLAME))
      {
        continuous = false;
      }

      // Falling or level moves test the ground row, blockable tiles and non-passable tiles; rising
      // moves use the simpler loop below.
      if (moveY <= 0)
      {
        for (int s = 0; (s < steps) && (!done); s++) {
          curX += stepX;
          curY += stepY;

          int cellX = curX / 16384;
          int cellY = curY / 16384;

          int cellLeft = cellX * 16384;
          int cellBottom = cellY * 16384;

          // offsetX is the pixel column 0 to 15 inside the tile, indexing collision_map; offsetY
          // is the fixed-point height above the tile bottom.
          int offsetX = curX - cellLeft >> 10;
          int offsetY = curY - cellBottom;
          if (curY < maxY)
          {
            byte tile = map[cellX][cellY];

            // The ground row snaps a falling object onto its surface without the start-height test
            // that blockable tiles get.
            byte groundCell = groundCells[cellX];

            if (cellY == groundCell)
            {
              byte angle = tiles_angle[tile];
              int surface = collision_map[angle][offsetX];
              if ((offsetY <= surface) && (moveY <= 0))
              {
                curY = surface + cellBottom;
                isOnGround = true;

                if (!continuous) {
                  done = true;
                }
              }
            }
            else if (tile != -1)
            {
              // A blockable tile under the probe snaps the object onto its slope surface when it
              // came from above; a tile that is not blockable leaves the object airborne.
              if ((tiles_isBlockable[tile]) && (moveY <= 0))
              {
                byte angle = tiles_angle[tile];
                int surface = collision_map[angle][offsetX];
                if ((offsetY <= surface) && (moveY <= 0) && (prevY >= cellBottom + surface))
                {
                  curY = surface + cellBottom;
                  isOnGround = true;

                  if (!continuous) {
                    done = true;
                  }
                }
              } else {
                isOnGround = false;
              }
              // A non-passable tile undoes this step and drops horizontal motion; a continuous
              // sweep also gives up one of its remaining steps but still continues.
              if (tiles_isNonPassable[tile])
              {
                curX -= stepX;
                curY -= stepY;

                stepX = 0;
                hitBottom = true;

                if (!continuous) {
                  done = true;
                } else {
                  stepX = 0;
                  steps--;
                }
              }
              else if (cellY < groundCell)
              {
                // Below the ground row inside a passable tile, the object is lifted back onto the
                // ground surface of this column.
                byte groundTile = map[cellX][groundCell];

                curY = collision_map[tiles_angle[groundTile]][offsetX] + groundCell * 16384;
                isOnGround = true;

                if (!continuous) {
                  done = true;
                }
              }
            }
            else {
              isOnGround = false;
            }
          }
        }
      } else {
        // Rising moves stop only at non-passable tiles, so blockable tiles can be jumped through
        // from below.
        for (int s = 0; (s < steps) && (!done); s++) {
          curX += stepX;
          curY += stepY;

          int cellX = curX / 16384;
          int cellY = curY / 16384;
          if (curY < maxY)
          {
            byte tile = map[cellX][cellY];
            if ((tile != -1) && (tiles_isNonPassable[tile]))
            {
              curX -= stepX;
              curY -= stepY;

              stepX = 0;
              hitBottom = true;

              if (!continuous) {
                done = true;
              } else {
                stepX = 0;
                steps--;
              }
            }
          }
        }
      }

      // The distance actually covered replaces the requested speed, so landings, wall stops and
      // clamps show in speedX and speedY; grenades and falls build their arcs from it.
      int movedX = curX - startX;
      int movedY = curY - startY;

      speedX = movedX;
      speedY = movedY;
      posX = (col_oldPosX + movedX);
      posY = (col_oldPosY + movedY);

      if (isHittable)
        col_check_and_move(targets);
    }
    // The hand boss is tested against its targets here whatever isFixed is.
    if ((mo_type == MO_TYPE_BOSS) && (isHittable) && (((Agent)this).agent_type == ENEMY_BOSS_HAND))
    {
      col_check_and_move(targets);
    }
  }

  /**
   * Finds which targets this object touched during its last move and reacts to them. Each hittable
   * target that overlaps the swept box is measured with its col_testMove; one reached earlier than
   * all before it clears the list, so the list starts at the nearest contact and keeps targets
   * seen after it. Targets still overlapping in the second pass get col_feedback from this object.
   */
  public final void col_check_and_move(OObject targets)
  {
    OObject hits = new OObject();
    if (targets == null) return;
    OObject node = targets.next;
    // Box spanning old and new position; col_colX and col_colY start at the full travel, so any
    // contact counts as nearer.
    col_precalcBoundingBox(true);
    col_colX = abs(speedX);
    col_colY = abs(speedY);

    while (node != null)
    {
      MovingObject other = (MovingObject)node.data;

      node = node.next;
      if ((other.isHittable) && (other != this) && (other.col_hasCollidedWithObject(this)))
      {
        if (other.col_testMove(this))
          hits.removeAll();
        hits.addElementBefore(other, null);
        // col_testMove leaves this object's box at one tested spot, so the swept box is rebuilt
        // before the next target.
        col_precalcBoundingBox(true);
      }
    }
    node = hits.next;
    while (node != null) {
      MovingObject other = (MovingObject)node.data;

      if (other.col_hasCollidedWithObject(this))
        col_feedback(other);
      node = node.next;
    }
  }

  /**
   * Reacts to touching other, chosen by this object's mo_type: bullets deal damage and score,
   * skirmish objects handle flags and domination pads, props pass bullets on, bonuses apply
   * themselves, walkers are mounted and a ramming boss hurts. Called from col_check_and_move with
   * this as the mover, and by a prop on a bullet.
   */
  public void col_feedback(MovingObject other)
  {
    if (mo_type == MO_TYPE_BULLET) {
      // A bullet already queued by askToKill has energy 0 and hits nothing.
      if (bullet_energy == 0) return;
      if ((other.mo_type != MO_TYPE_PLAYER) && (other.mo_type != MO_TYPE_ENEMY) && (other.mo_type != MO_TYPE_STATIC) && (other.mo_type != MO_TYPE_BOSS)) return;
      if (other == parent) return;

      if (TEAM != other.TEAM)
      {
        // The first hit on an opposing object by a local player's bullet counts one hit for its
        // weapon and 5 points; hitEnemy keeps a flame from counting again.
        if ((!hitEnemy) && (parent_weapon != -1))
        {
          hitEnemy = true;
          bulletsHits[parent_weapon] += 1;

          playerScore += 5L;
        }

        if ((other.mo_type == MO_TYPE_ENEMY) || (other.mo_type == MO_TYPE_BOSS))
        {
          Agent agent = (Agent)other;

          // Rolling enemies take full damage with a hit flash only in special_mode 3 or 5, 5 being
          // the mode animate sets after 3 with the fire frame sets; otherwise half damage without
          // the flash, e.g. 20 becomes 10.
          if (agent.agent_type == ENEMY_ROLLING)
          {
            if ((agent.special_mode == 3) || (agent.special_mode == 5))
            {
              agent.addLife(-bullet_energy, true, this);
            }
            else {
              agent.addLife(-bullet_energy / 2, false, this);
            }
          }
          else
            agent.addLife(-bullet_energy, true, this);
        } else {
          if (other.mo_type == MO_TYPE_PLAYER)
          {
            Agent agent = (Agent)other;

            // Bots on the local player's team are hurt only in skirmish; invincible players are
            // not hurt, and a player in a walker passes the damage to the walker without a hit
            // flash.
            if ((agent.type != PLAYER_TYPE_BOT) || (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) || (other.TEAM != game.localPlayer.TEAM))
            {
              if (agent.specialMode != SPECIAL_MODE_INVINCIBILITY)
              {
                if (agent.useWalker) {
                  agent.walker_object.addLife(-bullet_energy, false, this);
                }
                else {
                  other.addLife(-bullet_energy, true, this);
                }
                // A player killed by another player's bullet gives that player a frag.
                if ((agent.life == 0) && (parent != null) && (parent.mo_type == MO_TYPE_PLAYER))
                {
                  game.addFragFor(parent);
                }
              }
            }
          }
          else other.addLife(-bullet_energy, true, this);

        }

        // hit_facing records the bullet's travel direction; killBOT uses it to pick the death
        // frames and the fling direction.
        other.hit_facing = (speedX < 0 ? FACING_LEFT : FACING_RIGHT);
        // Each hit by a shot with a shooter fills that team's bullet-time meter by 2, or 1 for
        // traversable flames; explosion flames add nothing.
        if ((parent != null) && (type != BULLET_TYPE_EXPLODEFLAME) && (type != BULLET_TYPE_EXPLODEFLAME_HURT)) {
          int bulletTimeGain = 2;
          if (isTraversable) bulletTimeGain--;
          if (parent.TEAM == TEAM_A) game.bullet_time_a += bulletTimeGain;
          else if (parent.TEAM == TEAM_B) { game.bullet_time_b += bulletTimeGain;
          }
        }
      }
      // Solid bullets are removed on any contact, ally or not, since this runs outside the team
      // test; flames carry on and throw a yellow-to-grey particle.
      if (!isTraversable) {
        askToKill();
      } else {
        switch (type) {
        case BULLET_TYPE_FLAME:
          createPart(game, posX, posY, 60, 60, 255, 255, 0, 129, 129, 129, 30);

          break;
        }
      }
    }
    else if (mo_type == MO_TYPE_SKIRMISH) {
      // A dropped flag (kind 3) touched by a player: the opposing team takes it up again, while
      // its own team sends it home by setting its base's life to -1.
      if ((frame == 3) && (other.mo_type == MO_TYPE_PLAYER)) {
        Agent agent = (Agent)other;
        if (this == game.skirmish_flag_moving_b) {
          game.skirmish_flag_moving_b = null;
          askToKill();
          if (agent.TEAM == TEAM_A) {
            agent.bot_gotFlag = true;
            createArtfact(game, (byte)2, posX, posY + height, 0, 1024, 0, 0, 255);
          } else {
            game.skirmish_flag_b.life = -1;
          }
        } else {
          game.skirmish_flag_moving_a = null;
          askToKill();
          if (agent.TEAM == TEAM_B) {
            agent.bot_gotFlag = true;
          } else {
            game.skirmish_flag_a.life = -1;
          }
        }
      }
      else if (frame == 2) {
        // Flag base: life -1 means its flag is home, -2 that it is carried. Touching the enemy
        // base while its flag is home takes the flag; touching the own base while carrying scores
        // a capture and sends the enemy flag home. Both need this base's flag at home because of
        // this life test.
        if ((life == -1) && (other.mo_type == MO_TYPE_PLAYER)) {
          Agent agent = (Agent)other;
          if (other.TEAM == TEAM_A) {
            if (this == game.skirmish_flag_b) {
              life = -2;
              agent.bot_gotFlag = true;
              for (int i = 0; i < 5; i++) {
                createArtfact(game, (byte)2, posX, posY + height, 0, 1024, 5, 5, 255);
              }
            } else if (agent.bot_gotFlag) {
              Agent.updateHud = true;
              agent.bot_gotFlag = false;
              game.skirmish_flag_cnt_a += 1;
              Agent.updateHud = true;

              game.skirm_fragTeam = agent.TEAM;
              game.skirn_fragTeamTime = InGame.playingTime;
              game.skirmish_flag_b.life = -1;
              // A capture by the local player is worth 700 points.
              if (agent == game.localPlayer)
                playerScore += 700L;
            }
          }
          else if (this == game.skirmish_flag_a) {
            life = -2;
            agent.bot_gotFlag = true;
            for (int i = 0; i < 5; i++) {
              createArtfact(game, (byte)2, posX, posY + height, 0, 1024, 5, 5, 255);
            }
          } else if (agent.bot_gotFlag) {
            agent.bot_gotFlag = false;
            Agent.updateHud = true;

            game.skirmish_flag_cnt_b += 1;

            game.skirm_fragTeam = agent.TEAM;
            game.skirn_fragTeamTime = InGame.playingTime;

            game.skirmish_flag_a.life = -1;
          }
        }
      }
      else if ((frame == 1) && (other.mo_type == MO_TYPE_PLAYER)) {
        // Domination pad: a team touching the pad it owns resets both countdowns in its favour;
        // anyone else takes 50 off their own team's countdown per contact step, so from 1000 it
        // takes 20 steps, and tick hands the pad over when a countdown reaches 0.
        lastAnimeTime = OObjectTime;
        byte team = game.skirmish_ctrls_assignedTeams[anim_offs_y_dir_skirmish_index];
        if ((team == other.TEAM) && (team != TEAM_NONE)) {
          if (team == TEAM_A) {
            game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] = 0;
            game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] = 1000;
          } else {
            game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] = 1000;
            game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] = 0;
          }
        } else if (other.TEAM == TEAM_A) {
          game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] -= 50;
          // The local player gains 200 points when its team's countdown has reached zero.
          if ((game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] <= 0) && (other == game.localPlayer))
            playerScore += 200L;
        } else {
          game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] -= 50;
        }
      }
    } else if (mo_type == MO_TYPE_STATIC) {
      // Props pass bullets they run into to the bullet's own handling, except the satellite (frame
      // 4).
      if ((other.mo_type == MO_TYPE_BULLET) && (frame != 4))
        other.col_feedback(this);
    }
    else if (mo_type == MO_TYPE_BONUS) {
      // Bonuses act only after landing; walker riders cannot collect, and a health pack is left
      // for a human at full life while bots always take it.
      if (isOnGround) {
        Agent agent = (Agent)other;
        if ((!agent.useWalker) && 
          ((static_frame != 5) || (agent.life != agent.maxLife) || (agent.type == PLAYER_TYPE_BOT)))
        {
          // The ammo byte is read as unsigned, e.g. a stored -56 gives 200.
          int ammo = anim_offs_y;
          if (ammo < 0) ammo += 256;
          agent.bot_assigned_bonus = null;
          if (agent == game.localPlayer)
            playerScore += 50L;
          // Frames 5 to 9 are health, invincibility, quad damage, a full bullet-time meter and an
          // extra life; frames 0 to 4 are weapons through bonusFrame_to_weapon.
          if (static_frame >= 5) {
            switch (static_frame) {
            case 5:
              agent.life = agent.maxLife;

              break;
            case 6:
              agent.sm_set(SPECIAL_MODE_INVINCIBILITY);

              break;
            case 7:
              agent.sm_set(SPECIAL_MODE_QUADDAMAGE);

              break;
            case 8:
              if (agent.TEAM == TEAM_A) game.bullet_time_a = 255;
              else if (agent.TEAM == TEAM_B) {
                game.bullet_time_b = 255;
              }
              break;
            case 9:
              agent.lives += 1;
              if (agent == game.localPlayer)
                GameStage.PLAYER_LIVES += 1;
              break;
            }
          }
          else {
            agent.newWeapon(bonusFrame_to_weapon[static_frame], ammo);
          }
          askToKill();
          life = -2;
        } } } else if (mo_type == MO_TYPE_WALKER)
    {
      // In skirmish other players mount a walker on contact; the local player mounts only while
      // holding the walker key, and never while the walker is being destroyed.
      if (((other != game.localPlayer) && (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH)) || ((other == game.localPlayer) && ((DeviceUtils.inputBuffer & DeviceUtils.FF_KEY_WALKER) != 0)))
      {
        if ((other.mo_type == MO_TYPE_PLAYER) && (!egg_cannotCreateEnemy)) {
          // Clears the input so the key press is spent on mounting.
          DeviceUtils.inputBuffer = DeviceUtils.FF_KEY_NOKEY;
          Agent agent = (Agent)other;
          if (agent.useWalker) return;
          agent.walker_init();
          agent.walker_object = this;
          if (walker_arrow != null) {
            walker_arrow.askToKill();
            walker_arrow = null;
          }
          // frame 2 marks the walker as ridden; tick set 1 when it landed.
          frame = 2;
        }
      }
    }
    else if ((mo_type == MO_TYPE_BOSS) && 
      (((Agent)this).boss_pattern == 3) && (((Agent)this).boss_fires_remaining > 0) && (posY > 10000))
    {
      // A boss in pattern 3 with shots left and above 10000 rams what it touches once, since its
      // shot count is cleared: 50 damage unless invincible, and a survivor is thrown at twice the
      // boss's speed with the vertical direction flipped.
      Agent boss = (Agent)this;
      boss.boss_fires_remaining = 0;
      Agent victim = (Agent)other;
      if (victim.specialMode != SPECIAL_MODE_INVINCIBILITY)
        victim.addLife(-50, true, this);
      if (victim.life > 0) {
        victim.speedX = (2 * speedX);
        victim.speedY = (-2 * speedY);
        victim.agent_behaviour = 3;
        victim.isOnGround = false;

        createArtfact(game, (byte)0, posX, posY, 0, 0, 3, 3, 255, false);
        createArtfact(game, (byte)0, posX, posY, 0, 0, 3, 3, 255, false);
        createArtfact(game, (byte)0, posX, posY, 0, 0, 3, 3, 255, false);
      }
    }
  }

  /**
   * Replays the mover other along its last move in tile-sized steps against this object's box and
   * records how far it got before touching. steps is the larger count of tile columns or rows
   * spanned; a rightward move uses the leading edge. Example: from 8192 to 49152 on one row spans
   * 4 columns, so four steps of 10240; contact on the second step leaves 10240 free. It returns
   * true and stores the distances only when nearer on some axis than the best so far.
   */
  public boolean col_testMove(MovingObject other)
  {
    int savedX = other.posX;
    int savedY = other.posY;

    int fromX = other.col_oldPosX;
    int fromY = other.col_oldPosY;

    int toX = other.posX;
    int toY = other.posY;

    int deltaX = toX - fromX;

    if (deltaX > 0) {
      fromX += other.width;
      toX += other.width;
    }

    int fromCellX = fromX / 16384;
    int toCellX = toX / 16384;

    int fromCellY = fromY / 16384;
    int toCellY = toY / 16384;

    int cellsX = abs(fromCellX - toCellX) + 1;

    int cellsY = abs(fromCellY - toCellY) + 1;

    int steps = cellsY;
    if (cellsX > cellsY) steps = cellsX;

    int stepX = (toX - fromX) / steps;
    int stepY = (toY - fromY) / steps;

    int curX = fromX;
    int curY = fromY;

    boolean collided = false;
    // s runs to steps inclusive, so without contact the walk ends one step past the target, and
    // taking one step off afterwards gives the full travel.
    for (int s = 0; (s <= steps) && (!collided); s++) {
      curX += stepX;
      curY += stepY;

      other.posX = curX;
      other.posY = curY;

      other.col_precalcBoundingBox(false);

      if (col_hasCollidedWithObject(other)) {
        collided = true;
      }
    }

    // The mover's position is restored; its box stays at the last tested spot until
    // col_check_and_move rebuilds it.
    other.posX = savedX;
    other.posY = savedY;

    curX -= fromX;
    curY -= fromY;

    curX -= stepX;
    curY -= stepY;

    int distX = abs(curX);
    int distY = abs(curY);

    if ((distX >= other.col_colX) && (distY >= other.col_colY)) {
      return false;
    }
    other.col_colX = distX;
    other.col_colY = distY;
    return true;
  }

  /**
   * With sweep the box spans old and new position on each axis, so a fast mover cannot skip a thin
   * target; without it only the current spot. Example: old x 0, new 20480, width 8192 give col_sX
   * 0 and col_eX 28672.
   */
  public void col_precalcBoundingBox(boolean sweep) {
    if (sweep) {
      if (col_oldPosX > posX) {
        col_sX = posX;
        col_eX = (col_oldPosX + width);
      } else {
        col_sX = col_oldPosX;
        col_eX = (posX + width);
      }

      if (col_oldPosY > posY) {
        col_sY = posY;
        col_eY = (col_oldPosY + height);
      } else {
        col_sY = col_oldPosY;
        col_eY = (posY + height);
      }
    } else {
      col_sX = posX;
      col_eX = (posX + width);

      col_sY = posY;
      col_eY = (posY + height);
    }
  }

  /**
   * True when other's stored box overlaps this object's current rectangle; edges that only touch
   * do not count, and other's box must be computed first.
   */
  public boolean col_hasCollidedWithObject(MovingObject other)
  {
    if ((other.col_sX < posX + width) && (other.col_eX > posX) && (other.col_sY < posY + height) && (other.col_eY > posY))
    {
      return true;
    }
    return false;
  }

  public static final int abs(int value) {
    return value < 0 ? -value : value;
  }

  /**
   * Per-step update by mo_type: bullets move by kind and expire, and props, flags, pads, walkers,
   * particles, artefacts, labels and weather each follow their own rules, most ending in
   * tick(moveX, moveY). Any exception thrown in the step removes the object instead of reaching
   * the caller.
   */
  public void tick() {
    try {
      // Each team runs on its own clock so bullet time can slow one side; later timers compare
      // against this copy.
      if (TEAM == TEAM_A) OObjectTime = game.curTime_a; else {
        OObjectTime = game.curTime_b;
      }
      if (mo_type == MO_TYPE_BULLET)
      {
        if (TEAM == TEAM_A) OObjectTime = game.curTime_a; else {
          OObjectTime = game.curTime_b;
        }
        switch (type)
        {
        case BULLET_TYPE_MACHINE_GUN:
        case BULLET_TYPE_PLAYER_SINGLE:
        case BULLET_TYPE_LASER:
        case BULLET_TYPE_EXPLODEFLAME:
        case BULLET_TYPE_ENEMY:
        case BULLET_TYPE_ENEMY_SATELLITE:
          tick(bullet_speedX, bullet_speedY);
          break;
        case BULLET_TYPE_FLAME:
          // On each step that shows frame 0, a flame loses 1700 of horizontal speed and gains 1700
          // upward, so a 7168 shot slows to 5468, then 3768, while rising.
          if (cur_frm[curFrame] == 0)
          {
            anime_delay = 70L;
            if (bullet_speedX > 0)
              bullet_speedX -= 1700;
            else if (bullet_speedX < 0) {
              bullet_speedX += 1700;
            }
            bullet_speedY += 1700;
          }

          tick(bullet_speedX, bullet_speedY);

          // Up to a pixel of vertical jitter either way, and now and then a smoke puff.
          posY += rand(1024);
          if (rand(10) == 1)
          {
            createArtfact(game, (byte)2, posX, posY + 5048, speedX >> 1, speedY >> 1, 10, 10, 255);
          }

          break;
        case BULLET_TYPE_GRENADE:
        case BULLET_TYPE_ENEMY_GRENADE:
          // Grenades keep their own vertical speed, which gravity lowers each step when nothing
          // blocks them: 7168, 5668, 4168 and so on until the fall cap of -15360.
          tick(bullet_speedX, speedY);

          break;
        case BULLET_TYPE_EXPLODEFLAME_HURT:
          // Hurting flames wobble by up to a pixel sideways and rise up to two pixels per step.
          tick(bullet_speedX + (rand(2) << 10), bullet_speedY + (rand(2) + 1 << 10));

          break;
        case BULLET_TYPE_ROCKET:
          tick(bullet_speedX, bullet_speedY);

          // The rocket trail puff is forced past the artefact cap and placed behind the rocket for
          // its direction.
          if (game.curTime - bullet_time > ROCKET_TIME)
          {
            bullet_time = game.curTime;
            if (speedX > 0)
              createArtfact(game, (byte)0, posX - width - 4096, posY + 5120, 0, 0, 2, 2, 200, true);
            else {
              createArtfact(game, (byte)0, posX + width, posY + 5120, 0, 0, 2, 2, 200, true);
            }
          }

          break;
        case BULLET_TYPE_CANNONBALL:
          tick(bullet_speedX, speedY);

          // Cannonballs leave a smoke puff behind them on every step, subject to the artefact cap.
          if (speedX > 0)
            createArtfact(game, (byte)0, posX - 6000, posY + 6000, 0, 0, 2, 2, 140);
          else {
            createArtfact(game, (byte)0, posX + width - 11000, posY + 6000, 0, 0, 2, 2, 140);
          }
          break;
        }

        // Range limit: a machinegun shot starts at 255 and loses 20 per step while moving 10240,
        // so it dies on step 13 after about 130 pixels; types with life_adder 0 end only in other
        // ways.
        life += life_adder;

        // Leaving the map or hitting a side limit sets life 0, which still makes impact effects in
        // delete; only negative life suppresses them.
        if ((posX <= 0) || (posY <= 0) || (posX + width >= MAX_X) || (hitHorizontaly)) {
          life = 0;
        }
        if ((life <= 0) || (hitBottom)) {
          askToKill();
          return;
        }

        // Landing ends a bullet unless killOnGround is off, as for flames and explosion flames.
        if (isOnGround) {
          if (killOnGround)
            askToKill();
          return;
        }
      }
      else
      {
        if (mo_type == MO_TYPE_BONUS) {
          // In skirmish a zero move as team A first tests against team B's players, then the real
          // move as team B against team A's, so players of both teams can pick the object up.
          if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) {
            isGravityApplicable = false;
            int savedSpeedX = speedX; int savedSpeedY = speedY;
            TEAM = TEAM_A;
            tick(0, 0);
            isGravityApplicable = true;
            TEAM = TEAM_B;
            tick(savedSpeedX, savedSpeedY);
          }
          else {
            tick(speedX, speedY);
          }
          if (isOnGround) this.speedX = 0;
        } else if (mo_type == MO_TYPE_SKIRMISH) {
          mustRecalculateLevelNode = true;
          if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) {
            // Nothing moves until the skirmish has been set up.
            if (!game.skirmish_ready) return;
            isGravityApplicable = false;
            int savedSpeedX = speedX; int savedSpeedY = speedY;
            TEAM = TEAM_A;
            tick(0, 0);
            isGravityApplicable = true;
            TEAM = TEAM_B;
            tick(savedSpeedX, savedSpeedY);

            levelNode = game.level_getNode(posX + width2, posY);
            if (frame == 2);
            // For a pad, a countdown that reached 0 gives the pad to that team, restarts both at
            // 1000 and sets the static_frame of the pad's object in skirmish_ctrls_mo (3 for A, 2
            // for B); the owning team is passed to addDomPoints with 200 every step.
            if (frame == 1) {
              if (game.skirmish_ctrls_timers == null) return;
              if (game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] <= 0) {
                game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] = 1000;
                game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] = 1000;
                game.skirmish_ctrls_assignedTeams[anim_offs_y_dir_skirmish_index] = TEAM_A;
                game.skirmish_ctrls_mo[anim_offs_y_dir_skirmish_index].static_frame = 3;
              }
              if (game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] <= 0) {
                game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][0] = 1000;
                game.skirmish_ctrls_timers[anim_offs_y_dir_skirmish_index][1] = 1000;
                game.skirmish_ctrls_assignedTeams[anim_offs_y_dir_skirmish_index] = TEAM_B;
                game.skirmish_ctrls_mo[anim_offs_y_dir_skirmish_index].static_frame = 2;
              }
              game.addDomPoints(game.skirmish_ctrls_assignedTeams[anim_offs_y_dir_skirmish_index], 200);
            }
          } else {
            tick(speedX, speedY);
          }if (isOnGround) this.speedX = 0;
        }
        else if (mo_type == MO_TYPE_STATIC)
        {
          if (frame == 4) {
            // satellite: follows the local player and hovers above it
            int accelX = 0;
            int accelY = 0;
            int distY = 0;
            int distX = 2147483647;
            MovingObject player = game.localPlayer;
            // While the phase counter is below 2 it chases the local player, aiming for a 32768
            // gap between its lower edge and the player's upper edge and for the player's x.
            if ((player != null) && (GRAVITY_USED < 2)) {
              int playerBottom = player.posY + player.height;

              distY = posY - playerBottom;
              distX = posX + width2 - (player.posX + player.width2);

              // It stops accelerating only when within 10000 of the player and exactly at that
              // gap.
              if ((getDistanceTo(this, player) > 10000) || (distY != 32768))
              {
                if (distY < 32768)
                  accelY = 100;
                else if (distY > 32768) {
                  accelY = -100;
                }
                if (posX < player.posX) accelX = 150; else {
                  accelX = -150;
                }
              }
            }
            // From phase 2 on it accelerates up and to the right.
            if (GRAVITY_USED >= 2) {
              accelX = 150;
              accelY = 100;
            }

            int oldSpeedX = speedX;
            int oldSpeedY = speedY;

            // Speeds are capped at 2048 sideways and 1024 vertically, e.g. 2000 plus 150 becomes
            // 2048.
            int newSpeedX = oldSpeedX + accelX;
            if (newSpeedX < -2048) newSpeedX = -2048;
            if (newSpeedX > 2048) newSpeedX = 2048;

            int newSpeedY = oldSpeedY + accelY;
            if (newSpeedY < -1024) newSpeedY = -1024;
            if (newSpeedY > 1024) newSpeedY = 1024;

            isOnGround = true;
            tick(newSpeedX, newSpeedY);

            // move may have divided the speed for bullet time, so the capped speed is stored again
            // for the next acceleration.
            speedX = newSpeedX;
            speedY = newSpeedY;

            if ((posX >= game.camera_right) && (GRAVITY_USED > 6))
            {
              askToKill();
            }

            // Each step inside the hover window (gap between 32768 and 33768, less than 26000 to
            // the side) advances the phase; on reaching 2 it tells its spawner to continue, with
            // the satellite's centre as spawn point.
            if ((distY < 33768) && (distY > 32768) && (abs(distX) < 26000))
            {
              GRAVITY_USED += 1;
              if ((GRAVITY_USED == 2) && (staticCreator != null)) {
                staticCreator.static_life = 0;

                staticCreator.spawnX = (posX + width2);
                staticCreator.spawnY = (posY + height / 2);
                staticCreator.associatedObject = null;
                staticCreator.fireNextAction();
                staticCreator = null;
              }
            }
            // Exhaust smoke trails behind it while it moves right.
            if ((speedX > 0) && (rand(3) == 0))
              createArtfact(game, (byte)2, posX - 6000, posY + (height >> 1) + 9000, -1300, 1000, 0, 0, 255);
            // createSmoke toggles every 50 ms and picks the rotor frame in draw.
            if (OObjectTime - lastAnimeTime > 50L) {
              lastAnimeTime = OObjectTime;
              createSmoke = (!createSmoke);
            }

          }
          else
          {
            tick(speedX, speedY);
            // The arrow bobs anim_offs_y between 0 and 5 one pixel per step, with
            // anim_offs_y_dir_skirmish_index as the direction.
            if (frame == 3) {
              anim_offs_y = ((byte)(anim_offs_y + anim_offs_y_dir_skirmish_index));
              if (anim_offs_y == 0) anim_offs_y_dir_skirmish_index = 1;
              else if (anim_offs_y == 5) anim_offs_y_dir_skirmish_index = -1;
            }
            else if ((frame == 1) && (!egg_cannotCreateEnemy)) {
              // An egg arms once its x is inside the camera range. From 5 s after that it blinks
              // through setHit every two animation delays (300 ms with 150); at 7 s it clears
              // egg_isActivated and removes itself, which makes delete hatch an enemy.
              if (egg_isActivated) {
                if (OObjectTime - egg_activation_time > 5000L) {
                  if (OObjectTime - egg_lastBlinkTime > anime_delay * 2L)
                  {
                    egg_lastBlinkTime = OObjectTime;
                    setHit();
                  }

                  if (OObjectTime - egg_activation_time > 7000L) {
                    egg_isActivated = false;
                    askToKill();
                    return;
                  }
                }
              } else if ((posX > game.camera_left) && (posX < game.camera_right)) {
                egg_activation_time = OObjectTime;
                egg_isActivated = true;
              }
            }
          }
        }
        else if (mo_type == MO_TYPE_DEBRIS) {
          // Debris is removed once it lands or stops moving.
          tick(speedX, speedY);
          if (!isOnGround)
          {
            if ((speedX != 0) || (speedY != 0))
              return;
          }
          askToKill();
        }
        else if (mo_type == MO_TYPE_PARTICLE)
        {
          // Colours step toward the end colour while life drops by fadeSpeed; the particle drifts
          // at half its stored speed.
          color_part_sR += color_fadeR;
          color_part_sG += color_fadeG;
          color_part_sB += color_fadeB;

          life += life_adder;
          if (life <= 0) {
            life = 0;
            askToKill();
          }

          tick(speedX / 2, speedY / 2);
        }
        else if (mo_type == MO_TYPE_ARTEFACT) {
          // Artefacts drift without tiles or collisions; smoke keeps a quarter of its horizontal
          // speed each step, e.g. 4096, 1024, 256, and animate removes artefacts at the end of
          // their sequence.
          posX += speedX;
          posY += speedY;

          if (artefact_type == 2) {
            speedX /= 4;
          }
          animate();
        } else if (mo_type == MO_TYPE_NUMBER) {
          // Score labels move only vertically and vanish when life runs out.
          tick(0, speedY);

          life += life_adder;
          if (life <= 0) {
            askToKill();
          }
        }
        else if (mo_type == MO_TYPE_WALKER) {
          // A dropped walker falls until it lands, then is pinned (gravity off, speed 0) and,
          // unless being destroyed, puts the arrow marker above itself and becomes free to mount
          // with frame 1.
          if (isGravityApplicable) {
            tick(speedX, speedY);
            if (isOnGround) {
              isGravityApplicable = false;
              speedY = 0;
              speedX = 0;

              if (!egg_cannotCreateEnemy)
              {
                if (walker_arrow != null) walker_arrow.askToKill();

                OObject arrowAnchor = new OObject();
                arrowAnchor.posX = posX + 6000;

                arrowAnchor.posY = posY + height + 4000;

                walker_arrow = new MovingObject(arrowAnchor, (byte)3, (short)-1);
                walker_arrow.staticCreator = null;

                frame = 1;
              }

            }

          }
          else
          {
            tick(0, 0);
          }

          // While being destroyed it blinks between frames 3 and 0 every 30 ms with smoke and is
          // removed 2000 ms after lastAnimeTime.
          if (egg_cannotCreateEnemy) {
            if (OObjectTime - egg_lastBlinkTime > 30L) {
              egg_isActivated = (!egg_isActivated);
              egg_lastBlinkTime = OObjectTime;
              createArtfact(game, (byte)2, posX + 4096, posY + 10000, speedX >> 1, 2048, 15, 15, 255);
            }
            if (egg_isActivated)
              static_frame = 3;
            else {
              static_frame = 0;
            }
            if (OObjectTime - lastAnimeTime > 2000L) {
              egg_cannotCreateEnemy = false;
              askToKill();
            }
          }

        }
        else if (mo_type == MO_TYPE_SPECIAL_FX) {
          // Rain and snow move by hand without tiles or collisions; they end on leaving the map
          // sideways, reaching the bottom row, falling behind the camera's left edge or stopping.
          if ((artefact_type == 0) || (artefact_type == 1)) {
            posX += speedX;
            posY += speedY;

            int cellX = posX / 16384;
            int cellY = posY / 16384;
            if ((cellX < 0) || (posX <= 0) || (cellX >= game.numCellsX - 1) || (cellY <= 0) || (speedY == 0) || (posX < game.camera_left))
            {
              askToKill();
              return;
            }
            // Still above the map top: keep falling.
            if (cellY >= game.numCellsY) return;
            byte tile = map[cellX][cellY];

            if ((tile <= 0) || (!tiles_isBlockable[tile])) return;
            byte angle = tiles_angle[tile];

            int offsetX = posX - cellX * 16384 >> 10;

            if (posY - cellY * 16384 >= collision_map[angle][offsetX]) return;

            // Below a blockable surface, rain ends anywhere while snow ends only in the ground
            // row; both are snapped onto the surface first.
            if ((groundCells[cellX] == cellY) || (artefact_type == 0)) {
              posY = (collision_map[angle][offsetX] + cellY * 16384);
              askToKill();
            }
          } else {
            tick(speedX, speedY);

            if ((!isOnGround) && (speedY != 0)) return;
            askToKill();
          }
        } else tick(0, 0);
      }
    }
    catch (Exception e)
    {
      askToKill();
    }
  }

  public void tick(int moveX, int moveY)
  {
    // Objects outside the map are removed, except bosses.
    if (((posX < 0) || (posY < 0) || (posX + width > MAX_X)) && (mo_type != MO_TYPE_BOSS)) {
      askToKill();
      return;
    }

    // Gravity lowers the vertical step by GRAVITY_USED, capped at -15360; from rest the fall grows
    // 1500 per step and reaches the cap on step 11.
    if (isGravityApplicable) {
      moveY -= GRAVITY_USED;
      if (moveY < -15360) moveY = -15360;
    }
    // Team B objects collide with team A and the other way round; team-B props test against team
    // A's bullets instead.
    OObject targets;
    if (TEAM == TEAM_B) targets = game.team_a; else
      targets = game.team_b;
    if ((TEAM == TEAM_B) && (mo_type == MO_TYPE_STATIC)) targets = game.bullets_a;
    if ((TEAM == TEAM_B) && (mo_type == MO_TYPE_BOSS) && (((Agent)this).agent_type == ENEMY_BOSS_HAND)) {
      targets = game.team_a;
    }
    // A rising step counts as airborne, so landing means grounded now but not before.
    boolean wasOnGround = isOnGround;
    if (moveY > 0) wasOnGround = false;
    move(moveX, moveY, targets);

    mustRecalculateLevelNode = ((!wasOnGround) && (isOnGround));

    // Facing and isMoving follow the actual displacement, not the requested step.
    if (posX - col_oldPosX > 0) {
      facing = FACING_RIGHT;
      isMoving = true;
    } else if (col_oldPosX - posX > 0) {
      facing = FACING_LEFT;
      isMoving = true;
    } else {
      isMoving = false;
    }

    if (isAnimated) animate();

    if (getNodes) {
      if (levelNode == null) mustRecalculateLevelNode = true;

      if (mustRecalculateLevelNode) {
        mustRecalculateLevelNode = false;
        levelNode = game.level_getNode(posX + width2, posY);
      }
    }
  }

  /**
   * Draws at screen offset offsetX, offsetY, flipping y because positions count up from the map
   * bottom: the top edge on screen is height - y - h. Objects outside the view horizontally are
   * skipped, except players and bosses.
   */
  public void draw(Graphics graphics, int offsetX, int offsetY)
  {
    int h = height >> 10;
    int w = width >> 10;

    int x = posX >> 10;
    int y = posY >> 10;

    int screenX = offsetX + x;

    if (((screenX <= game.viewWidth) && (screenX + w >= 0)) || (mo_type == MO_TYPE_PLAYER) || (mo_type == MO_TYPE_BOSS)) {
      if (mo_type == MO_TYPE_PARTICLE) {
        // Channels are 8.8 fixed point; masking 0xFF00 keeps the whole part and the shifts place
        // it as RGB, e.g. red 65280 becomes 0xFF0000.
        graphics.setColor(0xFF000000 | (color_part_sR & 0xFF00) << 8 | color_part_sG & 0xFF00 | (color_part_sB & 0xFF00) >> 8);

        graphics.fillRect(offsetX + x, offsetY + DeviceUtils.height - y - h, w, h);
      }
      else if (mo_type == MO_TYPE_NUMBER) {
        // Score labels print the value held in anime_delay, 7 pixels left of their x.
        DeviceImage.drawBitmapString(graphics, "" + anime_delay, offsetX + x - 7, offsetY + DeviceUtils.height - y, 3);
      }
      else
      {
        int drawX = offsetX + x;
        int drawY = offsetY + DeviceUtils.height - y - h;

        if (mo_type == MO_TYPE_STATIC) {
          // The arrow is one image drawn twice, 10 pixels apart, moved by the bob offset.
          if (frame == 3) {
            frm_body[0].drawImage(graphics, drawX, drawY + addOffsetY + anim_offs_y - 5);
            frm_body[0].drawImage(graphics, drawX, drawY + addOffsetY + anim_offs_y - 15);

            return;
          }
          // The satellite's rotor image alternates with createSmoke.
          if (frame == 4)
            DeviceImage.sprites[DeviceImage.SPR_HELIB][(createSmoke ? 0 : 1)].drawImage(graphics, drawX + 4, drawY - 6);
        }
        byte frameIndex;
        // Moving objects with a sequence show its current frame; fixed ones or those without a
        // sequence show static_frame.
        if ((!isFixed) && (cur_frm != null)) {
          frameIndex = cur_frm[curFrame];
        } else {
          frameIndex = static_frame;
        }

        // preDraw and additionalDraw are empty here and get the screen x and the lower edge.
        preDraw(graphics, drawX, offsetY + DeviceUtils.height - y);
        // Seven icons orbit the player 51 degrees apart from specialMode_angle; cos and sin are
        // scaled by 1024, hence the shift. Example: radius 20 at angle 0 puts the first icon 20
        // pixels right of centre.
        if ((mo_type == MO_TYPE_PLAYER) && (((Agent)this).specialMode != SPECIAL_MODE_NONE))
        {
          // orbiting icons around a player with a special mode active
          Agent agent = (Agent)this;
          int baseY = offsetY + DeviceUtils.height - y;
          int centerX = offsetX + (posX + width2 >> 10);
          int centerY = baseY - (height >> 11) - 6;
          int angle = agent.specialMode_angle;
          int angleStep = 51;

          DeviceImage[] images;
          if (agent.specialMode == SPECIAL_MODE_INVINCIBILITY)
            images = DeviceImage.sprites[DeviceImage.SPR_SHIELD];
          else {
            images = DeviceImage.sprites[DeviceImage.SPR_QUAD];
          }
          int originX = centerX - (images[0].width >> 1);
          int originY = centerY - (images[0].height >> 1);
          int count = images.length;
          // startFrame is wrapped to the sheet length so that advancing it cycles the icons.
          agent.specialMode_startFrame %= count;

          int imageIndex = agent.specialMode_startFrame;
          for (int n = 0; n < 7; n++) {
            int orbitX = cos(angle) * agent.specialMode_radius >> 10;
            int orbitY = sin(angle) * agent.specialMode_radius >> 10;

            images[imageIndex].drawImage(graphics, originX + orbitX, originY + orbitY);

            imageIndex = (imageIndex + 1) % count;
            angle = (angle + angleStep) % 360;
          }
        }
        frm_body[frameIndex].drawImage(graphics, drawX, drawY + addOffsetY);

        if (frm_head != null) {
          // The head frame and its offset follow the body frame through map_head and head_offsets.
          frm_head[map_head[frameIndex]].drawImage(graphics, drawX + head_offsets[frameIndex][0], drawY + head_offsets[frameIndex][1]);
        }

        // A flag base with its flag home also shows the flag, frame 1 for flag_a.
        if ((mo_type == MO_TYPE_SKIRMISH) && (frame == 2) && (life == -1)) {
          DeviceImage[] flags = DeviceImage.sprites[DeviceImage.SPR_FLAGS];
          flags[(this == game.skirmish_flag_a ? 1 : 0)].drawImage(graphics, drawX + 12, offsetY - 6 + DeviceUtils.height - y - flags[0].height);
        }

        additionalDraw(graphics, drawX, offsetY + DeviceUtils.height - y);
      }
    }
  }

  public void preDraw(Graphics graphics, int x, int y)
  {
  }
  public void additionalDraw(Graphics graphics, int x, int y) {
  }

  /**
   * Picks the frame sequence from state and advances it: grounded objects use landing, walk or
   * idle entries by facing and motion, airborne ones the up or down air entries, and a recent hit
   * overrides both. A new sequence restarts at frame 0; otherwise the frame advances once
   * anime_delay has passed.
   */
  public void animate() {
    byte[] previousFrames = cur_frm;
    if (isOnGround) {
      airing_cycleFrames = true;

      // The first grounded step after being airborne puffs landing smoke behind the object when
      // createSmoke is set.
      if ((isAiring) && (createSmoke))
      {
        int smokeX = posX - speedX + (facing == FACING_LEFT ? width2 : width2 - smoke_offset);

        createArtfact(game, (byte)2, smokeX, posY, -speedX / 2, 2048, 1, 1, 255);
      }
      // The landing pose is used only if the set has one and the object has stopped horizontally.
      if ((isAiring) && (myFrames[4] != null) && (speedX == 0)) {
        isAiring = false;
        if (facing == FACING_LEFT) this.cur_frm = myFrames[4]; else
          this.cur_frm = myFrames[5];
      } else {
        isAiring = false;

        if (facing == FACING_LEFT) {
          if (isMoving) this.cur_frm = myFrames[0]; else
            this.cur_frm = myFrames[2];
        }
        else if (isMoving) this.cur_frm = myFrames[1]; else
          this.cur_frm = myFrames[3];
      }
    }
    else
    {
      airing_cycleFrames = false;
      isAiring = true;
      if (speedY > 0) {
        if (facing == FACING_LEFT) this.cur_frm = myFrames[6]; else
          this.cur_frm = myFrames[8];
      }
      else if (facing == FACING_LEFT) this.cur_frm = myFrames[7]; else {
        this.cur_frm = myFrames[9];
      }
    }

    // Hit frames show for hitDelay after setHit, then isHit clears.
    if ((isHit) && (OObjectTime - last_hitTime < hitDelay) && (myFrames[10] != null))
    {
      if (facing == FACING_LEFT) this.cur_frm = myFrames[10]; else
        this.cur_frm = myFrames[11]; 
    } else if ((isHit) && (OObjectTime - last_hitTime > hitDelay)) { isHit = false;
    }
    if (this.cur_frm != previousFrames) {
      curFrame = 0;
      lastAnimeTime = OObjectTime;
    } else if (OObjectTime - lastAnimeTime > anime_delay) {
      lastAnimeTime = OObjectTime;
      curFrame = ((byte)(curFrame + 1));
      // At the end of a sequence grounded objects loop, airborne ones hold the last frame, and
      // bullets always loop.
      if (curFrame == this.cur_frm.length) {
        if (mo_type == MO_TYPE_BULLET)
        {
          airing_cycleFrames = true;
        }

        if (airing_cycleFrames) { curFrame = 0; if (isAiring) isAiring = false; }
        else
        {
          curFrame = ((byte)(curFrame - 1));
        }

        // Artefacts end with their sequence, as do flame bullets below; rolling enemies chain
        // special_mode 3 into 5 with the fire sets and 4 into 2 with the roll sets.
        if (mo_type == MO_TYPE_ARTEFACT) askToKill();

        if (mo_type == MO_TYPE_ENEMY) {
          Agent agent = (Agent)this;
          if (agent.agent_type == ENEMY_ROLLING) {
            boolean facingLeft = facing == FACING_LEFT;
            switch (agent.special_mode) {
            case 3:
              agent.special_mode = 5;
              initFrames(facingLeft ? (byte)17 : (byte)18);
              break;
            case 4:
              agent.special_mode = 2;
              initFrames(facingLeft ? (byte)19 : (byte)20);
              break;
            }

          }

        }

        if ((mo_type == MO_TYPE_BULLET) && 
          ((type == BULLET_TYPE_FLAME) || 
          (type == BULLET_TYPE_EXPLODEFLAME) || 
          (type == BULLET_TYPE_EXPLODEFLAME_HURT))) askToKill();

      }
      else if ((curFrame == this.cur_frm.length - 1) && 
        (mo_type == MO_TYPE_STATIC) && (frame == 2)) {
        // The freezer puffs slow smoke, 250 ms per frame, on the last frame of each cycle.
        MovingObject smoke = createArtfact(game, (byte)2, posX + width2 - 2048, posY + height + 2048, 0, 2048, 5, 5, 255);
        if (smoke != null)
          smoke.anime_delay = 250L;
      }
    }
  }

  /**
   * Starts hit frames and the hitDelay window from the team clock.
   */
  public void setHit() {
    isHit = true;
    last_hitTime = OObjectTime;
  }

  /**
   * Spawns a 2x2 colour particle at fixed-point x, y that fades from the start colour to the end
   * colour as its life drops. Example: start 255, end 0, fadeSpeed 40 gives 255 / 40 = 6 and a
   * change of -10880 per step, so the channel reaches 0 after 6 steps and life 255 runs out on
   * step 7. Speeds are rand(range) pixels, vertical forced upward.
   */
  public static final void createPart(InGame game, int x, int y, int rangeX, int rangeY, int startR, int startG, int startB, int endR, int endG, int endB, int fadeSpeed)
  {
    int pixelX = x >> 10;
    int pixelY = y >> 10;
    int w = 2;
    int h = 2;

    if (particles_counter == DeviceUtils.MAX_PARTICLES)
      return;
    // Positions are in pixels here and mapWidth, mapHeight are the pixel size, as initForGame
    // shifts them to fixed point.
    if ((pixelX <= 0) || (pixelY <= 0) || (pixelX + w >= game.mapWidth) || (pixelY + h >= game.mapHeight))
    {
      return;
    }
    particles_counter += 1;
    MovingObject particle = new MovingObject();
    particle.init(MO_TYPE_PARTICLE, pixelX, pixelY, w, h, false);

    particle.color_part_sR = (startR << 8);
    particle.color_part_sG = (startG << 8);
    particle.color_part_sB = (startB << 8);
    particle.color_fadeR = (endR - startR << 8) / (255 / fadeSpeed);
    particle.color_fadeG = (endG - startG << 8) / (255 / fadeSpeed);
    particle.color_fadeB = (endB - startB << 8) / (255 / fadeSpeed);
    particle.life_adder = (-fadeSpeed);
    particle.speedX = (rand(rangeX) << 10);
    particle.speedY = (rand(rangeY) << 10);
    particle.speedY = abs(particle.speedY);

    particle.container = game.particles;
    particle.container.addElementBefore(particle, null);
    particle.mo_type = MO_TYPE_PARTICLE;
    particle.isHittable = false;
    // Fixed particles skip tile sweeps and never take part in collisions.
    particle.isFixed = true;
  }

  /**
   * Queues the object for delete instead of removing it now; zeroing bullet_energy stops a queued
   * bullet from dealing more damage.
   */
  public void askToKill() {
    game.deleteList.addElementBefore(this, null);

    bullet_energy = 0;
  }

  /**
   * Removes the object from its container and runs its death consequences by mo_type: spawners are
   * told to continue, counters are given back, bullets make impact effects, props explode, weather
   * respawns, and walkers and bosses blow up.
   */
  public void delete()
  {
    if (container != null)
      container.removeElement(container.contains(this));
    container = null;

    switch (mo_type)
    {
    case MO_TYPE_PLAYER:
    case MO_TYPE_ENEMY:
    {
      Agent agent = (Agent)this;
      // Breaks the mutual ai_closer_friend link and sets the former partner's
      // ai_closer_friend_test.
      if (agent.ai_closer_friend != null) {
        agent.ai_closer_friend.ai_closer_friend_test = true;
        agent.ai_closer_friend.ai_closer_friend = null;
        agent.ai_closer_friend = null;
      }
      // Enemy agents report their centre to their enemy object or spawner, lower its static_life
      // and call fireNextAction.
      if (agent.type == PLAYER_TYPE_ENEMY)
      {
        if (agent.agent_enemyObject != null) {
          agent.agent_enemyObject.spawnX = (posX + width2);
          agent.agent_enemyObject.spawnY = (posY + height / 2);

          agent.agent_enemyObject.static_life -= 1;
          agent.agent_enemyObject.fireNextAction();
        } else {
          agent.agent_spawner.spawnX = (posX + width2);
          agent.agent_spawner.spawnY = (posY + height / 2);
        }
        agent.agent_spawner.static_life -= 1;
        agent.agent_spawner.fireNextAction();
      } else if (agent.type == PLAYER_TYPE_PLAYER)
      {
        // An agent of PLAYER_TYPE_PLAYER calls game.setToEnd.
        game.setToEnd();
      }
      break;
    }
    case MO_TYPE_PARTICLE:
      particles_counter -= 1;

      break;
    case MO_TYPE_BULLET:
      // Bullets that ran out of range (negative life) leave no effect; others make their impact by
      // type.
      if (life < 0) break; switch (type)
      {
      case BULLET_TYPE_MACHINE_GUN:
      case BULLET_TYPE_PLAYER_SINGLE:
      case BULLET_TYPE_ENEMY:
      case BULLET_TYPE_ENEMY_SATELLITE:
        createArtfact(game, (byte)0, posX - speedX / 2, posY, 0, 1024, 3, 3, life);

        createPart(game, posX + width2, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);

        createPart(game, posX + width2, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);

        createPart(game, posX + width2, posY + height / 2, 20, 60, 255, 100, 100, 0, 0, 0, 60);

        break;
      case BULLET_TYPE_LASER:
        createArtfact(game, (byte)1, posX, posY, bullet_speedX / 2, 3072, 3, 3, life - 30);

        break;
      case BULLET_TYPE_GRENADE:
      case BULLET_TYPE_ENEMY_GRENADE:
        // Four plain flames in a small cross around the impact; each plain flame also adds a
        // hurting one in createBullet.
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, posX >> 10, posY >> 10, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) + 1, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) - 1, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) + 1, (posY >> 10) + 1, 0);

        // A grenade with no shooter also throws three metal debris and two more flames 7 and 9
        // pixels higher.
        if (parent == null) {
          createDebris(game, 1, posX, posY + 17000);
          createDebris(game, 1, posX, posY + 17000);
          createDebris(game, 1, posX, posY + 17000);

          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) + 1, (posY >> 10) + 9, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) + 1, (posY >> 10) + 7, 0);
        }

        break;
      case BULLET_TYPE_ROCKET:
        // Enemy rockets burst into hurting flames only; others into plain flames, which add
        // hurting ones.
        if ((parent != null) && (parent.mo_type == MO_TYPE_ENEMY)) {
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME_HURT, posX >> 10, posY >> 10, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME_HURT, (posX >> 10) - 1, (posY >> 10) + 1, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME_HURT, (posX >> 10) - 1, (posY >> 10) - 1, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME_HURT, (posX >> 10) + 1, (posY >> 10) + 1, 0);
        }
        else
        {
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, posX >> 10, posY >> 10, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) + 1, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) - 1, 0);
          createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) + 1, (posY >> 10) + 1, 0);

          // A rocket with no shooter flashes the screen and lowers airStrikeRemaining; the last
          // one sets story_mode and a win.
          if (parent == null) {
            game.whiteFlash = true;
            game.airStrikeRemaining -= 1;
            if (game.airStrikeRemaining <= 0) {
              game.story_mode = true;
              game.gameStatus = InGame.GAME_STATUS_WIN;
            }
          }
        }

        break;
      case BULLET_TYPE_CANNONBALL:
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, posX >> 10, posY >> 10, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) + 1, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) - 1, (posY >> 10) - 1, 0);
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME, (posX >> 10) + 1, (posY >> 10) + 1, 0);
        break;
      }break;
    case MO_TYPE_ARTEFACT:
      artefact_counter -= 1;

      break;
    case MO_TYPE_DEBRIS:
      artefact_counter -= 1;

      createArtfact(game, (byte)2, posX + 4096, posY, speedX >> 1, 2048, 0, 0, 255);

      break;
    case MO_TYPE_STATIC:
      // The satellite leaves without effects or a spawner call.
      if (frame == 4) return;
      // Every prop except the arrow explodes; crates and freezers throw metal debris, the egg
      // alien debris.
      if (frame != 3)
      {
        int centerX = posX + width2;
        int centerY = posY + (height >> 1);

        int drift = 512;
        createArtfact(game, (byte)0, centerX, centerY, drift, 1024, 1, 8, 255);
        createArtfact(game, (byte)0, centerX, centerY, -drift, 1024, 2, 8, 255);
        createArtfact(game, (byte)0, centerX, centerY, drift, 1024, 3, 8, 200);

        if (frame != 1) {
          createDebris(game, 1, centerX, centerY);
          createDebris(game, 1, centerX, centerY);
        }
        // A destroyed egg stays as a dead, unhittable egg: set 2, added back to staticObjects, and
        // barred from hatching again.
        if (frame == 1) {
          createDebris(game, 2, centerX, centerY);
          createDebris(game, 2, centerX, centerY);

          egg_cannotCreateEnemy = true;
          initFrames((byte)2);
          isHittable = false;
          container = game.staticObjects;
          container.addElementBefore(this, null);
          // An egg destroyed while unarmed, or removed by its own 7 s timer, hatches an Agent on
          // team B and leaves its creator at static_life 1; one shot while armed falls through to
          // the code below.
          if (!egg_isActivated) {
            if (staticCreator != null) {
              new Agent(staticCreator, null, (byte)3, (byte)2, posX, posY, game.team_b).TEAM = TEAM_B;

              staticCreator.static_life = 1;
              staticCreator.associatedObject = null;
              staticCreator = null;
            }

            return;
          }
        }
      }

      // Tells the creator the prop is gone, with its centre as collision point, and lets it
      // continue.
      if (staticCreator != null) {
        staticCreator.static_life = 0;

        staticCreator.am_collision_x1 = (posX + width2);
        staticCreator.am_collision_y1 = (posY + height / 2);
        staticCreator.associatedObject = null;
        staticCreator.fireNextAction();
        staticCreator = null;
      }

      break;
    case MO_TYPE_BONUS:
      // A spawned bonus lowers its creator's static_life and calls fireNextAction.
      if (staticCreator != null) {
        staticCreator.static_life -= 1;
        staticCreator.fireNextAction();
        staticCreator = null;
      }
      break;
    case MO_TYPE_SPECIAL_FX:
      // Weather keeps a constant count, since each ending drop or flake spawns a new one; rain
      // ending on screen also splashes three particles.
      if (artefact_type == 0) {
        createSpecialFx(game, 0);

        if ((posX >= game.camera_left) && (posX <= game.camera_right)) {
          createPart(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);

          createPart(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);

          createPart(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
        }
      } else {
        createSpecialFx(game, 1);
      }

      break;
    case MO_TYPE_WALKER:
    {
      // If the local player is riding, killBOT runs on the local player.
      if (game.localPlayer.useWalker) {
        killBOT(game.localPlayer);
      }
      int centerX = posX + width2;
      int centerY = posY + (height >> 1);
      for (int k = 0; k < 10; k++) {
        createArtfact(game, (byte)0, centerX + rand(width2), centerY + rand(height >> 1), rand(8000), rand(8000), 0, 0, 255);

        createArtfact(game, (byte)0, centerX + rand(width2), centerY + rand(height >> 1), rand(8000), rand(8000), 0, 0, 255);

        createDebris(game, 1, centerX, centerY);
        createDebris(game, 1, centerX, centerY);
        createDebris(game, 1, centerX, centerY);
        createDebris(game, 1, centerX, centerY);
      }

      break;
    }
    case MO_TYPE_BOSS:
    {
      int centerX = posX + width2;
      int centerY = posY + (height >> 1);

      life = -2;
      ((Agent)this).boss_pattern = -1;

      // For boss_maite the burst area is widened: the centre moves to posX and the size doubles
      // before the loop.
      if (this == game.boss_maite) {
        centerX = posX;

        width *= 2;
        height *= 2;
        width2 *= 2;
      }

      for (int k = 0; k < 10; k++) {
        createArtfact(game, (byte)0, centerX + rand(width2), centerY + rand(height >> 1), rand(8000), rand(8000), 0, 0, 255);

        createArtfact(game, (byte)1, centerX + rand(width2), centerY + rand(height >> 1), rand(8000), rand(8000), 0, 0, 255);

        createDebris(game, 2, centerX, centerY);
        createDebris(game, 2, centerX, centerY);
        createDebris(game, 2, centerX, centerY);
        createDebris(game, 2, centerX, centerY);
      }

      game.setToEnd();
      break;
    }
    }
  }

  /**
   * Same as the full form with force off, so the artefact cap applies.
   */
  public static final MovingObject createArtfact(InGame game, byte artefact_type, int x, int y, int speedX, int speedY, int spreadX, int spreadY, int intensity)
  {
    return createArtfact(game, artefact_type, x, y, speedX, speedY, spreadX, spreadY, intensity, false);
  }

  /**
   * Spawns an animated effect: 0 red explosion, 1 green explosion facing by speedX, 2 smoke. The
   * position is converted to pixels and scattered by rand(spread) either way, a spread of 0
   * meaning 2; speeds stay fixed point. intensity sets where the sequence starts, so weaker
   * effects are shorter: with four frames 255 starts at frame 0, 140 at frame 1 and 0 at frame 3.
   * Returns null at the cap unless force is set.
   */
  public static final MovingObject createArtfact(InGame game, byte artefact_type, int x, int y, int speedX, int speedY, int spreadX, int spreadY, int intensity, boolean force)
  {
    if ((artefact_counter >= DeviceUtils.MAX_ARTEFACT) && (!force)) return null;
    artefact_counter += 1;
    MovingObject artefact = new MovingObject();

    int w = 0;
    int h = 0;

    int pixelX = x >> 10;
    int pixelY = y >> 10;
    if (spreadX == 0) spreadX = 2;
    if (spreadY == 0) spreadY = 2;
    int startX = pixelX + rand(spreadX);
    int startY = pixelY + rand(spreadY);

    artefact.isGravityApplicable = false;
    artefact.isHittable = false;
    artefact.artefact_type = artefact_type;
    artefact.isAnimated = true;
    artefact.speedX = speedX;
    artefact.speedY = speedY;

    switch (artefact_type) {
    case 0:
      artefact.anime_delay = 70L;
      artefact.frm_body = DeviceImage.sprites[DeviceImage.SPR_EXPL_RED];
      artefact.initFrames((byte)4);

      w = 16;
      h = 16;

      break;
    case 1:
      artefact.anime_delay = 70L;
      artefact.frm_body = DeviceImage.sprites[DeviceImage.SPR_EXPL_GREEN];
      artefact.initFrames(speedX > 0 ? (byte)6 : (byte)5);

      w = 16;
      h = 16;

      break;
    case 2:
      artefact.anime_delay = 70L;
      artefact.frm_body = DeviceImage.sprites[DeviceImage.SPR_SMOKE];
      artefact.initFrames((byte)7);

      h = 6;
      w = 8;
    }

    if (intensity > 255) intensity = 255;
    if (intensity < 0) intensity = 0;
    artefact.curFrame = ((byte)((255 - intensity) * artefact.cur_frm.length >> 8));

    // The effect is centred vertically on the given point.
    artefact.init(MO_TYPE_ARTEFACT, startX, startY - h / 2, w, h, false);

    artefact.container = game.particles;
    artefact.container.addElementBefore(artefact, null);

    return artefact;
  }

  /**
   * Adds one rain drop (kind 0) or snowflake (kind 1) at a random x across the camera. Rain starts
   * at 1.5 times the map height and falls 6000 to 8999 per step; snow starts at the top of the
   * view half a view further right and also drifts left up to 9 pixels per step, showing frame 1
   * when faster than 5000. A position outside the map is retried with a new random x.
   */
  public static final void createSpecialFx(InGame game, int kind)
  {
    MovingObject fx = new MovingObject();

    int randomX = (game.camera_right + game.camera_left >> 1) + rand(game.camera_right - game.camera_left >> 1);
    int startY = MAX_Y + (MAX_Y >> 1);
    int pixelX = randomX >> 10;
    if (pixelX < 0) { createSpecialFx(game, kind); return; }
    if (pixelX >= MAX_X) { createSpecialFx(game, kind); return; }
    int pixelY = startY >> 10;

    int x = pixelX + rand(5);

    if (kind == 0)
    {
      fx.isGravityApplicable = false;
      fx.isHittable = false;
      fx.isAnimated = false;
      fx.speedX = 0;
      fx.speedY = rand(3000);
      if (fx.speedY > 0) fx.speedY = -fx.speedY;
      fx.speedY -= 6000;

      fx.GRAVITY_USED = 0;
      fx.life_adder = 0;
      fx.isFixed = true;

      fx.frm_body = DeviceImage.sprites[DeviceImage.SPR_WATERDROP];
      fx.static_frame = 0;

      fx.init(MO_TYPE_SPECIAL_FX, x, pixelY, 1, 7, false);
    }
    else {
      int topY = (game.camera_real_pos_y >> 10) + game.viewHeight;

      fx.isGravityApplicable = false;
      fx.isHittable = false;
      fx.isAnimated = false;
      fx.isFixed = true;

      fx.speedX = (rand(10) << 10);
      fx.speedY = rand(3000);
      if (fx.speedY > 0) fx.speedY = (-fx.speedY);
      if (fx.speedX > 0) fx.speedX = (-fx.speedX);
      fx.speedY -= 6000;

      int shiftedX = x + 1 * game.viewWidth / 2;

      fx.GRAVITY_USED = 0;
      fx.life_adder = 0;

      fx.frm_body = DeviceImage.sprites[DeviceImage.SPR_SNOW];
      if (fx.speedX < -5000) fx.static_frame = 1;

      fx.init(MO_TYPE_SPECIAL_FX, shiftedX, topY, 3, 3, false);
    }

    fx.container = game.specialFX;
    fx.container.addElementBefore(fx, null);
    fx.artefact_type = ((byte)kind);
  }

  /**
   * Creates a skirmish object at fixed-point x, y: kinds 0 to 2 use the pad sheet (32x13, frame 0
   * for kind 0, else 1), kind 3 a 16x20 flag. frame records the kind for col_feedback and tick,
   * life -1 means a flag is at home and keeps addLife away, and levelNode is looked up at once.
   */
  public static final MovingObject createSkirmishObject(InGame game, int kind, int x, int y)
  {
    MovingObject object = new MovingObject();
    object.isAnimated = false;

    if (kind < 3) {
      object.frm_body = DeviceImage.sprites[DeviceImage.SPR_PADS];
      object.static_frame = ((byte)(kind == 0 ? 0 : 1));
      object.init(MO_TYPE_SKIRMISH, (x >> 10) - 10, y >> 10, 32, 13, false);

      object.addOffsetY = 4;
    }
    else {
      object.frm_body = DeviceImage.sprites[DeviceImage.SPR_FLAGS];
      object.static_frame = 0;
      object.init(MO_TYPE_SKIRMISH, (x >> 10) - 10, y >> 10, 16, 20, false);
    }

    object.container = game.staticObjects;
    object.container.addElementBefore(object, null);

    object.getNodes = true;
    object.frame = ((byte)kind);
    object.ensureLevelNode();

    object.life = -1;

    return object;
  }

  public static final MovingObject createDebris(InGame game, int kind, int x, int y) {
    if (artefact_counter >= DeviceUtils.MAX_ARTEFACT) return null;
    artefact_counter += 1;
    MovingObject debris = new MovingObject();

    int pixelX = x >> 10;
    int pixelY = y >> 10;

    int startX = pixelX + rand(5);
    int startY = pixelY + rand(5);

    debris.isHittable = false;
    debris.isAnimated = false;
    debris.speedX = (rand(6) << 10);
    debris.speedY = (rand(4) << 10);

    debris.life_adder = 0;

    // Vertical speed is forced upward: rand(4) values from -3072 to 3072 become 8192 down to 2048.
    if (debris.speedY < 5120) debris.speedY = 5120 - debris.speedY;
    // Kind 1 picks metal frames 0 or 1, kind 2 alien frames 2 or 3, kind 3 gun frame 1 and kind 4
    // gun frame 0.
    if ((kind == 1) || (kind == 2)) {
      debris.frm_body = DeviceImage.sprites[DeviceImage.SPR_DEBRIS];
      debris.static_frame = ((byte)randAbs(2));
      if (kind != 1) debris.static_frame = ((byte)(debris.static_frame + 2));  }
    else {
      debris.frm_body = DeviceImage.sprites[DeviceImage.SPR_GUN];
      debris.static_frame = ((byte)(kind == 3 ? 1 : 0));
    }
    debris.init(MO_TYPE_DEBRIS, startX, startY - 4, 8, 8, false);

    debris.container = game.particles;
    debris.container.addElementBefore(debris, null);

    return debris;
  }

  /**
   * Changes life by amount, clamped to 0..maxLife, and calls statusChangedNotification only when
   * the value changed, so a dead object hit again does not die twice: life 30 hit by -50 goes to 0
   * and notifies, a second -50 does nothing. life -1 ignores the call. For players, damage counts
   * into hitPointsLost and the shooting player's hitPointsTaken even when life does not change.
   */
  public void addLife(int amount, boolean showHit, MovingObject source)
  {
    if (mo_type == MO_TYPE_PLAYER) {
      // The invincibility cheat skips everything for the local player, statistics included.
      if ((GameStage.CHEATMODE_INVINCIBILITY) && (this == game.localPlayer)) return;

      Agent agent = (Agent)this;
      if (amount < 0) {
        agent.hitPointsLost -= amount;
      }
      if ((source != null) && (source.mo_type == MO_TYPE_BULLET) && (source.parent != null) && (source.parent.mo_type == MO_TYPE_PLAYER))
      {
        ((Agent)source.parent).hitPointsTaken -= amount;
      }
    }

    if (life == -1) return;
    int newLife = life + amount;
    if (newLife < 0) newLife = 0;
    else if (newLife > maxLife) newLife = maxLife;

    if ((amount < 0) && (showHit)) {
      setHit();
    }

    if (newLife != life) {
      life = newLife;
      statusChangedNotification(source);
    }
  }

  /**
   * Runs on reaching life 0: first scores a kill by the local player's bullet, then removes or
   * wrecks the object by type.
   */
  public void statusChangedNotification(MovingObject source)
  {
    if (life == 0) {
      if ((source != null) && (source.mo_type == MO_TYPE_BULLET) && (source.parent == game.localPlayer))
      {
        if (mo_type == MO_TYPE_ENEMY) {
          Agent agent = (Agent)this;
          // Enemy points come from scores_for_enemies, e.g. a heavy unit (type 3) is worth 200 in
          // every behaviour.
          playerScore += scores_for_enemies[agent.agent_type][agent.agent_behaviour];
        }
        else if (mo_type == MO_TYPE_STATIC) {
          if (frame == 0) {
            playerScore += 100L;

            // Crates give 100 and freezers 250, each shown as a floating label.
            createNumber(posX + width2, posY + (height >> 1), 100, -10); } else {
            if (frame == 2) {
              playerScore += 250L;

              createNumber(posX + width2, posY + (height >> 1), 250, -10);
            }
          }
        }
        else if (mo_type == MO_TYPE_BOSS)
        {
          Agent agent = (Agent)this;
          if (agent.agent_type == ENEMY_BOSS_TOILET) {
            playerScore += 12000L;
          } else if (agent.agent_type == ENEMY_BOSS_MAITE)
            playerScore += 150000L;
        }
      }
      // Bot-type enemies die through killBOT instead of exploding.
      if (mo_type == MO_TYPE_WALKER) {
        askToKill();
      } else if (mo_type == MO_TYPE_ENEMY) {
        Agent agent = (Agent)this;
        if (agent.type == PLAYER_TYPE_BOT) {
          killBOT(agent);
          return;
        }

        askToKill();
        // Explosion style by enemy type: colour 0 or 2 red, otherwise green; above 1 six debris,
        // metal for 2 and alien otherwise.
        byte color = enemy_explosion_colors[((Agent)this).agent_type];

        int explosionType = ((color == 0) || (color == 2)) ? 0 : 1;

        int centerX = posX + width2;
        int centerY = posY + (height >> 1);

        int drift = 512;
        if (facing == FACING_RIGHT) drift = -drift;
        createArtfact(game, (byte)explosionType, centerX, centerY, drift, 1024, 1, 8, 255);

        createArtfact(game, (byte)explosionType, centerX, centerY, drift, 1024, 2, 8, 255);

        createArtfact(game, (byte)explosionType, centerX, centerY, drift, 1024, 3, 8, 200);

        if (color > 1) {
          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);

          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);

          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);

          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);

          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);

          createDebris(game, color == 2 ? 1 : 2, centerX, centerY);
        }

      }
      else if (mo_type == MO_TYPE_PLAYER) {
        Agent agent = (Agent)this;
        killBOT(agent);

        agent.deaths += 1;

        if ((source != null) && (source.mo_type == MO_TYPE_BULLET) && (source.parent != null) && (source.parent.mo_type == MO_TYPE_PLAYER))
        {
          ((Agent)source.parent).kills += 1;
        }

        // In skirmish a dead player holding a weapon other than 0 drops it as a bonus with its
        // ammo, moving opposite to its horizontal speed.
        if ((InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) && (agent.curWeapon != 0)) {
          new MovingObject(agent.posX >> 10, agent.posY >> 10, -agent.speedX >> 10, agent.speedY >> 11, remapWeaponToBonus[agent.curWeapon], (byte)agent.curAmmo);
        }

      }
      else if (mo_type == MO_TYPE_STATIC) {
        askToKill();
      }
      else if (mo_type == MO_TYPE_BOSS)
      {
        int centerX = posX + width2;
        int centerY = posY + (height >> 1);

        ((Agent)this).boss_pattern = -1;
        // A dead boss stops its pattern and bursts three explosions; its removal happens
        // elsewhere.
        for (int n = 0; n < 3; n++)
          createArtfact(game, (byte)0, centerX + rand(width2), centerY + rand(height >> 1), rand(2000), rand(2000), 0, 0, 255);
      }
    }
  }

  /**
   * Starts an agent's death; agent_behaviour 1 is the dying state it sets, so it runs once. It
   * frees the walker, plays the two death frames chosen by hit_facing, flings the agent with
   * player_xMove and player_yMove, ends bullet time, drops a carried flag and throws the gun as
   * debris.
   */
  public void killBOT(Agent agent)
  {
    if (agent.agent_behaviour != 1)
    {
      agent.walker_free();

      agent.agent_behaviour = 1;

      agent.cur_frm = (hit_facing == FACING_LEFT ? player_frm_die_l : player_frm_die_r);

      facing = (hit_facing == FACING_LEFT ? FACING_RIGHT : FACING_LEFT);
      agent.static_frame = 0;

      agent.isAnimated = false;
      agent.curFrame = 0;
      agent.isHittable = false;

      agent.speedY = (agent.player_yMove / 1);
      agent.speedX = (((hit_facing == FACING_LEFT ? -1 : 1) * agent.player_xMove / 1));
      game.bulletTime_disable();

      if (agent.bot_gotFlag) {
        agent.bot_gotFlag = false;
        MovingObject flag = createSkirmishObject(game, 3, agent.posX, agent.posY);
        flag.speedY = (agent.player_yMove / 1);
        flag.speedX = (((agent.hit_facing == FACING_LEFT ? -1 : 1) * agent.player_xMove / 2));

        // A team-A carrier drops team B's flag and the other way round; team A's dropped flag
        // shows frame 1.
        if (agent.TEAM == TEAM_A) game.skirmish_flag_moving_b = flag; else {
          game.skirmish_flag_moving_a = flag;
          flag.static_frame = 1;
        }
      }
      agent.weapon_status = WEAPON_STATUS_IDLE;

      MovingObject gun = createDebris(game, hit_facing == FACING_LEFT ? 3 : 4, posX, posY + 3000);
      if (gun != null) {
        gun.speedX = (agent.speedX + (hit_facing == FACING_LEFT ? -1 : 1) * 2000);

        gun.speedY = (agent.speedY + 2000);
      }

      // Killing game.myEnemy sets the boss health bar to 0.
      if (this == game.myEnemy) game.boss_life = 0;
      // A local player dying with boss_toilet present leaves a bonus of type 3 with 30 ammo, which
      // remapBonuses and bonusFrame_to_weapon turn into weapon 3.
      if ((this == game.localPlayer) && (game.boss_toilet != null))
      {
        new MovingObject(posX >> 10, posY >> 10, 0, 0, (byte)3, (byte)30);
      }
    } }

  /**
   * Approximate distance between the lower-left corners, in the same fixed-point units as the
   * positions.
   */
  public static int getDistanceTo(MovingObject first, MovingObject second) {
    return dApprox_optim(first.posX - second.posX, first.posY - second.posY);
  }

  /**
   * Approximates sqrt(dx*dx + dy*dy) as (1007 max + 441 min) / 1024, less 40/1024 of max when max
   * is under 16 times min, rounded. Example: dx 3000, dy 4000 give 4028000 + 1323000 - 160000 =
   * 5191000, and (5191000 + 512) >> 10 = 5069 against a true 5000.
   */
  public static int dApprox_optim(int dx, int dy) {
    if (dx < 0) dx = -dx;
    if (dy < 0) dy = -dy;
    int min;
    int max;
    if (dx < dy) {
      min = dx;
      max = dy;
    } else {
      min = dy;
      max = dx;
    }
    int approx = max * 1007 + min * 441;
    if (max < min << 4) approx -= max * 40;
    return approx + 512 >> 10;
  }

  /**
   * Sine in whole degrees scaled by 1024 from the quarter-wave cos table; the angle must be
   * non-negative, since Java's % keeps the sign. Example: sin(30) reads cos[60] = 512, sin(120)
   * reads cos[30] = 887.
   */
  public static int sin(int angle)
  {
    int a = angle % 360;
    if (a < 180) {
      if (a > 90) return cos[(a - 90)];
      return cos[(90 - a)];
    }

    a -= 180;
    if (a > 90) return -cos[(a - 90)];
    return -cos[(90 - a)];
  }

  /**
   * Cosine in whole degrees scaled by 1024, folding each quadrant onto the table; e.g. cos(150) is
   * -cos[30] = -887 and cos(200) is -cos[20] = -962.
   */
  public static int cos(int angle)
  {
    int a = angle % 360;
    if (a < 180)
    {
      if (a > 90) return -cos[(180 - a)];
      return cos[a];
    }

    a -= 180;
    if (a > 90) return cos[(180 - a)];
    return -cos[a];
  }

  /**
   * Looks the node up at the lower-left corner, unlike tick, which uses the horizontal centre.
   */
  public void ensureLevelNode()
  {
    if (levelNode == null)
      levelNode = game.level_getNode(posX, posY);
  }

  /**
   * Reads the enemy data stream in order: player characteristics (4 shorts per player), per enemy
   * a flag byte and five records of three bytes, five shorts and two bytes, nine bot behaviour
   * bytes, then per AI a state count and per state a lookup table and five command bytes.
   */
  public static final void loadEnemies(DataInputStream stream) throws Exception
  {
    byte playerCount = stream.readByte();
    players_characteristics = new short[playerCount * 4];
    for (int i = 0; i < playerCount * 4; i++) {
      players_characteristics[i] = stream.readShort();
    }

    byte enemyCount = stream.readByte();
    pre_enemy_createSmokeShadow = new byte[enemyCount];
    pre_enemy_byteChars = new byte[enemyCount][5][5];
    pre_enemy_shortChars = new short[enemyCount][5][5];
    for (int i = 0; i < enemyCount; i++) {
      pre_enemy_createSmokeShadow[i] = stream.readByte();

      for (int j = 0; j < 5; j++) {
        pre_enemy_byteChars[i][j][0] = stream.readByte();
        pre_enemy_byteChars[i][j][1] = stream.readByte();
        pre_enemy_byteChars[i][j][2] = stream.readByte();
        pre_enemy_shortChars[i][j][0] = stream.readShort();
        pre_enemy_shortChars[i][j][1] = stream.readShort();
        pre_enemy_shortChars[i][j][2] = stream.readShort();
        pre_enemy_shortChars[i][j][3] = stream.readShort();
        pre_enemy_shortChars[i][j][4] = stream.readShort();
        pre_enemy_byteChars[i][j][3] = stream.readByte();
        pre_enemy_byteChars[i][j][4] = stream.readByte();
      }
    }

    byte aiCount = stream.readByte();
    // Always nine behaviour bytes, the length of bots_behaviours, whatever aiCount holds.
    for (int i = 0; i < bots_behaviours.length; i++) {
      bots_behaviours[i] = stream.readByte();
    }

    ai_transitions = new byte[aiCount][][];
    ai_commands = new short[aiCount][][];
    for (int i = 0; i < aiCount; i++) {
      byte stateCount = stream.readByte();
      ai_transitions[i] = new byte[stateCount][];
      ai_commands[i] = new short[stateCount][5];
      for (int j = 0; j < stateCount; j++) {
        ai_transitions[i][j] = OObject.readLUT(stream);

        for (int k = 0; k < 5; k++) {
          // Command bytes are stored unsigned, e.g. -1 becomes 255.
          ai_commands[i][j][k] = stream.readByte();
          if (ai_commands[i][j][k] < 0) ai_commands[i][j][k] += 256;
        }
      }
    }
  }

  /**
   * Ends a level's statistics: adds per-weapon shots and hits to the totals and clears them, moves
   * score and playing time into the totals, and copies the local player's and teams' results into
   * the s_ fields.
   */
  public static final void resetLevelStatistics(InGame game) {
    for (int i = 0; i < 7; i++) {
      GbulletsFired[i] += bulletsFired[i];
      GbulletsHits[i] += bulletsHits[i];

      bulletsHits[i] = (bulletsFired[i] = 0);
    }
    totalScore += playerScore;
    playerScore = 0L;

    totalPlayingTime += InGame.playingTime;
    InGame.playingTime = 0L;

    s_hitPointsLost = game.localPlayer.hitPointsLost;
    s_hitPointsTaken = game.localPlayer.hitPointsTaken;
    s_kills = game.localPlayer.kills;
    s_deaths = game.localPlayer.deaths;

    s_frag_a = game.frags_team_a;
    s_frag_b = game.frags_team_b;

    s_flag_a = game.skirmish_flag_cnt_a;
    s_flag_b = game.skirmish_flag_cnt_b;
  }

  /**
   * Clears the totals across levels; per-level counts are cleared by resetLevelStatistics.
   */
  public static final void resetAllStatistics()
  {
    for (int i = 0; i < 7; i++) {
      GbulletsFired[i] = (GbulletsHits[i] = 0);
    }
    totalScore = 0L;

    totalPlayingTime = 0L;
  }

  /**
   * Sums hits or shots over all seven weapon slots of the current level.
   */
  public static final long getBulletsCnt(boolean hits) {
    int[] counts = hits ? bulletsHits : bulletsFired;

    long total = 0L;
    for (int i = 0; i < counts.length; i++) {
      total += counts[i];
    }
    return total;
  }

  /**
   * Fires a bullet of type at pixel position x, y from parent, centred vertically; direction 1
   * flips it to fly left. Team and list follow the shooter, and the local player's shots count in
   * bulletsFired. Shots starting outside the map are dropped, and quad damage multiplies the
   * energy by four.
   */
  public static final void createBullet(MovingObject parent, InGame game, byte type, int x, int y, int direction)
  {
    MovingObject bullet = new MovingObject();

    bullet.parent = parent;
    bullet.type = type;
    bullet.isAnimated = true;

    // Bullets with no shooter belong to team A.
    if (parent != null) bullet.TEAM = parent.TEAM; else {
      bullet.TEAM = TEAM_A;
    }

    int w = 0;
    int h = 0;
    if ((parent != null) && (parent == game.localPlayer)) {
      bullet.parent_weapon = ((Agent)parent).curWeapon;
      bulletsFired[bullet.parent_weapon] += 1;
    }
    switch (type) {
    case BULLET_TYPE_MACHINE_GUN:
      bullet.isGravityApplicable = false;
      bullet.bullet_energy = 30;
      bullet.bullet_speedX = 10240;
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_BULLET];

      bullet.initFrames((byte)23);

      w = 13;
      h = 4;
      bullet.life_adder = -20;

      break;
    case BULLET_TYPE_PLAYER_SINGLE:
      bullet.isGravityApplicable = false;
      bullet.bullet_energy = GameStage.CHEATMODE_MEGAWEAPON ? 900 : 20;
      bullet.bullet_speedX = 10240;
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_BULLET2];

      bullet.initFrames((byte)24);

      w = 13;
      h = 4;
      bullet.life_adder = -20;

      break;
    case BULLET_TYPE_LASER:
      bullet.isGravityApplicable = false;
      bullet.bullet_energy = 45;
      bullet.bullet_speedX = 10240;
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_BULLET3];
      bullet.initFrames((byte)25);

      w = 13;
      h = 4;
      // Lasers start one pixel lower.
      y--;
      bullet.life_adder = -20;

      break;
    case BULLET_TYPE_FLAME:
      bullet.isTraversable = true;
      bullet.isGravityApplicable = false;
      bullet.bullet_energy = 5;
      bullet.bullet_speedX = 7168;
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_EXPL_RED];
      bullet.initFrames((byte)26);

      w = 16;
      h = 16;

      // Flames start 4 pixels higher and 3 pixels ahead in their direction.
      y += 4;
      if (direction == 1)
        x += 3;
      else {
        x -= 3;
      }
      bullet.life_adder = 0;
      bullet.anime_delay = 50L;

      bullet.killOnGround = false;

      break;
    case BULLET_TYPE_GRENADE:
      bullet.bullet_energy = 50;
      bullet.bullet_speedX = 6144;
      // A grenade with no shooter moves 2 pixels per step sideways instead of 6.
      if (parent == null) bullet.bullet_speedX = 2048;
      bullet.bullet_speedY = 7168;
      bullet.speedY = 7168;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_GRANADE];
      bullet.initFrames((byte)27);
      if (direction == 1) bullet.cur_frm = bullet.myFrames[0]; else
        bullet.cur_frm = bullet.myFrames[1];
      w = 8;
      h = 8;
      bullet.life_adder = 0;

      break;
    case BULLET_TYPE_EXPLODEFLAME:
    case BULLET_TYPE_EXPLODEFLAME_HURT:
    {
      bullet.isTraversable = true;
      int rangeX = 2; int rangeY = 2;
      bullet.anime_delay = 150L;
      // Plain explosion flames also spawn a hurting one at the same spot; hurting ones spread
      // wider, throw two particles, and last 50 ms per frame from a shooter or 200 without one.
      if (type == BULLET_TYPE_EXPLODEFLAME_HURT) {
        if (parent != null) bullet.anime_delay = 50L; else {
          bullet.anime_delay = 200L;
        }
        rangeX = 5;
        rangeY = 3;

        createPart(game, x << 10, y << 10, 60, 60, 255, 255, 0, 129, 129, 129, 30);

        createPart(game, x << 10, y << 10, 60, 60, 255, 0, 0, 129, 129, 129, 30);
      }
      else {
        createBullet(parent, game, BULLET_TYPE_EXPLODEFLAME_HURT, x, y, 0);
      }

      bullet.isGravityApplicable = false;
      bullet.bullet_energy = 1;
      // Sideways speed is rand(range) pixels and upward speed rand(range) plus half the range: for
      // range 2 that is 0 to 2 pixels, for 3 it is -1 to 3.
      bullet.bullet_speedX = (rand(rangeX) << 10);
      bullet.bullet_speedY = (rand(rangeY) + (rangeY >> 1) << 10);

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_EXPL_RED];
      bullet.initFrames((byte)28);

      w = 16;
      h = 16;
      bullet.life_adder = 0;
      bullet.killOnGround = false;

      break;
    }
    case BULLET_TYPE_ROCKET:
      bullet.isGravityApplicable = false;
      if ((parent != null) && (parent.mo_type == MO_TYPE_ENEMY))
        bullet.bullet_energy = 20;
      else {
        bullet.bullet_energy = 50;
      }
      bullet.bullet_speedX = 7168;
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_ROCKET];
      bullet.initFrames((byte)29);
      w = 8;
      h = 8;
      bullet.life_adder = 0;

      break;
    case BULLET_TYPE_CANNONBALL:
      bullet.bullet_energy = 60;
      if ((parent != null) && (parent.mo_type == MO_TYPE_BOSS)) bullet.bullet_speedX = (randAbs(6) + 4 << 10); else
        bullet.bullet_speedX = 6144;
      bullet.bullet_speedY = 3548;
      bullet.speedY = 3548;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_CANNONBALL];
      bullet.initFrames((byte)30);
      w = 8;
      h = 8;
      bullet.life_adder = 0;

      break;
    case BULLET_TYPE_ENEMY_LOW_SHORT:
    case BULLET_TYPE_ENEMY_LOW_LONG:
    case BULLET_TYPE_ENEMY_MED_SHORT:
    case BULLET_TYPE_ENEMY_MED_LONG:
    case BULLET_TYPE_ENEMY_HIGH_LONG:
    {
      // Example: BULLET_TYPE_ENEMY_MED_LONG (12) gives level 3: energy 20, 5 pixels per step and
      // life_adder -5, so it lasts 51 steps, about 255 pixels.
      int level = type - 9;
      bullet.isGravityApplicable = false;
      bullet.bullet_energy = b_enemy_energy[level];
      bullet.bullet_speedX = (b_enemy_speed[level] << 10);
      bullet.bullet_speedY = 0;

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_ENEMY_BULLET];
      bullet.initFrames((byte)21);

      w = 6;
      h = 6;
      bullet.life_adder = b_enemy_adder[level];
      bullet.type = BULLET_TYPE_ENEMY;
      bullet.anime_delay = 100L;

      break;
    }
    case BULLET_TYPE_ENEMY_GRENADE:
      bullet.bullet_energy = 15;
      bullet.bullet_speedX = 6144;
      bullet.bullet_speedY = 10240;
      bullet.speedY = 10240;
      // A boss grenade flies flatter and uses up one of the boss's remaining shots.
      if ((parent != null) && (parent.mo_type == MO_TYPE_BOSS)) {
        bullet.bullet_speedX = 6144;
        bullet.bullet_speedY = 6144;
        bullet.speedY = 6144;
        ((Agent)parent).boss_fires_remaining--;
      }

      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_ENEMY_GRANADE];
      bullet.initFrames((byte)22);
      w = 8;
      h = 8;
      bullet.life_adder = 0;
      bullet.anime_delay = 150L;

      break;
    // The satellite shot has no frame sequence: a fixed frame, no sideways speed, sinking 500 per
    // step and losing 1 life per step.
    case BULLET_TYPE_ENEMY_SATELLITE:
      bullet.bullet_energy = 45;
      bullet.frm_body = DeviceImage.sprites[DeviceImage.SPR_SAT_SHOT];
      bullet.static_frame = 5;
      w = 8;
      h = 8;
      bullet.life_adder = -1;
      bullet.bullet_speedY = -500;
      bullet.isAnimated = false;
    }

    bullet.curFrame = 0;
    // Direction 1 moves the start left by the width, reverses the speed and uses the set's entry 2
    // instead of 3.
    if (bullet.myFrames != null) {
      bullet.cur_frm = bullet.myFrames[3];
      if (direction == 1) {
        x -= w;
        bullet.bullet_speedX = (-bullet.bullet_speedX);

        bullet.cur_frm = bullet.myFrames[2];
      }
    }

    // The bullet is discarded before init and before joining any list.
    if ((x <= 0) || (y + h / 2 <= 0) || (x + w >= game.mapWidth))
    {
      return;
    }

    bullet.init(MO_TYPE_BULLET, x, y - h / 2, w, h, false);

    // Shots from a team_a member go to bullets_a, all other shooters' to bullets_b.
    if (parent != null) bullet.container = (parent.container == game.team_a ? game.bullets_a : game.bullets_b);

    else {
      bullet.container = game.bullets_a;
    }
    bullet.container.addElementBefore(bullet, null);

    // Example: a single shot of 20 deals 80 under quad damage.
    if ((parent != null) && (parent.mo_type == MO_TYPE_PLAYER) && (((Agent)parent).specialMode == SPECIAL_MODE_QUADDAMAGE))
    {
      bullet.bullet_energy *= 4;
    }
  }
}

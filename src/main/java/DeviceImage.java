/*
 * Loads, slices and draws the game's sprite images and runs its background music on a MIDP device.
 * initSprites reads a sprite catalogue once into static tables. loadSprite later turns one
 * catalogue entry into an array of frames and caches it in sprites: tiles cut from one sheet,
 * separately numbered image files, transformed copies or two-layer composites. Named groups of
 * sprite ids are loaded and freed together by loadMenu, loadGenericPictures and loadLevel as play
 * moves between menu and levels, so initSprites must run before any of them. Music uses one active
 * Player that bass_play, bass_stop and bass_continue create, replace and release.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Each instance is one drawable frame: a reference to an image, an optional tile rectangle inside
 * it, a transformation index, and optionally a second layer drawn beneath it.
 */
public class DeviceImage {
    public  static final int SPLASH_TEXT_OFFSET = 0;
    public  static final boolean USE_NEW_MS_LOGO = false;
    public  static final boolean USE_BIG_SPLASH = false;
    public  static final int MENU_ARROW_LEVEL_OFFSET = 0;
    public  static final boolean NO_SPLASH = true;
    public  static final boolean USE_MENU_LOGO = true;
    public  static final byte INGAME_BORDER_TOP = 20;
    public  static final byte MENU_BORDER_TOP = 20;
    public  static final byte MENU_BORDER_WIDTH = 20;
    public  static final boolean MENU_USE_BORDERS = true;
    public  static final byte MENU_ADDLINES_INGAME = 0;
    public  static final byte SOFTKEYS_OFFSET_X = 12;
    public  static final byte SOFTKEYS_OFFSET_Y = 8;
    public  static final boolean EHANCED_MENU = true;
    public  static final byte MENU_SELECT_OFFSET = 1;
    public  static final boolean USE_CHARS = true;
    public  static final boolean USE_READYIMAGES = false;
    public  static final boolean USE_PORTRAITS = false;
    public  static final byte STORY_OFFSET_Y = 1;
    public  static final int BOSS_OFFSET = 94;
    public  static final int FLAG_OFFSET_2 = 0;
    public  static final boolean SHOW_LOADING = false;
    /**
     * Not final: when false, bass_init only counts a loading step and bass_play and bass_stop
     * never touch a Player.
     */
    public  static boolean SOUND_ACTIVATED = true;
    public  static final boolean GL_USE_DX = false;
    public  static final boolean GL_FULLCACHING = true;
    public  static final boolean GL_PARTIALCACHING = false;
    public  static final boolean GL_FULLCACHING_COMPLETE = false;
    public  static final int MAX_STORY_LEVELS = 12;
    public  static final int MAX_SKIRIMISH_LEVELS = 4;
    public  static final short GL_CACHING_MAX_WIDTH = 155;
    public  static final short GL_CACHING_MAX_HEIGHT = 15;
    public  static final short GL_CACHING_MAX_ADDHEIGHT = 4;
    public  static final int continueKey = 242;
    public  static final int skipKey = 238;
    public  static final int story_size = 3;
    public  static final String MODEL = "s60";
    public static final byte TEXT_OFFSET = -1;
    /**
     * Equals the number of SPR_ ids below (0 to 94); initSprites reads exactly this many catalogue
     * entries and sizes every per-sprite table with it.
     */
    public  static final byte SPR_AMOUNT = 95;
    public  static final byte SPR_NUMS = 0;
    public  static final byte SPR_ARROW = 1;
    public  static final byte SPR_BBODY = 2;
    public  static final byte SPR_BG_1_0 = 3;
    public  static final byte SPR_BG_1_1 = 4;
    public  static final byte SPR_BG_2_0 = 5;
    public  static final byte SPR_BG_2_1 = 6;
    public  static final byte SPR_BG_3_1 = 7;
    public  static final byte SPR_BG_4_1 = 8;
    public  static final byte SPR_BHAND = 9;
    public  static final byte SPR_BHEAD = 10;
    public  static final byte SPR_BHIT = 11;
    public  static final byte SPR_BODY = 12;
    public  static final byte SPR_BOSS1 = 13;
    public  static final byte SPR_BRING = 14;
    public  static final byte SPR_BULLET = 15;
    public  static final byte SPR_BULLET2 = 16;
    public  static final byte SPR_BULLET3 = 17;
    public  static final byte SPR_BULLETTIMEICON = 18;
    public  static final byte SPR_CANNONBALL = 19;
    public  static final byte SPR_CHAR = 20;
    public  static final byte SPR_CRATE = 21;
    public  static final byte SPR_CLOCK = 22;
    public  static final byte SPR_DEBRIS = 23;
    public  static final byte SPR_DOM = 24;
    public  static final byte SPR_EGG = 25;
    public  static final byte SPR_ENEMY_BULLET = 26;
    public  static final byte SPR_ENEMY_GRANADE = 27;
    public  static final byte SPR_EXPL_GREEN = 28;
    public  static final byte SPR_EXPL_RED = 29;
    public  static final byte SPR_ENEMYFIRE = 30;
    public  static final byte SPR_FLAGS = 31;
    public  static final byte SPR_FLYINGALIENS = 32;
    public  static final byte SPR_FLYINGROBOT = 33;
    public  static final byte SPR_FREEZER = 34;
    public  static final byte SPR_GAMEOVER = 35;
    public  static final byte SPR_GRANADE = 36;
    public  static final byte SPR_GUN = 37;
    public  static final byte SPR_GUNFIRE = 38;
    public  static final byte SPR_H01 = 39;
    public  static final byte SPR_H02 = 40;
    public  static final byte SPR_H03 = 41;
    public  static final byte SPR_H04 = 42;
    public  static final byte SPR_H05 = 43;
    public  static final byte SPR_H06 = 44;
    public  static final byte SPR_H07 = 45;
    public  static final byte SPR_H08 = 46;
    public  static final byte SPR_H09 = 47;
    public  static final byte SPR_H10 = 48;
    public  static final byte SPR_H11 = 49;
    public  static final byte SPR_H12 = 50;
    public  static final byte SPR_H13 = 51;
    public  static final byte SPR_H14 = 52;
    public  static final byte SPR_H15 = 53;
    public  static final byte SPR_H16 = 54;
    public  static final byte SPR_H17 = 55;
    public  static final byte SPR_H18 = 56;
    public  static final byte SPR_HEALTH = 57;
    public  static final byte SPR_HEAVYUNIT = 58;
    public  static final byte SPR_HELI = 59;
    public  static final byte SPR_HELIB = 60;
    public  static final byte SPR_LIGHTENEMY = 61;
    public  static final byte SPR_LINEFX = 62;
    public  static final byte SPR_MBODY = 63;
    public  static final byte SPR_MENU_ARROW = 64;
    public  static final byte SPR_MENU_BG = 65;
    public  static final byte SPR_MENULOGO = 66;
    public  static final byte SPR_MLEGS = 67;
    public  static final byte SPR_MTILES = 68;
    public  static final byte SPR_PADS = 69;
    public  static final byte SPR_PORTRAITS = 70;
    public  static final byte SPR_POWERUPS = 71;
    public  static final byte SPR_PRESSANYKEY = 72;
    public  static final byte SPR_QUAD = 73;
    public  static final byte SPR_READY = 74;
    public  static final byte SPR_ROCKET = 75;
    public  static final byte SPR_ROLLINGENEMY = 76;
    public  static final byte SPR_SAT = 77;
    public  static final byte SPR_SAT_SHOT = 78;
    public  static final byte SPR_SCOREBOARD = 79;
    public  static final byte SPR_SELECT = 80;
    public  static final byte SPR_SELECT2 = 81;
    public  static final byte SPR_SHIELD = 82;
    public  static final byte SPR_SMOKE = 83;
    public  static final byte SPR_SNOW = 84;
    public  static final byte SPR_SPAWN = 85;
    public  static final byte SPR_SPLASH = 86;
    public  static final byte SPR_STATIONARYGUN = 87;
    public  static final byte SPR_T_1 = 88;
    public  static final byte SPR_T_2 = 89;
    public  static final byte SPR_T_3 = 90;
    public  static final byte SPR_T_4 = 91;
    public  static final byte SPR_TOOLTIPS = 92;
    public  static final byte SPR_WATERDROP = 93;
    public  static final byte SPR_WEAPON_SELECTED = 94;
    public  static byte MAX_NUMBER_OF_BOTS = 9;
    /**
     * Both point to the same frame array as sprites[SPR_BODY] once loadGenericPictures has run.
     */
    public  static DeviceImage[] body_blue;
    public  static DeviceImage[] body_red;
    /**
     * Frames cut from one sheet share this Image; only tileX, tileY, width and height differ
     * between them.
     */
    public Image image;
    /**
     * Second layer that drawImageMixed paints before image; set by the composite constructor and
     * copied by the transforming copy constructor, otherwise null.
     */
    public Image image2;
    public int width;
    public int height;
    /**
     * tileX and tileY give the tile's top-left corner inside image and are used only when doClip
     * is true; tileX2 and tileY2 play the same role for image2.
     */
    public int tileX;
    public int tileX2;
    public int tileY;
    public int tileY2;
    /**
     * True for frames that are a rectangle of a larger image, which makes drawImage clip or use
     * drawRegion instead of drawing the whole image.
     */
    public boolean doClip;
    public boolean doClip2;
    /**
     * Maps a transformation value to a Sprite transform; filled in the static block, with only
     * indices 0, 1, 2, 3, 8 and 16 holding distinct transforms.
     */
    public static final int[] transformations;
    /**
     * Index into transformations; 0 draws the image as is, anything else goes through drawRegion.
     */
    public byte transformation;
    public byte transformation2;
    /**
     * Frame arrays indexed by sprite id; a null slot means that sprite is not loaded, and
     * loadSprite fills it on demand.
     */
    public static DeviceImage[][] sprites;
    /**
     * Resource name per sprite id, read by initSprites; for numbered-file sprites loadSprite
     * appends "_" plus the frame number and ".png".
     */
    private static String[] names;
    /**
     * Per sprite, one byte array per extra frame entry: two bytes are a transformation and a
     * source frame index, three bytes are a marker, a body frame index and a hand frame index.
     */
    private static byte[][][] sprites_infos;
    /**
     * Three bytes per sprite id: tile width, tile height (both read as unsigned) and the count of
     * extra entries in sprites_infos.
     */
    private static byte[] sprite_sizes;
    public  static final short BITMAP_CHAR_WIDTH = 5;
    public  static final short BITMAP_CHAR_HEIGHT = 9;
    /**
     * Digit frames are indexed by a character's code minus this first index, so '0' through '9'
     * select frames 0 to 9 of SPR_NUMS.
     */
    public  static final short BITMAP_CHAR_FIRST_INDEX = 48;
    public  static final short BITMAP_CHAR_LAST_INDEX = 57;
    public  static final byte MAX_ARTEFACT = 10;
    public  static final byte MAX_PARTICLES = 0;
    public  static final byte MAX_WATER_DROPS = 0;
    public  static final byte MAX_SNOW = 0;
    public  static final byte MAX_AIR_STRIKE = 4;
    public  static byte FIX_BOTTOM_LINES = 0;
    /**
     * Background fill color and the vertical band for the background, computed by loadLevel for
     * the current environment.
     */
    public  static int bg_color;
    public  static int bg_startY;
    public  static int bg_endY;
    public  static final byte[] SGFX_GENERAL;
    public  static final byte[] SGFX_MENU;
    public  static final byte[] SGFX_GAME;
    public  static final byte[] SGFX_GAME_STORY;
    public  static final byte[] SGFX_GAME_SKIRMISH;
    public  static final byte[] SGFX_BOSS_1;
    public  static final byte[] SGFX_BOSS_2;
    public  static final byte[] SGFX_ALLENV;
    /**
     * True while the shared gameplay sprites are loaded; loadMenu clears it so the next loadLevel
     * loads them again.
     */
    public  static boolean gameLoaded;
    public  static final boolean FREEPIXS = true;
    public  static final byte BULLET_TIME_FX_COUNT = 30;
    /**
     * Shortcuts to frames of the current level's environment, set by loadLevel, with null meaning
     * that layer is absent.
     */
    public static DeviceImage cached_spawn_arrow;
    public static DeviceImage cached_clouds;
    public static DeviceImage cached_bg_1;
    public static DeviceImage cached_bg_2;
    public static DeviceImage[] cached_tiles_i;
    public  static final byte THEME_MAIN = 0;
    public  static final byte THEME_OUT1 = 1;
    public  static final byte THEME_OUT2 = 2;
    public  static final byte THEME_IN1 = 3;
    public  static final byte THEME_IN2 = 4;
    public  static final byte THEME_BOSS = 5;
    public  static final byte THEME_AMOUNT = 1;
    /**
     * Music state: bass_activePlayer is the one Player that is playing, bass_last is the last
     * requested track (-1 means none) and bass_playing tells whether that track is running.
     */
    private static Player[] bass_sounds;
    private static Player bass_activePlayer;
    public static int bass_last;
    public static boolean bass_playing;
    public static boolean muteSound;
    public static String instructions;

    /**
     * Draws msg horizontally centred on x, first in the outline color at the four diagonal
     * one-pixel offsets, then in the second color at the exact position, so the text gets a
     * one-pixel border.
     */
    public static void draw_textOutline(Graphics g, String msg, int x, int y) {
        g.setColor(276381837);
        g.drawString(msg, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(msg, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(msg, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(msg, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(msg, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Updates a running checksum with one byte, least significant bit first: the byte is XORed
     * into the low eight bits, then eight rounds shift right by one and XOR in the constant
     * whenever the bit shifted out was 1.
     */
    private static int crcByte(byte byteIn, int crc) {
        int b = crc;
        b ^= byteIn & 255;

        for(int i = 0; i < 8; ++i) {
            if ((b & 1) != 0) {
                b = b >>> 1 ^ -306674912;
            } else {
                b >>>= 1;
            }
        }

        return b;
    }

    /**
     * Loads a whole image by resource name. If loading throws, the error is ignored and image
     * stays null with width and height 0.
     */
    public DeviceImage(String name) {
        this.doClip = false;
        this.doClip2 = false;
        this.transformation = 0;
        this.transformation2 = 0;
        // Publishes the resource name and requests a repaint before the load starts.
        DeviceUtils.info = name;
        DeviceUtils.instance.repaintAll();

        try {
            this.image = GameStage.getResourceAsImage(name);
            // Sizes are stored through a short cast, so dimensions stay within the short range.
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Makes a frame that is the width by height rectangle at (x, y) of another frame's image; the
     * image is shared and doClip is switched on.
     */
    public DeviceImage(DeviceImage image, int x, int y, int width, int height) {
        this.doClip = false;
        this.doClip2 = false;
        this.transformation = 0;
        this.transformation2 = 0;
        this.image = image.image;
        this.width = (short)width;
        this.height = (short)height;
        this.tileX = (short)x;
        this.tileY = (short)y;
        this.doClip = true;
    }

    /**
     * Centres the frame on the screen; subtraction binds tighter than the shift, so a
     * 100-pixel-wide frame on a 176-pixel screen gets x = (176 - 100) >> 1 = 38.
     */
    public void drawImageCenter(Graphics g) {
        this.drawImage(g, DeviceUtils.width - this.width >> 1, DeviceUtils.height - this.height >> 1);
    }

    /**
     * Draws the frame with its top-left corner at (x, y).
     */
    public void drawImage(Graphics g, int x, int y) {
        if (this.doClip) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // The clip becomes the tile rectangle, cut on the right and bottom to the current
            // clip, so when the whole sheet is drawn shifted by the tile offset only the tile
            // shows.
            g.clipRect(x, y, Math.min(x + this.width, oldClipX + oldClipW) - x, Math.min(y + this.height, oldClipY + oldClipH) - y);
            if (this.transformation == 0) {
                // The sheet is placed so that the tile's corner lands on (x, y); for example, a
                // tile at (16, 16) drawn at (50, 40) puts the sheet at (34, 24).
                g.drawImage(this.image, x - this.tileX, y - this.tileY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Transformed tiles are cut straight from the sheet with drawRegion; the clip
                // still keeps the result inside the width by height box at (x, y).
                g.drawRegion(this.image, this.tileX, this.tileY, this.width, this.height, transformations[this.transformation], x, y, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the caller's clip so later drawing on the same Graphics is not confined to
            // this tile.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else if (this.transformation == 0) {
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // A transformed whole image is drawn as the region from (0, 0) with the stored size.
            g.drawRegion(this.image, 0, 0, this.width, this.height, transformations[this.transformation], x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Copies a frame, including any second layer, and ORs the extra transformation into the
     * source's own; for example, a source with 1 plus an extra 2 gives index 3, which the table
     * maps to TRANS_ROT180.
     */
    public DeviceImage(DeviceImage image, int transformation) {
        this.doClip = false;
        this.doClip2 = false;
        this.transformation = 0;
        this.transformation2 = 0;
        this.image = image.image;
        this.width = image.width;
        this.height = image.height;
        this.tileX = image.tileX;
        this.tileY = image.tileY;
        this.doClip = image.doClip;
        this.image2 = image.image2;
        this.tileX2 = image.tileX2;
        this.tileY2 = image.tileY2;
        this.doClip2 = image.doClip2;
        this.transformation = (byte)(image.transformation | transformation);
    }

    /**
     * Copies only the first layer, so the copy has no image2 and drawImageMixed draws just this
     * one layer.
     */
    public DeviceImage(DeviceImage image) {
        this.doClip = false;
        this.doClip2 = false;
        this.transformation = 0;
        this.transformation2 = 0;
        this.image = image.image;
        this.width = image.width;
        this.height = image.height;
        this.tileX = image.tileX;
        this.tileY = image.tileY;
        this.doClip = image.doClip;
    }

    /**
     * Builds a two-layer frame from two frames of the same array: the hand frame supplies the top
     * layer with size and transformation, and the body frame supplies image2, drawn underneath.
     * The body layer is clipped with the hand frame's width and height.
     */
    public DeviceImage(DeviceImage[] frames, byte bodyId, byte handId) {
        this.doClip = false;
        this.doClip2 = false;
        this.transformation = 0;
        this.transformation2 = 0;
        this.transformation = frames[handId].transformation;
        this.width = frames[handId].width;
        this.height = frames[handId].height;
        this.image = frames[handId].image;
        this.tileX = frames[handId].tileX;
        this.tileY = frames[handId].tileY;
        this.doClip = frames[handId].doClip;
        this.image2 = frames[bodyId].image;
        this.tileX2 = frames[bodyId].tileX;
        this.tileY2 = frames[bodyId].tileY;
        this.doClip2 = frames[bodyId].doClip;
        this.transformation2 = frames[bodyId].transformation;
    }

    /**
     * Paints the second layer first, with the same clip-or-drawRegion rules as drawImage, then the
     * first layer on top at the same position.
     */
    public void drawImageMixed(Graphics g, int x, int y) {
        if (this.image2 != null) {
            if (this.doClip2) {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                g.clipRect(x, y, Math.min(x + this.width, oldClipX + oldClipW) - x, Math.min(y + this.height, oldClipY + oldClipH) - y);
                if (this.transformation2 == 0) {
                    g.drawImage(this.image2, x - this.tileX2, y - this.tileY2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(this.image2, this.tileX2, this.tileY2, this.width, this.height, transformations[this.transformation2], x, y, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            } else if (this.transformation2 == 0) {
                g.drawImage(this.image2, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(this.image2, 0, 0, this.width, this.height, transformations[this.transformation2], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        this.drawImage(g, x, y);
    }

    /**
     * Builds and caches the frame array for one sprite id; an id that is already loaded is left
     * alone, so repeated calls cost nothing. Each actual load advances GameStage.loadingCnt by
     * one.
     */
    public static final void loadSprite(int id) {
        DeviceImage[] frames = null;
        int i = 0;
        if (sprites[id] == null) {
            ++GameStage.loadingCnt;
            // Numbered-file sprites are recognised by a first extra entry whose first byte is 32
            // or 64; that entry's second byte is the frame count, halved for 64.
            if (sprite_sizes[id * 3 + 2] > 0 && (sprites_infos[id][0][0] == 32 || sprites_infos[id][0][0] == 64)) {
                // frames are stored as separate numbered image files
                i = sprites_infos[id][0][1];
                if (sprites_infos[id][0][0] == 64) {
                    i /= 2;
                }

                // The first entry is a marker rather than a frame, hence one slot fewer than the
                // extra entry count.
                frames = new DeviceImage[i + (sprite_sizes[id * 3 + 2] - 1)];

                for(int j = 0; j < i; ++j) {
                    frames[j] = new DeviceImage(names[id] + "_" + j + ".png");
                }
            } else {
                // Otherwise one sheet is loaded and cut into a grid of equal tiles.
                DeviceImage image = new DeviceImage(names[id]);
                int parts_w = sprite_sizes[id * 3];
                int parts_h = sprite_sizes[id * 3 + 1];
                // Tile sizes are stored as signed bytes, so adding 256 to negative values reads
                // them as 0 to 255.
                if (parts_w < 0) {
                    parts_w += 256;
                }

                if (parts_h < 0) {
                    parts_h += 256;
                }

                int parts_x = 1;
                // A tile size of 0, or one not smaller than the image, leaves a single column (or
                // row), so the whole image becomes one frame.
                if (parts_w < image.width && parts_w != 0) {
                    parts_x = image.width / parts_w;
                }

                int parts_y = 1;
                if (parts_h < image.height && parts_h != 0) {
                    parts_y = image.height / parts_h;
                }

                // Tiles are numbered row by row: a 64 by 32 sheet with 16 by 16 tiles gives 4
                // columns and 2 rows, 8 frames, and frame 5 is row 1, column 1, at (16, 16).
                i = parts_x * parts_y;
                frames = new DeviceImage[i + sprite_sizes[id * 3 + 2]];
                // A single tile keeps the loaded frame itself, with no clipping.
                if (i == 1) {
                    frames[0] = image;
                } else {
                    for(int row = 0; row < parts_y; ++row) {
                        for(int j = 0; j < parts_x; ++j) {
                            frames[row * parts_x + j] = new DeviceImage(image, j * parts_w, row * parts_h, parts_w, parts_h);
                        }
                    }
                }

                // The grid frames keep the shared Image, so dropping this wrapper frees nothing
                // they need.
                image = null;
            }

            int parts_tmp = 0;

            // Extra frames are appended after the base frames, in catalogue order, and may refer
            // to any base frame by index.
            for(int iterator = 0; iterator < sprite_sizes[id * 3 + 2]; ++iterator) {
                // For marker 64 the entry at position 0 is the marker itself, so the remaining
                // extra frames shift down by one slot.
                if (sprites_infos[id][0][0] == 64) {
                    parts_tmp = -1;
                }

                if (sprites_infos[id][iterator].length == 2) {
                    // Two-byte entries make a transformed copy of an existing frame; this is
                    // skipped for marker 32 sprites and for the marker entry of a 64 sprite.
                    if (sprites_infos[id][0][0] != 32 && (sprites_infos[id][0][0] != 64 || iterator != 0)) {
                        try {
                            frames[i + iterator + parts_tmp] = new DeviceImage(frames[sprites_infos[id][iterator][1]], sprites_infos[id][iterator][0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Three-byte entries make a composite of a body frame and a hand frame from
                    // the frames already in the array.
                    frames[i + iterator + parts_tmp] = new DeviceImage(frames, sprites_infos[id][iterator][1], sprites_infos[id][iterator][2]);
                }
            }

            sprites[id] = frames;
        }

    }

    /**
     * Reads the sprite catalogue once; later calls return at once because sprites is already set.
     * The catalogue starts with one byte, then for every sprite a UTF name, tile width, tile
     * height, extra entry count and the extra entries.
     */
    public static final void initSprites(int sprite_cached_amount) throws Exception {
        if (sprites == null) {
            GameStage.glInitCacheImage(sprite_cached_amount);
            sprites = new DeviceImage[SPR_AMOUNT][];
            names = new String[sprites.length];
            sprites_infos = new byte[sprites.length][][];
            sprite_sizes = new byte[sprites.length * 3];
            DataInputStream imgs_dis = new DataInputStream(GameStage.getResourceAsBAIS("spr_s60.dat"));
            GameStage.closeStream();
            byte version = imgs_dis.readByte();

            for(int i = 0; i < SPR_AMOUNT; ++i) {
                names[i] = imgs_dis.readUTF();
                sprite_sizes[i * 3] = imgs_dis.readByte();
                sprite_sizes[i * 3 + 1] = imgs_dis.readByte();
                sprite_sizes[i * 3 + 2] = imgs_dis.readByte();
                // The count is a signed byte, so only values from 1 to 127 create extra entries.
                int imgs_sub_amount = sprite_sizes[i * 3 + 2];
                if (imgs_sub_amount > 0) {
                    sprites_infos[i] = new byte[imgs_sub_amount][];

                    for(int j = 0; j < imgs_sub_amount; ++j) {
                        // Each entry is two bytes, and a first byte of 4 is followed by a third
                        // byte, which ends up at index 2 while the first two stay at 0 and 1.
                        short temp_byte = imgs_dis.readByte();
                        short temp_byte2 = imgs_dis.readByte();
                        if (temp_byte == 4) {
                            sprites_infos[i][j] = new byte[3];
                            sprites_infos[i][j][2] = imgs_dis.readByte();
                        } else {
                            sprites_infos[i][j] = new byte[2];
                        }

                        sprites_infos[i][j][0] = (byte)temp_byte;
                        sprites_infos[i][j][1] = (byte)temp_byte2;
                    }
                }
            }

            imgs_dis.close();
        }
    }

    /**
     * Draws a number string with the SPR_NUMS frames, left-padding it with '0' up to showMinDigits
     * characters. Only digits and ':' are expected, and SPR_NUMS must be loaded.
     */
    public static void drawBitmapString(Graphics g, String s, int x, int y, int showMinDigits) {
        int length;

        // Padding grows length with s; for example "7" with a minimum of 3 becomes "007", drawn at
        // x, x + 5 and x + 10.
        for(length = s.length(); length < showMinDigits; ++length) {
            s = "0" + s;
        }

        int i = 0;
        int xx = x;

        for(int i2 = 0; i2 < length; ++i2) {
            char c = s.charAt(i);
            // The colon uses frame 10 and takes one pixel less than a digit, so in "1:05" the
            // colon sits at x + 5, the 0 at x + 9 and the 5 at x + 14.
            if (c == ':') {
                sprites[SPR_NUMS][10].drawImage(g, xx, y);
                --xx;
            } else {
                sprites[SPR_NUMS][c - BITMAP_CHAR_FIRST_INDEX].drawImage(g, xx, y);
            }

            xx += BITMAP_CHAR_WIDTH;
            ++i;
        }

    }

    /**
     * Drops every listed sprite so its frames can be collected; a later loadSprite reloads them
     * from the resources.
     */
    public static void sgfx_free(byte[] spriteArray) {
        for(int i = 0; i < spriteArray.length; ++i) {
            sprites[spriteArray[i]] = null;
        }

        System.gc();
    }

    /**
     * Loads every listed sprite; ids already loaded, or listed twice, are skipped by loadSprite.
     */
    public static void sgfx_read(byte[] spriteArray) {
        for(int i = 0; i < spriteArray.length; ++i) {
            loadSprite(spriteArray[i]);
        }

    }

    /**
     * Frees all level and gameplay groups before loading the menu group, and clears gameLoaded so
     * the next loadLevel reloads the shared gameplay sprites.
     */
    public static void loadMenu() {
        sgfx_free(SGFX_ALLENV);
        sgfx_free(SGFX_BOSS_1);
        sgfx_free(SGFX_BOSS_2);
        sgfx_free(SGFX_GAME);
        sgfx_free(SGFX_GAME_SKIRMISH);
        sgfx_free(SGFX_GAME_STORY);
        sgfx_read(SGFX_MENU);
        gameLoaded = false;
    }

    /**
     * Marks the body sprite's name in GameStage.notToFree before loading the generic group and the
     * body sprite, whose frames back both body arrays. An exception while loading the body is
     * ignored.
     */
    public static void loadGenericPictures() {
        GameStage.notToFree = names[SPR_BODY];
        sgfx_read(SGFX_GENERAL);

        try {
            loadSprite(SPR_BODY);
            body_blue = sprites[SPR_BODY];
            body_red = sprites[SPR_BODY];
        } catch (Exception e) {
        }

    }

    /**
     * Prepares sprites for the current level: environment and boss sprites are always freed first,
     * and the shared gameplay group plus the story or skirmish group load only on the first level
     * after the menu. Then the current environment's backgrounds, tiles and boss sprites load.
     */
    public static void loadLevel() throws Exception {
        sgfx_free(SGFX_ALLENV);
        sgfx_free(SGFX_BOSS_1);
        sgfx_free(SGFX_BOSS_2);
        if (!gameLoaded) {
            sgfx_free(SGFX_MENU);
            sgfx_free(SGFX_BOSS_1);
            sgfx_free(SGFX_BOSS_2);
            sgfx_read(SGFX_GAME);
            gameLoaded = true;
            if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_STORY) {
                sgfx_read(SGFX_GAME_STORY);
            } else {
                sgfx_read(SGFX_GAME_SKIRMISH);
            }

            gameLoaded = true;
        }

        // SPR_SPAWN belongs to SGFX_GAME, so it is loaded by the time this runs.
        cached_spawn_arrow = sprites[SPR_SPAWN][0];
        cached_clouds = null;
        cached_bg_1 = null;
        cached_bg_2 = null;
        cached_tiles_i = null;
        // The table color holds only for an environment not matched below; each matched case
        // replaces it.
        bg_color = MovingObject.BG_COLOR[InGame.LEVEL_ENV];
        switch (InGame.LEVEL_ENV) {
            case InGame.LEVEL_ENV_OUTSIDE_1:
                // Only OUTSIDE_1 loads the first boss group and only INSIDE_2 loads the second;
                // both inside environments have just one background layer.
                sgfx_read(SGFX_BOSS_1);
                loadSprite(SPR_BG_1_0);
                loadSprite(SPR_BG_1_1);
                loadSprite(SPR_T_1);
                cached_bg_1 = sprites[SPR_BG_1_0][0];
                cached_bg_2 = sprites[SPR_BG_1_1][0];
                cached_tiles_i = sprites[SPR_T_1];
                bg_color = 15324246;
                break;
            case InGame.LEVEL_ENV_OUTSIDE_2:
                loadSprite(SPR_BG_2_0);
                loadSprite(SPR_BG_2_1);
                loadSprite(SPR_T_2);
                cached_bg_1 = sprites[SPR_BG_2_0][0];
                cached_bg_2 = sprites[SPR_BG_2_1][0];
                cached_tiles_i = sprites[SPR_T_2];
                bg_color = 10500120;
                break;
            case InGame.LEVEL_ENV_INSIDE_1:
                loadSprite(SPR_BG_3_1);
                loadSprite(SPR_T_3);
                loadSprite(SPR_HEAVYUNIT);
                cached_bg_1 = null;
                cached_bg_2 = sprites[SPR_BG_3_1][0];
                cached_tiles_i = sprites[SPR_T_3];
                bg_color = 1908012;
                break;
            case InGame.LEVEL_ENV_INSIDE_2:
                loadSprite(SPR_HEAVYUNIT);
                sgfx_read(SGFX_BOSS_2);
                loadSprite(SPR_BG_4_1);
                loadSprite(SPR_T_4);
                cached_bg_1 = null;
                cached_bg_2 = sprites[SPR_BG_4_1][0];
                cached_tiles_i = sprites[SPR_T_4];
                bg_color = 87552;
        }

        // cached_clouds is set to null above and not changed since, so bg_startY comes out 0 here.
        bg_startY = cached_clouds == null ? 0 : cached_clouds.height;
        // With a front background layer the band ends BG_OFFSETS[env] pixels above the screen
        // bottom; without one it runs to the full screen height.
        bg_endY = cached_bg_1 == null ? DeviceUtils.height : DeviceUtils.height - MovingObject.BG_OFFSETS[InGame.LEVEL_ENV];
    }

    /**
     * Asks Manager for a MIDI Player with no stream, discards the result and ignores any
     * exception.
     */
    public static void bass_fixFlashBug() {
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {
        }

    }

    /**
     * Adds one loading step whether sound is on or off: one for the disabled case, otherwise one
     * for each slot of the single-slot player array.
     */
    public static void bass_init() {
        try {
            if (!SOUND_ACTIVATED) {
                ++GameStage.loadingCnt;
                return;
            }

            bass_sounds = new Player[1];

            for(int i = 0; i < bass_sounds.length; ++i) {
                ++GameStage.loadingCnt;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts bass_last again if nothing is playing, for example after a mute or a bass_stop.
     */
    public static void bass_continue() {
        if (!bass_playing) {
            bass_play(bass_last);
        }

    }

    /**
     * While sound is disabled or muted only the request is remembered, so bass_continue can start
     * it later. Otherwise a new Player is created only when the track changes or nothing is
     * playing; -1 stops nothing and starts nothing.
     */
    public static void bass_play(int sound) {
        if (!SOUND_ACTIVATED || muteSound) {
            bass_last = sound;
        } else {
            if (bass_last != sound || !bass_playing) {
                bass_last = sound;
                if (sound == -1) {
                    return;
                }

                try {
                    bass_stop();
                    // Any id other than -1 loads the same 1.mid resource; the old Player is
                    // stopped first, so at most one Player exists.
                    bass_activePlayer = Manager.createPlayer(DeviceUtils.instance.getClass().getResourceAsStream("1.mid"), "audio/midi");
                    bass_activePlayer.realize();
                    bass_activePlayer.prefetch();
                    // A loop count of -1 repeats the track until it is stopped.
                    bass_activePlayer.setLoopCount(-1);
                    bass_activePlayer.start();
                    // Set only after start succeeds; on any Throwable bass_playing stays false, so
                    // the next bass_play or bass_continue tries again.
                    bass_playing = true;
                } catch (Throwable e) {
                }

            }
        }
    }

    public static void bass_stop() {
        // Cleared even when sound is disabled, so bass_continue always sees the stopped state.
        bass_playing = false;
        if (!SOUND_ACTIVATED) {
        } else {
            try {
                if (bass_activePlayer != null) {
                    bass_activePlayer.stop();
                    // Releases the Player's resources and drops the reference, so the next
                    // bass_play creates a fresh Player.
                    bass_activePlayer.deallocate();
                    bass_activePlayer = null;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Builds the help text by replacing the placeholders %F, %M, %J, %B, %L, %D, %Q and %W in
     * HELP_TEXT, innermost first, with the matching key descriptions from OObject; for example "%F
     * fires" becomes the fire-key text followed by " fires".
     */
    public static final void initInstructions() {
        instructions = OObject.replace(OObject.replace(OObject.replace(OObject.replace(OObject.replace(OObject.replace(OObject.replace(OObject.replace(OObject.get(OObject.HELP_TEXT), "%F", OObject.get(OObject.KEYS_FIRE)), "%M", OObject.get(OObject.KEYS_MOVE)), "%J", OObject.get(OObject.KEYS_JUMP)), "%B", OObject.get(OObject.KEYS_BULLET)), "%L", OObject.get(OObject.KEYS_MENU)), "%D", OObject.get(OObject.KEYS_MECH)), "%Q", OObject.get(OObject.KEYS_JUMP_LEFT)), "%W", OObject.get(OObject.KEYS_JUMP_RIGHT));
    }

    static {
        // The index is a transformation value: 1 mirror, 2 mirror with 180-degree rotation, 3
        // 180-degree rotation, 8 and 16 the two quarter turns; every other index up to 16 holds 0,
        // which is Sprite.TRANS_NONE.
        transformations = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, 0, 0, 0, 0, Sprite.TRANS_ROT270, 0, 0, 0, 0, 0, 0, 0, Sprite.TRANS_ROT90};
        // Sprite groups loaded and freed as units: GENERAL stays loaded, MENU is for the menu,
        // GAME, STORY and SKIRMISH for play, BOSS_1 and BOSS_2 for boss levels, ALLENV for the
        // per-environment backgrounds and tiles.
        SGFX_GENERAL = new byte[]{SPR_ARROW, SPR_BODY, SPR_H01, SPR_H02, SPR_H03, SPR_H04, SPR_H05, SPR_H06, SPR_H07, SPR_H08, SPR_H09, SPR_LINEFX, SPR_MENU_ARROW, SPR_PRESSANYKEY, SPR_TOOLTIPS, SPR_NUMS};
        SGFX_MENU = new byte[]{SPR_MENU_BG, SPR_MTILES, SPR_MENULOGO, SPR_SELECT, SPR_SELECT2, SPR_BG_1_1, SPR_BG_2_1, SPR_PORTRAITS, SPR_CHAR};
        SGFX_GAME = new byte[]{SPR_BULLET, SPR_BULLET2, SPR_BULLET3, SPR_BULLETTIMEICON, SPR_CANNONBALL, SPR_DEBRIS, SPR_ENEMY_BULLET, SPR_ENEMY_GRANADE, SPR_ENEMYFIRE, SPR_EXPL_GREEN, SPR_EXPL_RED, SPR_GRANADE, SPR_GUN, SPR_GUNFIRE, SPR_HEALTH, SPR_POWERUPS, SPR_QUAD, SPR_ROCKET, SPR_SHIELD, SPR_SMOKE, SPR_SNOW, SPR_SNOW, SPR_WEAPON_SELECTED, SPR_SPAWN};
        SGFX_GAME_STORY = new byte[]{SPR_CRATE, SPR_EGG, SPR_FLYINGALIENS, SPR_FLYINGROBOT, SPR_FREEZER, SPR_HELI, SPR_HELIB, SPR_LIGHTENEMY, SPR_MBODY, SPR_MLEGS, SPR_ROLLINGENEMY, SPR_SAT, SPR_SAT_SHOT, SPR_STATIONARYGUN};
        SGFX_GAME_SKIRMISH = new byte[]{SPR_CLOCK, SPR_DOM, SPR_FLAGS, SPR_PADS, SPR_SCOREBOARD};
        SGFX_BOSS_1 = new byte[]{SPR_BOSS1};
        SGFX_BOSS_2 = new byte[]{SPR_BBODY, SPR_BHAND, SPR_BHEAD, SPR_BHIT, SPR_BRING};
        SGFX_ALLENV = new byte[]{SPR_BG_1_0, SPR_BG_1_1, SPR_BG_2_0, SPR_BG_2_1, SPR_BG_3_1, SPR_BG_4_1, SPR_T_1, SPR_T_2, SPR_T_3, SPR_T_4};
        // -1 means no track has been requested yet, so bass_play returns early and bass_continue
        // plays nothing.
        bass_last = -1;
    }
}

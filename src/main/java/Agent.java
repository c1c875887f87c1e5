/*
 * Drives every actor in the game (the human player, skirmish and story bots, table-driven enemies
 * and the three bosses) by turning a per-tick key bitmask into movement, animation and weapon
 * state. Each tick() picks the keys: ai_main returns the input buffer for the player, or asks the
 * matching AI routine for everyone else. That routine is rule tables over ai_sensors for enemies,
 * A* next-hop tables through ai_moveAStar for bots, and pattern state machines for bosses. The
 * keys then steer the body and feed tickWeapon, whose IDLE, PRE, FIRE and POST cycle calls shoot
 * and doTheShoot. Agents share the game object, the static ai_sensors scratch array and the static
 * HUD caches. Positions are fixed point with 1024 units per pixel and 16384 per map column.
 */
import javax.microedition.lcdui.Graphics;

public class Agent extends MovingObject {
    /**
     * Static last-drawn HUD values, compared in additionalDraw to decide whether the top bar needs
     * repainting. Starting at -1 forces a repaint on the first draw.
     */
    public static long prevScore = -1;
    public static int prevLife = -1;
    public static int prevWeapon = -1;
    public static int prevLifes = -1;
    public static final int HUD_COLOUR = 0x111A44;
    /**
     * Set by additionalDraw when a cached HUD value changes, and cleared once the bar has been
     * painted. Being static, it is shared by all agents, but only the local player sets it.
     */
    public static boolean updateHud;
    public boolean showWeapon = true;
    public boolean ai_closer_friend_test = true;
    /**
     * ai_canFire and ai_enemySpotted are rewritten on each ai_main call and then read as sensors
     * 12 and 13 by ai_changeState. bot_gotFlag is read by tick to slow carriers and by preDraw to
     * draw the flag.
     */
    public boolean ai_checkOnlyOnNode, ai_canFire, ai_enemySpotted, bot_gotFlag;
    public boolean ai_isFiring, tracked;
    public boolean useWalker;
    public boolean weapon_shake = true;
    public boolean weapon_make_smoke;
    public boolean weapon_auto;
    public boolean weapon_must_wait;
    public boolean weapon_createParticle;
    /**
     * agent_type is the constructor's p_type minus 3 and indexes the enemy tables. agent_behaviour
     * picks the table row for enemies; for players and bots it doubles as the death and respawn
     * phase handled in tick.
     */
    public byte agent_type, agent_behaviour;
    public byte specialMode;
    /**
     * Aura radius used while a special mode runs. tick grows it one step per 30 ms and shrinks it
     * in the second half of the mode's duration.
     */
    public byte specialMode_radius;
    public byte specialMode_startFrame;
    public byte bot_behaviour;
    public byte bot_fixedTimer;
    /**
     * Current step of a boss's state machine in boss_ai. A value of -1 means the boss is dying,
     * and preDraw also uses it as the head frame.
     */
    public byte boss_pattern;
    public byte boss_fires_remaining;
    public byte special_mode;
    public byte stationary_nextMode;
    public byte track_event;
    /**
     * One of the PLAYER_TYPE_ constants. It decides whether ai_main reads input, runs boss AI, bot
     * AI or enemy AI, and whether tick lets the agent act outside the playing state.
     */
    public byte type = 0;
    public byte curWeapon = 0;
    /**
     * Fallback weapon that tickWeapon and resetPlayer restore when ammo runs out. newWeapon resets
     * it to 0 and oldAmmo to -1 on each call.
     */
    public byte oldWeapon = 0;
    /**
     * Holds one of the WEAPON_STATUS_ values, advanced by tickWeapon in the order IDLE, PRE, FIRE,
     * POST, IDLE.
     */
    public byte weapon_status = 0;
    public byte weapon_anchor_x;
    public byte weapon_anchor_y;
    public short specialMode_angle;
    public int deaths, kills, hitPointsLost, hitPointsTaken;
    public int player_xMove, player_yMove;
    public int lives;
    public int ai_searchDistance, ai_fireDistance, ai_fire_delay_firing, ai_fire_delay_between;
    public int ai_best_enemy_x, ai_best_enemy_y, ai_best_enemy_dist;
    public int ai_closer_friend_dist;
    /**
     * Reused by role: the toilet boss keeps its facing value here (2 or 5); bots in domination
     * keep the fire keys that are replayed during bot_fixedTimer.
     */
    public int bot_fixedFire;
    public int boss_param1;
    public int enemy_add_y_dir = -1;
    /**
     * skirmish_protect_tempo rations bot fire in ai_main, which allows fire only while it is zero
     * or positive. skirmish_playerNumber is the bot's slot in game.skirmish_players.
     */
    public int skirmish_protect_tempo, skirmish_playerNumber;
    /**
     * Set to 0 when a jump starts. tick refills it only when the agent is on the ground and the
     * jump key is released, so holding jump does not bounce.
     */
    public int jumpsLeft = 1;
    public int track_targetX;
    public int weapon_shake_amplitudeX;
    public int weapon_shake_amplitudeY;
    public int weapon_shake_offsX;
    public int weapon_shake_offsY;
    /**
     * A value of -1 means unlimited: shoot decrements it only when it is not -1, and the IDLE
     * state treats 0 as empty.
     */
    public int curAmmo = -1;
    public int oldAmmo = -1;
    /**
     * Frame of the animated enemy or satellite muzzle. -1 means no animation is running;
     * tickWeapon steps it every 100 ms and fires at a fixed frame.
     */
    public int enemy_weapon_frame = -1;
    public long curShakeDelay;
    /**
     * Millisecond timestamps. The specialMode ones come from InGame.playingTime; the ai ones come
     * from OObjectTime, the per-team clock set in tick.
     */
    public long specialMode_initTime, specialMode_lastTime1, specialMode_lastTime2, ai_lastFireTime, ai_lastWaitTime;
    public long enemy_last_add_y;
    public long stationary_last_move;
    public long weapon_delay_pre;
    public long weapon_delay_fire;
    public long weapon_delay_post;
    public long weapon_delay_pause;
    public long weapon_delay_curTime;
    /**
     * Shots per trigger pull. tickWeapon copies it into weapon_shoot_current when a burst starts,
     * and shoot counts that copy down.
     */
    public long weapon_shoot_amount = 1;
    public long weapon_shoot_current;
    public long enemy_weapon_time;
    public OObject agent_spawner, agent_enemyObject, bot_OOtarget;
    public Agent ai_closer_friend, ai_best_enemy, bot_assigned_enemy, bot_other_enemy, bot_enemy1, bot_enemy2, bot_teamate;
    public MovingObject bot_assigned_bonus, skirmish_dom_ctrlPt, bot_fixedDecision, walker_object;
    /**
     * Static scratch vector shared by every agent. ai_changeState refills the indices it uses
     * before reading them, so values from another agent's call never carry over.
     */
    public static final boolean ai_sensors[] = new boolean[35];
    public DeviceImage[] weapon_images;
    public byte[] weapon_frames_pre;
    public byte[] weapon_frames_fire;
    public byte[] weapon_frames_post;
    public byte[] weapon_frames_cur;
    /**
     * Grows while a light or heavy unit stays off camera. blocked_fix removes the unit once it
     * passes BLOCK_FIX_DELAY.
     */
    private long blocked_fix_timer = 0;
    public static final long BLOCK_FIX_DELAY = 15000;

    /**
     * Starts or ends a special mode, turning bullet time off either way. The three timers are
     * back-dated by 100 so tick starts the aura's frame and angle steps right away, and the radius
     * restarts at 1.
     */
    public void sm_set(final byte p_sm) {
        game.bulletTime_disable();
        specialMode = p_sm;
        specialMode_lastTime2 = specialMode_lastTime1 = specialMode_initTime = InGame.playingTime - 100;
        specialMode_startFrame = 0;
        specialMode_radius = 1;
    }

    /**
     * Builds an enemy or boss of table type p_type, adds it to p_container and places it in
     * TEAM_B. Bosses are configured case by case and return early; ordinary enemies read speed,
     * ranges, delays, life and weapon from the pre_enemy tables, using agent_behaviour as the row.
     */
    public Agent(final OObject agent_spawner, final OObject agent_enemyObject, final byte p_type, byte agent_behaviour, final int p_posX, final int p_posY, final OObject p_container) {
        type = PLAYER_TYPE_ENEMY;
        this.agent_type = (byte) (p_type - 3);
        this.agent_behaviour = agent_behaviour;
        this.agent_spawner = agent_spawner;
        this.agent_enemyObject = agent_enemyObject;
        container = p_container;
        // The agent joins the container list before init runs, so the list already holds it while
        // it is being set up.
        p_container.addElementBefore(this, null);
        TEAM = TEAM_B;
        // Boss types sit at or above ENEMY_BOSS_TOILET. The early return below skips the per-type
        // enemy tables, which are not used for them.
        if (this.agent_type >= ENEMY_BOSS_TOILET) {
            // bosses
            type = PLAYER_TYPE_BOSS;
            switch (this.agent_type) {
                case ENEMY_BOSS_TOILET:
                    frm_body = DeviceImage.sprites[DeviceImage.SPR_BOSS1];
                    isAnimated = false;
                    createSmoke = true;
                    isGravityApplicable = false;
                    showWeapon = true;
                    weapon_createParticle = true;
                    player_xMove = player_yMove = 0;
                    hitDelay = 230;
                    anime_delay = 70;
                    // For this boss bot_fixedFire doubles as its facing. additionalDraw and
                    // boss_ai copy it into facing, and boss_ai toggles it between 2 and 5 when the
                    // boss crosses the screen.
                    bot_fixedFire = 2;
                    // Positions arrive in the 1024-per-pixel fixed point and are shifted down by
                    // 10 for init, together with the body size in pixels.
                    init(MO_TYPE_BOSS, p_posX >> 10, p_posY >> 10, 38, 41, true);
                    maxLife = life = 3000;
                    GRAVITY_USED = 1000;
                    weapon_anchor_x = 0;
                    weapon_anchor_y = 23;
                    // newWeapon runs after init so it reads the look-up tables with the final
                    // curWeapon and starts its delay timer from the current OObjectTime.
                    newWeapon(WEAPON_TYPE_ENEMY_GRENADE, -1);
                    boss_fires_remaining = -1;
                    game.boss_toilet = this;
                    break;
                case ENEMY_BOSS_MAITE:
                    frm_body = DeviceImage.sprites[DeviceImage.SPR_BHIT];
                    isAnimated = false;
                    createSmoke = false;
                    isGravityApplicable = false;
                    showWeapon = false;
                    weapon_createParticle = false;
                    player_xMove = player_yMove = 0;
                    hitDelay = 230;
                    anime_delay = 170;
                    init(MO_TYPE_BOSS, p_posX >> 10, p_posY >> 10, 29, 30, true);
                    // Moves the body to the right edge of the map test area and sets its height
                    // from the view. The shift binds after the subtraction, so with a viewHeight
                    // of 208 the result is (114 << 10) = 116736, less the body height.
                    posX = map_test_x_max - width;
                    posY = (game.viewHeight - 94 << 10) - height;
                    GRAVITY_USED = 500;
                    maxLife = 5000;
                    life = 5000;
                    boss_fires_remaining = -1;
                    game.boss_maite = this;
                    // The starting point becomes the centre of the orbit that ai_main traces for
                    // this boss on each call.
                    game.boss_startX = posX;
                    game.boss_startY = posY;
                    game.boss_initBigBoss();
                    newWeapon(WEAPON_TYPE_CANNONBALL, -1);
                    weapon_anchor_x = -6;
                    weapon_anchor_y = 56;
                    break;
                case ENEMY_BOSS_HAND:
                    frm_body = DeviceImage.sprites[DeviceImage.SPR_BHAND];
                    isAnimated = false;
                    createSmoke = false;
                    isGravityApplicable = false;
                    showWeapon = true;
                    weapon_createParticle = true;
                    player_xMove = player_yMove = 0;
                    init(MO_TYPE_BOSS, p_posX >> 10, p_posY >> 10, 24, 26, true);
                    posX = map_test_x_max - width;
                    posY = (game.viewHeight - 94 << 10) - height;
                    GRAVITY_USED = 150;
                    maxLife = -1;
                    life = -1;
                    boss_fires_remaining = -1;
                    weapon_anchor_x = -12;
                    weapon_anchor_y = 13;
                    newWeapon(WEAPON_TYPE_ENEMY_SINGLE_HIGH_LONG_LONG, -1);
                    // Random starting index into HAND_DELAYS. The idle hand steps through that
                    // table to time its random drifts around the body.
                    boss_param1 = randAbs(HAND_DELAYS.length);
                    break;
                default:
                    break;
            }
            return;
        }
        // Shift binds tighter than the comparison, so smoke is on only when the table value is 2
        // or 3.
        createSmoke = pre_enemy_createSmokeShadow[this.agent_type] >> 1 == 1;
        getNodes = true;
        // The collision width is the table width less 3 pixels. The height is taken as listed,
        // both at index type * 2 and type * 2 + 1.
        init(MO_TYPE_ENEMY, p_posX >> 10, p_posY >> 10, enemy_lut_sizes[this.agent_type * 2] - 3, enemy_lut_sizes[this.agent_type * 2 + 1], false);
        isAnimated = false;
        weapon_anchor_x = enemy_anchor[this.agent_type * 2];
        weapon_anchor_y = enemy_anchor[this.agent_type * 2 + 1];
        // Byte table row layout for an enemy: [0] weapon, [1] walk speed, [2] jump speed or flying
        // animation delay, [3] only-on-node flag, [4] rule table index read by ai_changeState.
        // Speeds are moved into fixed point with << 10.
        player_xMove = pre_enemy_byteChars[this.agent_type][agent_behaviour][1] << 10;
        player_yMove = pre_enemy_byteChars[this.agent_type][agent_behaviour][2] << 10;
        ai_checkOnlyOnNode = pre_enemy_byteChars[this.agent_type][agent_behaviour][3] == 1;

        // Short table row layout: [0] search and [1] fire distance (both in pixels, shifted to
        // fixed point), [2] burst length and [3] pause in ms, [4] maximum life.
        ai_searchDistance = pre_enemy_shortChars[this.agent_type][agent_behaviour][0] << 10;
        ai_fireDistance = pre_enemy_shortChars[this.agent_type][agent_behaviour][1] << 10;
        ai_fire_delay_firing = pre_enemy_shortChars[this.agent_type][agent_behaviour][2];
        ai_fire_delay_between = pre_enemy_shortChars[this.agent_type][agent_behaviour][3];
        maxLife = pre_enemy_shortChars[this.agent_type][agent_behaviour][4];
        life = maxLife;
        newWeapon(pre_enemy_byteChars[this.agent_type][agent_behaviour][0], -1);

        // Gives the enemy a unit speed sign toward the local player. That way sensors 1 and 2 in
        // ai_changeState already report a direction before the first real move.
        if (game.localPlayer != null) {
            if (posX < game.localPlayer.posX) {
                speedX = 1;
            } else {
                speedX = -1;
            }
        }

        switch (this.agent_type) {
            case ENEMY_FLYINGALIEN:
            case ENEMY_FLYINGROBOT:
                GRAVITY_USED = 200;
                initFrames((byte) 8);
                showWeapon = false;
                hitDelay = 250;
                frm_body = DeviceImage.sprites[this.agent_type == ENEMY_FLYINGROBOT ? DeviceImage.SPR_FLYINGROBOT : DeviceImage.SPR_FLYINGALIENS];
                static_frame = 2;
                addOffsetY = -3;
                weapon_createParticle = false;
                weapon_make_smoke = false;
                // Flying enemies read player_yMove in ai_main as the animation step delay in ms. A
                // table value of 3 becomes 3072, then 3072 * 20 >> 10 = 60 ms.
                player_yMove = player_yMove * 20 >> 10;
                break;
            case ENEMY_LIGHTUNIT:
                isAnimated = true;
                frm_body = DeviceImage.sprites[DeviceImage.SPR_LIGHTENEMY];
                initFrames((byte) 9);
                cur_frm = myFrames[0];
                curFrame = 0;
                anime_delay = 70;
                break;
            case ENEMY_HEAVYUNIT:
                isAnimated = true;
                frm_body = DeviceImage.sprites[DeviceImage.SPR_HEAVYUNIT];
                initFrames((byte) 10);
                cur_frm = myFrames[0];
                curFrame = 0;
                anime_delay = 70;
                break;
            case ENEMY_ROLLING:
                isAnimated = true;
                initFrames((byte) 19);
                showWeapon = false;
                hitDelay = 150;
                frm_body = DeviceImage.sprites[DeviceImage.SPR_ROLLINGENEMY];
                special_mode = 2;
                anime_delay = 80;
                break;
            case ENEMY_STATIONARY:
                isGravityApplicable = false;
                isFixed = true;
                frm_body = DeviceImage.sprites[DeviceImage.SPR_STATIONARYGUN];
                hitDelay = 150;
                // Lifts the turret by 2048 units, which is 2 pixels.
                posY -= 2048;
                showWeapon = false;
                break;
            case ENEMY_SATELLITE:
                GRAVITY_USED = 200;
                isGravityApplicable = false;
                isFixed = true;
                showWeapon = false;
                hitDelay = 250;
                frm_body = DeviceImage.sprites[DeviceImage.SPR_SAT];
                weapon_createParticle = false;
                weapon_make_smoke = false;
                player_xMove = player_yMove = 0;
                hitDelay = 230;
                anime_delay = 70;
                break;
            default:
                break;
        }
    }

    /**
     * Creates a skirmish or story bot on team A or team B, stored in the matching game team list.
     * With an unlimited search distance, every enemy found in ai_main is in range.
     */
    public Agent(int posX, int posY, byte frameId, boolean inA) {
        type = PLAYER_TYPE_BOT;
        if (inA) {
            TEAM = TEAM_A;
            player_initPlayer(MO_TYPE_PLAYER, posX, posY, game.team_a, frameId);
        } else {
            TEAM = TEAM_B;
            player_initPlayer(MO_TYPE_PLAYER, posX, posY, game.team_b, frameId);
        }
        ai_searchDistance = Integer.MAX_VALUE;
        ai_closer_friend_test = true;
    }

    /**
     * Creates an agent of the given type on team A, usually the local player, inside the supplied
     * container.
     */
    public Agent(byte p_type, int posX, int posY, OObject p_container, byte frameId) {
        type = p_type;
        TEAM = TEAM_A;
        player_initPlayer(MO_TYPE_PLAYER, posX, posY, p_container, frameId);
    }

    /**
     * Fills ai_sensors from this agent, its best enemy, the camera, the ground ahead and the
     * nearest friend, then runs the rule table picked by byte [4] of the enemy row. Each row that
     * matches adds its left, right, stop and jump votes. Right wins when it beats both left and
     * stop; otherwise left wins if it beats stop. With votes left 2, right 1, stop 1, the result
     * is LEFT. Fire stays on unless a matching row's fifth column cleared ai_canFire.
     */
    public int ai_changeState() {
        int thenLeft = 0, thenRight = 0, thenStop = 0, thenJump = 0;
        ensureLevelNode();
        // Node extent in map columns: posX is the node's first column, and static_life serves as
        // its width in columns.
        int node_left = levelNode.posX;
        int node_right = node_left + levelNode.static_life - 1;
        // Dividing by 16384 turns fixed-point x into a map column (16 pixels each). posX 40960
        // falls in column 2.
        int posX_settled = (posX + width2) / 16384;
        int posX_right = (posX + width) / 16384;
        int posX_left = posX / 16384;
        int posY_settled = posY / 16384;
        // Node hash 0 is handled as open ground. Its extent comes from the per-column ground side
        // arrays for the left column instead, with the left side moved in by one and clamped at 0.
        if (levelNode.hash == 0) {
            node_left = game.ground_leftSides[posX_left] + 1;
            node_right = game.ground_rightSides[posX_left];
            if (node_left < 0) {
                node_left = 0;
            }
        }

        ai_sensors[1] = speedX < 0;
        ai_sensors[2] = speedX > 0;
        ai_sensors[3] = speedX == 0;
        ai_sensors[4] = isAiring;
        ai_sensors[5] = abs(posX_settled - node_left) < 1;
        ai_sensors[6] = abs(posX_right - node_right) < 1;
        ai_sensors[7] = posX_settled == node_left;
        ai_sensors[8] = posX_right == node_right;
        ai_sensors[9] = life < 30;
        ai_sensors[10] = isHit;
        ai_sensors[11] = levelNode.hash == 0;
        ai_sensors[12] = ai_canFire;
        ai_sensors[13] = ai_enemySpotted;
        // Sensors 14 to 27 describe the best enemy found by ai_main: its life, motion, firing,
        // side, height, node and whether it is within the full or the half fire distance.
        if (ai_enemySpotted) {
            Agent enemy = ai_best_enemy;
            int enemy_x = ai_best_enemy_x;
            int enemy_y = ai_best_enemy_y;
            int enemy_dist = ai_best_enemy_dist;
            ai_sensors[14] = enemy.life < 30;
            ai_sensors[15] = enemy.speedX < 0;
            ai_sensors[16] = enemy.speedX > 0;
            ai_sensors[17] = enemy.weapon_status == WEAPON_STATUS_FIRE;
            ai_sensors[18] = enemy.isAiring;
            ai_sensors[19] = enemy.isHit;
            ai_sensors[20] = enemy_x <= this.posX;
            ai_sensors[21] = enemy_x >= this.posX;
            ai_sensors[22] = enemy_y > posY;
            ai_sensors[23] = enemy_y < posY;
            ai_sensors[24] = enemy.levelNode.hash == levelNode.hash;
            ai_sensors[25] = enemy_dist < ai_fireDistance;
            ai_sensors[26] = enemy_dist < ai_fireDistance / 2;
            ai_sensors[27] = enemy.levelNode.hash == 0;
        } else {
            // Cleared when no enemy is seen, because the static array may still hold another
            // agent's enemy values.
            for (int i = 14; i <= 27; i++) {
                ai_sensors[i] = false;
            }
        }
        ai_sensors[28] = facing == FACING_LEFT;
        ai_sensors[29] = facing == FACING_RIGHT;
        // When the agent faces toward the enemy's side, the screen-edge test on the opposite side
        // is widened by 20000 units. Sensor 30 or 31 then fires up to 20000 units before the agent
        // reaches that camera edge.
        int tolerance_right = 0;
        int tolerance_left = 0;
        if (ai_sensors[28] && ai_sensors[20]) {
            tolerance_right = 20000;
        } else if (ai_sensors[29] && ai_sensors[21]) {
            tolerance_left = 20000;
        }
        ai_sensors[30] = posX > game.camera_right - tolerance_right;
        ai_sensors[31] = posX + width < game.camera_left + tolerance_left;

        // is the ground tile ahead a slope
        ai_sensors[32] = false;
        // Sensor 32 looks at the tile in the agent's left column and row. If that tile is empty or
        // not blocking, it looks one column ahead in the facing direction (clamped at 0). Angle
        // codes 4 to 6 count when facing left and 1 to 3 when facing right.
        if (isOnGround) {
            byte groundTile = game.currentMap[posX_left][posY_settled];
            if (groundTile == -1 || !game.tiles_isBlockable[groundTile]) {
                int xCheck = posX_left + (ai_sensors[28] ? -1 : 1);
                if (xCheck < 0) {
                    xCheck = 0;
                }
                groundTile = game.currentMap[xCheck][posY_settled];
            }
            if (groundTile != -1 && game.tiles_isBlockable[groundTile]) {
                if (ai_sensors[28]) {
                    byte tileAngle = game.tiles_angle[groundTile];
                    ai_sensors[32] = tileAngle >= 4 && tileAngle <= 6;
                } else {
                    byte tileAngle = game.tiles_angle[groundTile];
                    ai_sensors[32] = tileAngle >= 1 && tileAngle <= 3;
                }
            }
        }

        // blocked by a friend facing the same way
        for (int i = 34; i >= 33; i--) {
            ai_sensors[i] = false;
        }
        // Sensor 33 means the nearest friend is within half a body width, faces the same way and
        // stands ahead in that direction. Sensor 34 means the same friend is behind.
        if (ai_closer_friend != null && ai_closer_friend_dist <= width2 && ai_closer_friend.facing == facing) {
            if (facing == FACING_LEFT) {
                if (posX > ai_closer_friend.posX) {
                    ai_sensors[33] = true;
                } else {
                    ai_sensors[34] = true;
                }
            } else if (posX < ai_closer_friend.posX) {
                ai_sensors[33] = true;
            } else {
                ai_sensors[34] = true;
            }
        }

        byte incidencesTable = pre_enemy_byteChars[agent_type][agent_behaviour][4];
        byte condition_checks[][] = ai_transitions[incidencesTable];
        short condition_results[][] = ai_commands[incidencesTable];

        int cond_size = condition_checks.length;
        for (int n = 0; n < cond_size; n++) {
            boolean finalMatch = true;
            // A null row has no conditions, so it always matches and adds its votes.
            if (condition_checks[n] != null) {
                int cNSize = condition_checks[n].length;
                for (int i = 0; i < cNSize && finalMatch; i++) {
                    byte cond = condition_checks[n][i];
                    // positive index requires the sensor, negative requires its absence
                    if (cond > 0) {
                        finalMatch &= ai_sensors[cond];
                    } else {
                        finalMatch &= !ai_sensors[-cond];
                    }
                }
            }
            if (finalMatch) {
                thenLeft += condition_results[n][0];
                thenRight += condition_results[n][1];
                thenStop += condition_results[n][2];
                thenJump += condition_results[n][3];
                // Clears the sensor as well as the field, so later rows in the same pass see fire
                // as off.
                if (condition_results[n][4] == 1) {
                    ai_sensors[12] = ai_canFire = false;
                }
            }
        }
        // ai_canFire is re-read here after the loop, so any row that cleared it removes the fire
        // key.
        int keys = ai_canFire ? DeviceUtils.FF_KEY_FIRE : 0;
        if (thenJump > 0) {
            keys |= DeviceUtils.FF_KEY_UP;
        }
        if (thenLeft < thenRight) {
            if (thenRight > thenStop) {
                keys |= DeviceUtils.FF_KEY_RIGHT;
            }
        } else if (thenLeft > thenStop) {
            keys |= DeviceUtils.FF_KEY_LEFT;
        }
        return keys;
    }

    /**
     * Chooses which of the two opponents this bot hunts. Without a forced choice it takes
     * bot_enemy2 unless that is missing or already the teammate's target, in which case it takes
     * bot_enemy1. bot_other_enemy is then set to whichever of the two was not chosen.
     */
    public void bot_assign_enemy(Agent force_assignment) {
        Agent teamate_enemy = null;
        if (bot_teamate != null) {
            teamate_enemy = bot_teamate.bot_assigned_enemy;
        }
        if (force_assignment == null) {
            if (teamate_enemy == bot_enemy2 || bot_enemy2 == null) {
                bot_assigned_enemy = bot_enemy1;
            } else {
                bot_assigned_enemy = bot_enemy2;
            }
        } else {
            bot_assigned_enemy = force_assignment;
        }
        if (bot_assigned_enemy == bot_enemy1) {
            bot_other_enemy = bot_enemy2;
        } else {
            bot_other_enemy = bot_enemy1;
        }
    }

    /**
     * Returns the nearest agent of the other team on the same level node within 133120 units (130
     * pixels), or null. It also leaves that distance, or Integer.MAX_VALUE, in ai_best_enemy_dist.
     * Every listed enemy must already have a levelNode.
     */
    public MovingObject bot_findCloserEnemy() {
        Agent closerEnemy = null;
        ensureLevelNode();
        int mid_myNode = levelNode.hash;
        OObject entry = ((container == game.team_a) ? game.team_b : game.team_a).next;
        ai_best_enemy_dist = Integer.MAX_VALUE;
        while (entry != null) {
            final Agent rt = (Agent) entry.data;
            entry = entry.next;
            // Only enemies on the same node count, so one nearby on a platform above is ignored.
            if (rt.levelNode.hash == mid_myNode) {
                int curDis = dApprox_optim(rt.posX - posX, rt.posY - posY);
                if (curDis < ai_best_enemy_dist && curDis <= 133120) {
                    ai_best_enemy_dist = curDis;
                    closerEnemy = rt;
                }
            }
        }
        return closerEnemy;
    }

    /**
     * Returns the nearest live bonus (life not -2) that has a level node, skipping bonuses better
     * left to the teammate. Without a teammate allyHasBT stays true, so the first skip never
     * applies, and the ally weapon defaults to 15.
     */
    public MovingObject ai_findBestBonus() {
        OObject entry = game.bonuses.next;
        MovingObject bonus = null;
        int bestDistance = Integer.MAX_VALUE;
        byte bestWeapon = curWeapon;
        boolean iHaveBT = specialMode == 5000;
        byte allyWeapon = 15;
        boolean allyHasBT = true;
        if (bot_teamate != null) {
            allyWeapon = bot_teamate.curWeapon;
            allyHasBT = bot_teamate.specialMode == 5000;
        }
        while (entry != null) {
            final MovingObject rt = (MovingObject) entry.data;
            entry = entry.next;
            int curDistance = dApprox_optim(rt.posX - posX, rt.posY - posY);
            byte bonus_frame = rt.static_frame;
            if (rt.life != -2 && curDistance < bestDistance) {
                // Frames 5 and up are handled as non-weapon bonuses. They are left alone when this
                // bot's specialMode is 5000 and the teammate's is not.
                if (bonus_frame >= 5) {
                    if (iHaveBT && !allyHasBT) {
                        continue;
                    }
                } else {
                    // Weapon bonuses map their frame to a weapon number. One is skipped when the
                    // teammate's weapon number is lower than the best so far and the bonus would
                    // raise it.
                    bonus_frame = bonusFrame_to_weapon[bonus_frame];
                    if (allyWeapon < bestWeapon && bonus_frame > allyWeapon) {
                        continue;
                    }
                }
                bestDistance = curDistance;
                bonus = rt;
                bestWeapon = bonus_frame;
            }
        }
        if (bonus != null && bonus.levelNode != null) {
            return bonus;
        } else {
            return null;
        }
    }

    /**
     * Capture-the-flag decision for one tick, checked in priority order. First the bot fetches its
     * own dropped flag, then the enemy's dropped flag if it is nearer than the teammate. Next it
     * handles an enemy carrier, then its own side carrying the flag, and then going for the enemy
     * flag if it is the nearer bot. Anything else falls back to bot_deathmatch. The returned keys
     * are movement ORed with any fire key.
     */
    public int bot_ctf(boolean gCanFire) {
        ensureLevelNode();
        MovingObject uBonus = ai_findBestBonus();
        if (uBonus != null) {
            uBonus.ensureLevelNode();
        }

        Agent enemy = (Agent) bot_findCloserEnemy();
        int enemyDistance = Integer.MAX_VALUE;
        if (enemy != null) {
            enemyDistance = getDistanceTo(this, enemy);
            enemy.ensureLevelNode();
        }

        // The distance test comes first, so when no enemy was found it is false and the enemy
        // fields are not read.
        boolean requestFire = (enemyDistance < 133120 && levelNode.hash == enemy.levelNode.hash && (enemy.isOnGround == false || posY >= enemy.posY));
        if (gCanFire == false) {
            requestFire = false;
        }

        boolean enemyOnRight;
        boolean enemyHasBack = false;
        if (requestFire) {
            enemyOnRight = posX < enemy.posX;
            enemyHasBack = (enemyOnRight && facing == FACING_RIGHT) || (!enemyOnRight && facing == FACING_LEFT);
        }
        // a non automatic weapon needs the trigger released first
        if (weapon_must_wait && weapon_auto == false) {
            enemyHasBack = false;
        }
        // Fire is only added while the enemy stands in the direction the bot already faces, so the
        // bot never shoots away from a target.
        int fixedFire = (enemyHasBack && (!weapon_must_wait || weapon_auto)) ? DeviceUtils.FF_KEY_FIRE : 0;

        boolean hasLessThan25 = life < (maxLife / 4);
        boolean iHaveFlag = bot_gotFlag || (bot_teamate != null && bot_teamate.bot_gotFlag);
        // Reads bot_enemy1 without a null check, so a CTF bot needs at least its first opponent
        // assigned.
        boolean enemyHasFlag = bot_enemy1.bot_gotFlag || (bot_enemy2 != null && bot_enemy2.bot_gotFlag);
        MovingObject myMovingFlag = (TEAM == TEAM_A ? game.skirmish_flag_moving_a : game.skirmish_flag_moving_b);
        boolean movingFriendlyFlag = myMovingFlag != null;
        MovingObject theMyFlag = (TEAM == TEAM_A ? game.skirmish_flag_a : game.skirmish_flag_b);
        MovingObject theEnemyFlag = (TEAM == TEAM_A ? game.skirmish_flag_b : game.skirmish_flag_a);
        if (movingFriendlyFlag) {
            return ai_moveAStar(myMovingFlag, false) | fixedFire;
        }
        MovingObject enemyMovingFlag = (TEAM == TEAM_A ? game.skirmish_flag_moving_b : game.skirmish_flag_moving_a);
        boolean movingEnemyFlag = enemyMovingFlag != null;
        if (movingEnemyFlag && (bot_teamate == null || getDistanceTo(this, enemyMovingFlag) < getDistanceTo(bot_teamate, enemyMovingFlag))) {
            return ai_moveAStar(enemyMovingFlag, false) | fixedFire;
        }
        if (enemyHasFlag) {
            Agent flagCarrier = bot_enemy1.bot_gotFlag ? bot_enemy1 : bot_enemy2;
            if (bot_gotFlag) {
                if (requestFire && !hasLessThan25) {
                    int xDistance = posX - enemy.posX;
                    if (isHit) {
                        // Adds the jump key while being hit, so the bot hops instead of standing
                        // still under fire.
                        fixedFire |= DeviceUtils.FF_KEY_UP;
                    }
                    // Faces the enemy before shooting. The enemy counts as to the right when posX
                    // - enemy.posX is below 2000 and to the left above it; exactly 2000 keeps the
                    // current facing.
                    if (xDistance < 2000) {
                        facing = FACING_RIGHT;
                    } else if (xDistance > 2000) {
                        facing = FACING_LEFT;
                    }
                    return fixedFire;
                }
                if (uBonus != null && getDistanceTo(this, uBonus) < getDistanceTo(this, flagCarrier)) {
                    return ai_moveAStar(uBonus, false) | fixedFire;
                }
                // farShoot is true when chasing a carrier, so ai_moveAStar stops at firing
                // distance rather than walking into it.
                return ai_moveAStar(flagCarrier, true) | fixedFire;
            }
            // The bot closer to the carrier chases it, and the other heads for the enemy flag.
            if (bot_teamate == null || getDistanceTo(this, flagCarrier) >= getDistanceTo(bot_teamate, flagCarrier)) {
                return ai_moveAStar(theEnemyFlag, false) | fixedFire;
            }
            return ai_moveAStar(flagCarrier, true) | fixedFire;
        }
        if (iHaveFlag) {
            boolean movingEnemyFlag2 = (TEAM == TEAM_A ? game.skirmish_flag_moving_b : game.skirmish_flag_moving_a) != null;
            if (bot_gotFlag) {
                if (isHit) {
                    fixedFire |= DeviceUtils.FF_KEY_UP;
                }
                if (requestFire && curWeapon > enemy.curWeapon && !hasLessThan25) {
                    int xDistance = posX - enemy.posX;
                    if (xDistance < 2000) {
                        facing = FACING_RIGHT;
                    } else if (xDistance > 2000) {
                        facing = FACING_LEFT;
                    }
                    return DeviceUtils.FF_KEY_FIRE;
                }
                // carry the flag home
                return ai_moveAStar(theMyFlag, false) | fixedFire;
            }
            // A teammate under fire pulls the non-carrier to its side; otherwise the bot goes
            // hunting.
            if (bot_teamate != null && bot_teamate.isHit) {
                return ai_moveAStar(bot_teamate, true) | fixedFire;
            }
            return bot_deathmatch(gCanFire);
        }
        if (bot_teamate == null || getDistanceTo(this, theEnemyFlag) < getDistanceTo(bot_teamate, theEnemyFlag)) {
            if (uBonus != null && getDistanceTo(this, uBonus) < getDistanceTo(this, theEnemyFlag)) {
                if (isHit) {
                    fixedFire |= DeviceUtils.FF_KEY_UP;
                }
                return ai_moveAStar(uBonus, false) | fixedFire;
            }
            if (!hasLessThan25) {
                if (isHit) {
                    fixedFire |= DeviceUtils.FF_KEY_UP;
                }
                if (requestFire && curWeapon > enemy.curWeapon) {
                    int xDistance = posX - enemy.posX;
                    if (xDistance < 2000) {
                        facing = FACING_RIGHT;
                    } else if (xDistance > 2000) {
                        facing = FACING_LEFT;
                    }
                    return DeviceUtils.FF_KEY_FIRE;
                }
                // go capture the enemy flag
                return ai_moveAStar(theEnemyFlag, false) | fixedFire;
            }
        }
        return bot_deathmatch(gCanFire);
    }

    /**
     * Domination decision for one tick. It picks a control point not owned by its team, avoiding
     * the teammate's point unless the teammate is below a quarter of its life. It then locks that
     * choice and its fire keys for 15 ticks, and falls back to bot_deathmatch once the chosen
     * point is owned or life is under a quarter. game.skirmish_ctrls_mo must hold at least one
     * point.
     */
    public int bot_domination(boolean gCanFire) {
        // keep the previous decision for a few ticks
        if (bot_fixedTimer != 0) {
            bot_fixedTimer--;
            return ai_moveAStar(bot_fixedDecision, false) | bot_fixedFire;
        }
        ensureLevelNode();

        MovingObject uBonus = ai_findBestBonus();
        int bonusDistance = Integer.MAX_VALUE;
        if (uBonus != null) {
            uBonus.ensureLevelNode();
            bonusDistance = getDistanceTo(this, uBonus);
        }

        Agent enemy = (Agent) bot_findCloserEnemy();
        int enemyDistance = Integer.MAX_VALUE;
        if (enemy != null) {
            enemyDistance = getDistanceTo(this, enemy);
            enemy.ensureLevelNode();
        }

        boolean requestFire = (enemyDistance < 133120 && levelNode.hash == enemy.levelNode.hash && (enemy.isOnGround == false || posY >= enemy.posY));
        if (gCanFire == false) {
            requestFire = false;
        }

        boolean enemyOnRight;
        boolean enemyHasBack = false;
        if (requestFire) {
            enemyOnRight = posX < enemy.posX;
            enemyHasBack = (enemyOnRight && facing == FACING_RIGHT) || (!enemyOnRight && facing == FACING_LEFT);
        }
        if (weapon_must_wait && weapon_auto == false) {
            enemyHasBack = false;
        }
        int fixedFire = enemyHasBack ? DeviceUtils.FF_KEY_FIRE : 0;
        boolean hasLessThan25 = life < (maxLife / 4);
        // pick the control point to go for
        int closerCP = Integer.MAX_VALUE;
        // Starts from the last chosen point, so the bot keeps its target unless a strictly closer
        // unowned one is found.
        MovingObject tempCP = skirmish_dom_ctrlPt;

        for (int i = 0; i < game.skirmish_ctrls_mo.length; i++) {
            MovingObject ctrl = game.skirmish_ctrls_mo[i];
            int disCP = getDistanceTo(this, ctrl);
            boolean change = false;
            if (tempCP == null) {
                tempCP = ctrl;
                closerCP = disCP;
            }
            if (game.skirmish_ctrls_assignedTeams[i] != TEAM) {
                if (bot_teamate != null) {
                    if (bot_teamate.skirmish_dom_ctrlPt != ctrl && disCP < closerCP) {
                        change = true;
                    }
                    if (bot_teamate.skirmish_dom_ctrlPt == ctrl && bot_teamate.life < bot_teamate.maxLife / 4) {
                        change = true;
                    }
                } else if (disCP < closerCP) {
                    change = true;
                }
            }
            if (change) {
                tempCP = ctrl;
                closerCP = disCP;
            }
        }

        skirmish_dom_ctrlPt = tempCP;
        // The control point carries its own index into skirmish_ctrls_assignedTeams in this field.
        byte cpAffected = skirmish_dom_ctrlPt.anim_offs_y_dir_skirmish_index;
        int disCP = getDistanceTo(this, skirmish_dom_ctrlPt);
        if (game.skirmish_ctrls_assignedTeams[cpAffected] != TEAM && !hasLessThan25) {
            // control point is not ours, do whatever it takes to get it
            if (requestFire) {
                int xDistance = posX - enemy.posX;
                if (xDistance < 2000) {
                    facing = FACING_RIGHT;
                } else if (xDistance > 2000) {
                    facing = FACING_LEFT;
                }
            }
            bot_fixedFire = fixedFire;
            bot_fixedTimer = 15;
            // With the starting weapon, the bot first grabs a bonus if one is closer than the
            // control point.
            if (curWeapon == WEAPON_TYPE_SINGLE) {
                if (uBonus != null && bonusDistance < disCP) {
                    bot_fixedDecision = uBonus;
                    return ai_moveAStar(uBonus, false) | fixedFire;
                }
                bot_fixedDecision = skirmish_dom_ctrlPt;
                return ai_moveAStar(skirmish_dom_ctrlPt, false) | fixedFire;
            }
            // Chases the enemy instead when the enemy is more than 20000 units closer than the
            // point and already within 40000 of its own target point.
            if (enemy != null && disCP > getDistanceTo(this, enemy) + 20000 && getDistanceTo(enemy, enemy.skirmish_dom_ctrlPt) < 40000) {
                bot_fixedDecision = enemy;
                return ai_moveAStar(enemy, true) | (requestFire ? DeviceUtils.FF_KEY_FIRE : 0);
            }
            int result = ai_moveAStar(skirmish_dom_ctrlPt, false) | (requestFire ? DeviceUtils.FF_KEY_FIRE : 0);
            bot_fixedDecision = skirmish_dom_ctrlPt;
            return result;
        }
        // control point is ours, go for the enemies
        return bot_deathmatch(gCanFire);
    }

    /**
     * Deathmatch decision: fire at the assigned enemy when within 133120 units on the same node,
     * switch targets when the other enemy is near or better placed, approach when far, and
     * otherwise wander between random points. After 5 s without firing it visits its bonus; after
     * 10 s it resets the timer and hunts. Needs bot_assigned_enemy to be set.
     */
    public int bot_deathmatch(boolean gCanFire) {
        MovingObject uBonus = ai_findBestBonus();
        MovingObject teamBon = null;

        Agent teamEnemy = null;
        if (bot_teamate != null) {
            teamEnemy = bot_teamate.bot_assigned_enemy;
            teamBon = bot_teamate.bot_assigned_bonus;
        }

        int enemyDistance = getDistanceTo(this, bot_assigned_enemy);
        int enemyDistance2 = Integer.MAX_VALUE;
        if (bot_other_enemy != null) {
            enemyDistance2 = getDistanceTo(this, bot_other_enemy);
        }

        // Uses the non-short-circuit & with gCanFire; every operand is already a plain boolean, so
        // the result is the same.
        boolean requestFire2 = (enemyDistance < 133120 && levelNode.hash == bot_assigned_enemy.levelNode.hash && (bot_assigned_enemy.isOnGround == false || posY >= bot_assigned_enemy.posY)) & gCanFire;

        if (requestFire2) {
            // Holds fire against an invincible enemy, but an invincible bot with a weapon above 0
            // still fires.
            if (bot_assigned_enemy.specialMode == SPECIAL_MODE_INVINCIBILITY) {
                requestFire2 = false;
            }
            if (specialMode == SPECIAL_MODE_INVINCIBILITY && curWeapon > 0) {
                requestFire2 = true;
            }
        }
        boolean hasLessThan25 = life < (maxLife / 4);
        // Below a quarter of its life and in a fight, the bot leaves to collect a bonus the
        // teammate is not already heading for.
        if (requestFire2 && hasLessThan25 && uBonus != null && uBonus != teamBon) {
            bot_assigned_bonus = uBonus;
            return ai_moveAStar(uBonus, false);
        }
        if (!requestFire2) {
            // The other enemy is taken when within 512000 units (500 pixels). Also taken when the
            // teammate already hunts the assigned one and the other is closer.
            if (enemyDistance2 < 512000) {
                bot_assign_enemy(bot_other_enemy);
            } else if (teamEnemy == bot_assigned_enemy && enemyDistance2 < enemyDistance) {
                // leave the assigned enemy to the teamate and take the other one
                bot_assign_enemy(bot_other_enemy);
            }
        } else if (requestFire2) {
            if (enemyDistance < 133120) {
                // Marks the start of a firing stretch. The wander timeout below measures from this
                // moment.
                if (ai_isFiring == false) {
                    ai_isFiring = true;
                    ai_lastFireTime = OObjectTime;
                }
                boolean enemyOnRight = posX < bot_assigned_enemy.posX;
                if (enemyOnRight) {
                    facing = FACING_RIGHT;
                } else {
                    facing = FACING_LEFT;
                }
                // A semi-automatic weapon that is still waiting for release gets no keys, so the
                // trigger goes up and can fire again next tick.
                if (weapon_must_wait && weapon_auto == false) {
                    return 0;
                } else {
                    return DeviceUtils.FF_KEY_FIRE;
                }
            } else if (enemyDistance > 5120) {
                return ai_moveAStar(bot_assigned_enemy, true);
            }
        }
        // wander between random points
        if (bot_OOtarget == null || dApprox_optim(posX - bot_OOtarget.posX, posY - bot_OOtarget.posY) < 13000) {
            // The list head's hash holds the number of random points. For a drawn value of 2 the
            // loop takes two steps and keeps the second entry; values 0 and 1 both keep the first.
            int rndSize = game.skirmish_random.hash;
            if (rndSize > 0) {
                int rnd = randAbs(rndSize);
                OObject entry = game.skirmish_random.next;
                do {
                    rnd--;
                    bot_OOtarget = (OObject) entry.data;
                    entry = entry.next;
                } while (rnd > 0);
            }
        }
        if (OObjectTime - ai_lastFireTime > 5000) {
            if (OObjectTime - ai_lastFireTime > 10000) {
                ai_lastFireTime = OObjectTime;
                return ai_moveAStar(bot_assigned_enemy, true);
            } else {
                if (bot_assigned_bonus != null) {
                    return ai_moveAStar(bot_assigned_bonus, false);
                }
            }
        }
        // A throwaway object placed at the wander point with its node looked up, so ai_moveAStar
        // can path to a position that is not an agent.
        MovingObject ghoast = new MovingObject();
        ghoast.posX = bot_OOtarget.posX;
        ghoast.posY = bot_OOtarget.posY;
        ghoast.levelNode = game.level_getNode(ghoast.posX, ghoast.posY);
        return ai_moveAStar(ghoast, false);
    }

    /**
     * Returns the movement keys that take this agent one step toward a target. On a shared node it
     * walks into a window around the target's centre, 5120 units each way or 25600 with farShoot.
     * Otherwise it reads the next node and link kind from game.astar[myNode][targetNode] and walks
     * or jumps toward that node. The jump key is dropped when no jump is left.
     */
    public int ai_moveAStar(MovingObject enemy, boolean farShoot) {
        ensureLevelNode();
        enemy.ensureLevelNode();
        boolean left = false, right = false, jump = false;
        int mid_myNode = levelNode.hash;
        int mid_enemyNode = enemy.levelNode.hash;

        int node_left = levelNode.posX;
        int node_right = node_left + levelNode.static_life - 1;
        int posX_center = (posX + width2) / 16384;

        if (mid_myNode == mid_enemyNode) {
            // same node
            int enemLft = enemy.posX + enemy.width2 - 5120;
            int enemRgt = enemy.posX + enemy.width2 + 5120;
            if (farShoot) {
                enemLft -= 20480;
                enemRgt += 20480;
            }
            if (posX < enemLft) {
                right = true;
            } else if (posX > enemRgt) {
                left = true;
            } else if (farShoot && posX > enemLft + 5120 && posX < enemRgt - 5120) {
                left = right = false;
                int dleft = (posX - enemLft + 5120);
                int dright = (enemRgt - 5120 - posX);
                if (dleft > dright) {
                    right = true;
                } else {
                    left = true;
                }
            }
            // Jumps at the node's left end, or at its right end when the target is airborne, while
            // the target's speedY is positive.
            if ((posX_center == node_left || (posX_center == node_right && !enemy.isOnGround)) && enemy.speedY > 0) {
                jump = true;
            }
        } else {
            // Each A* entry holds [0] the next node to reach and [1] how the two nodes link.
            byte cur_astar[] = game.astar[mid_myNode][mid_enemyNode];
            byte nextNode = cur_astar[0];
            int tmpXL = game.allNodes[nextNode].posX;
            int tmpXR = tmpXL + game.allNodes[nextNode].static_life - 1;
            // Next node 0 is handled as the ground. The agent heads for the nearer end of its
            // current node, going right when it is farther from the left edge.
            if (nextNode == 0) {
                if (posX_center - node_left > node_right - posX_center) {
                    right = true;
                } else {
                    left = true;
                }
            } else {
                // Link kinds: 0 walks to the next node's left column, 1 to its right column. 2 and
                // 3 walk left or right and jump at the node's end. 4 jumps up from inside the next
                // node's column span.
                switch (cur_astar[1]) {
                    case 0:
                        if (posX_center > tmpXL) {
                            left = true;
                        } else {
                            right = true;
                        }
                        break;
                    case 1:
                        if (posX_center < tmpXR) {
                            right = true;
                        } else {
                            left = true;
                        }
                        break;
                    case 2:
                        if (posX_center == node_left) {
                            jump = true;
                        }
                        left = true;
                        break;
                    case 3:
                        if (posX_center == node_right) {
                            jump = true;
                        }
                        right = true;
                        break;
                    case 4:
                        if (posX_center > tmpXL) {
                            if (posX_center < tmpXR) {
                                // From ground node 0 the agent jumps only when the next node's top
                                // is at most 40960 units (40 pixels) away. Otherwise it keeps
                                // walking in its facing direction.
                                if (mid_myNode == 0) {
                                    int yDiff = game.allNodes[nextNode].posY * 16384 - posY;
                                    if (yDiff <= 40960) {
                                        jump = true;
                                    } else if (facing == FACING_LEFT) {
                                        left = true;
                                    } else {
                                        right = true;
                                    }
                                } else {
                                    jump = true;
                                }
                            } else {
                                left = true;
                            }
                        } else {
                            right = true;
                        }
                        // Also jumps if the next step of player_xMove would carry the centre past
                        // the edge of the current node.
                        if (left) {
                            if (posX + width2 - player_xMove <= node_left * 16384) {
                                jump = true;
                            }
                        } else if (right && posX + width2 + player_xMove >= node_right * 16384) {
                            jump = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        int keys = 0;
        if (left) {
            keys = keys | DeviceUtils.FF_KEY_LEFT;
        }
        if (right) {
            keys = keys | DeviceUtils.FF_KEY_RIGHT;
        }
        if (jump && jumpsLeft > 0) {
            keys = keys | DeviceUtils.FF_KEY_UP;
        }
        return keys;
    }

    /**
     * Story-mode teammate. It follows the local player along A* and, once within
     * BOT_TEAMATE_MIN_DISTANCE on the same node while the player is not hit, fights instead. It
     * fires at the enemy ai_main spotted, otherwise at the nearest static object on the node in
     * search range that sits at the same height. Returns 0 when the player or path tables are
     * missing.
     */
    public int bot_teamate() {
        ensureLevelNode();
        MovingObject localPlayer = game.localPlayer;
        if (localPlayer != null && localPlayer.levelNode != null && game.astar != null) {
            // ai_canFire has just been set from the fire range by ai_main. A semi-auto weapon
            // waiting for release gets no fire key.
            int fire = ai_canFire ? DeviceUtils.FF_KEY_FIRE : 0;
            if (weapon_must_wait && !weapon_auto) {
                fire = 0;
            }
            if (localPlayer.levelNode.hash == levelNode.hash
                    && getDistanceTo(this, localPlayer) <= BOT_TEAMATE_MIN_DISTANCE && !localPlayer.isHit) {
                if (ai_canFire) {
                    if (ai_best_enemy_x < posX) {
                        facing = FACING_LEFT;
                    } else {
                        facing = FACING_RIGHT;
                    }
                    if (ai_best_enemy_y <= posY) {
                        return fire;
                    }
                    // The jump key is added when the enemy is not under gravity or when this bot
                    // is being hit.
                    if (!ai_best_enemy.isGravityApplicable || isHit) {
                        return DeviceUtils.FF_KEY_UP | fire;
                    }
                }
                // look for the closest static object on this node
                OObject entry = game.staticObjects.next;
                MovingObject target = null;
                int bestDistance = Integer.MAX_VALUE;
                while (entry != null) {
                    MovingObject rt = (MovingObject) entry.data;
                    entry = entry.next;
                    if (rt.levelNode == null) {
                        rt.ensureLevelNode();
                    }
                    if (rt.levelNode != null && rt.levelNode.hash == levelNode.hash) {
                        int curDis = dApprox_optim(rt.posX - posX, rt.posY - posY);
                        if (curDis < bestDistance && curDis <= ai_searchDistance) {
                            bestDistance = curDis;
                            target = rt;
                        }
                    }
                }
                // Only a target at exactly the same y is engaged. It is shot from within fire
                // distance and approached with farShoot otherwise.
                if (target != null && target.posY == posY) {
                    if (bestDistance < ai_fireDistance) {
                        if (target.posX < posX) {
                            facing = FACING_LEFT;
                        } else {
                            facing = FACING_RIGHT;
                        }
                        if (weapon_must_wait && !weapon_auto) {
                            return 0;
                        }
                        return DeviceUtils.FF_KEY_FIRE;
                    }
                    if (weapon_must_wait && !weapon_auto) {
                        return ai_moveAStar(target, true);
                    }
                    return ai_moveAStar(target, true) | DeviceUtils.FF_KEY_FIRE;
                }
                return 0;
            }
            return ai_moveAStar(localPlayer, false) | fire;
        }
        return 0;
    }

    /**
     * Runs one step of boss behaviour and returns its fire key. It returns 0 until the boss is
     * activated or while the local player is missing. Pattern -1 makes any boss fall and ask to be
     * removed once it reaches the ground. The hands and the toilet boss steer by changing
     * player_xMove and player_yMove within caps, then tick with those speeds. The body boss only
     * switches pattern and timing, since ai_main moves it.
     */
    public int boss_ai() {
        int ySpeedOff = 0;
        int viseY2 = 0;
        int viseX = Integer.MAX_VALUE;
        int bossReferenceX = 0;
        int viseY = 0;
        int xSpeed = 75;
        int ySpeed = 50;
        boolean mustFire = false;
        int fireRange = 48000;
        int xSpeedMax = 2048;
        int ySpeedMax = 1024;
        boolean armConstant = false;
        if (!game.boss_activated) {
            return 0;
        }
        MovingObject localPlayer = game.localPlayer;
        if (localPlayer == null) {
            return 0;
        }

        if (boss_pattern == -1) {
            isGravityApplicable = true;
            game.boss_dying = true;
            if (agent_type == ENEMY_BOSS_TOILET) {
                if (bot_fixedFire == 2) {
                    static_frame = 1;
                } else {
                    static_frame = 3;
                }
            } else {
                static_frame = 2;
            }
            // Compares map rows: once the boss's row reaches the ground row of its column, it
            // stops and is removed. statusChangedNotification runs on every dying call.
            if (posY / 16384 <= groundCells[posX / 16384]) {
                isGravityApplicable = false;
                speedY = speedX = 0;
                askToKill();
            }
            statusChangedNotification(null);
            return 0;
        }
        // Hand patterns run 0 idle, 1 raise, 2 wind up, 3 punch, 4 return, then back to 0. The
        // blocks are checked from 4 down to 0, so only the switch from 4 to 0 runs its new block
        // in the same call. Timing uses enemy_last_add_y as the time the current phase started.
        if (agent_type == ENEMY_BOSS_HAND) {
            MovingObject boss = game.boss_maite;
            facing = FACING_LEFT;
            boolean boss_isLeftHand = this == game.boss_leftHand;
            if (game.boss_armReady == false) {
                return 0;
            }
            int armYOnOffVisible = 10000;
            int armXOnOffVisible = 10000;
            int armYSpeedMax = 1500;
            int armXSpeedMax = 1500;
            int armXStep = 300;
            int armYStep = 200;
            // returning to the body
            if (boss_pattern == 4) {
                if (boss_isLeftHand) {
                    game.boss_left_targetX = boss.posX;
                    game.boss_left_targetY = boss.posY;
                    // Schedules the hand's next attack at a random delay from now, randAbs(15000)
                    // + 5000 ms for the left hand and randAbs(20000) + 4000 ms for the right. It
                    // is scheduled on each call once the return is 500 ms old.
                    if (OObjectTime - enemy_last_add_y > 500) {
                        game.boss_nextLeftAttack = randAbs(15000) + OObjectTime + 5000;
                    }
                } else {
                    game.boss_right_targetX = boss.posX;
                    game.boss_right_targetY = boss.posY;
                    if (OObjectTime - enemy_last_add_y > 500) {
                        game.boss_nextRightAttack = randAbs(20000) + OObjectTime + 4000;
                    }
                }
                armYOnOffVisible = 5000;
                armXOnOffVisible = 5000;
                armXSpeedMax = armYSpeedMax = 3000;
                armXStep = 1500;
                armYStep = 2000;
                if (OObjectTime - enemy_last_add_y > 1000) {
                    static_frame = 0;
                    boss_pattern = 0;
                    lastAnimeTime = OObjectTime;
                }
            }
            // punching
            if (boss_pattern == 3) {
                armConstant = true;
                // The punch ends when the hand reaches y 10000 or goes past the left edge of the
                // map test area. bot_fixedTimer makes the impact burst play once, and the hand
                // then holds for 2000 ms before returning.
                if (posY <= 10000 || posX + width < map_test_x_min) {
                    if (bot_fixedTimer == 0) {
                        player_xMove = player_yMove = 0;
                        bot_fixedTimer = 1;
                        createPart(game, posX, 16000, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                        createPart(game, posX, 16000, 60, 60, 255, 0, 0, 129, 129, 129, 30);
                        for (int i2 = 0; i2 < 5; i2++) {
                            createArtfact(game, (byte) 0, posX, 16000, -1024, 1024, 2, 2, 255, true);
                        }
                    }
                    if (OObjectTime - enemy_last_add_y <= 2000) {
                        if (posX + width < map_test_x_min) {
                            tick(-armXSpeedMax, 0);
                        }
                        return 0;
                    }
                    boss_pattern = 4;
                    static_frame = 1;
                    enemy_last_add_y = OObjectTime;
                }
            }
            // winding up before the punch
            if (boss_pattern == 2) {
                // Pulls the target 4000 units left on each call while winding up, so the hand
                // draws back before striking.
                if (boss_isLeftHand) {
                    game.boss_left_targetX -= 4000;
                } else {
                    game.boss_right_targetX -= 4000;
                }
                if (OObjectTime - enemy_last_add_y > 300) {
                    boss_pattern = 3;
                    boss_fires_remaining = 1;
                    bot_fixedTimer = 0;
                    static_frame = 3;
                    enemy_last_add_y = OObjectTime;
                    // Splits the path to the player into equal steps of at most 8000 units on each
                    // axis. For dx -64000 and dy 20000: 9 and 3 steps, so 9 moves of -7111 and
                    // 2222 per tick. The target y is held at 10000.
                    int armDis = localPlayer.posX - posX;
                    int armDisY = localPlayer.posY - posY;
                    if (localPlayer.posY < 10000) {
                        armDisY = 10000 - posY;
                    }
                    int mX1 = abs(armDis / 8000) + 1;
                    int mY1 = abs(armDisY / 8000) + 1;
                    int nMoves = mX1;
                    if (mY1 > mX1) {
                        nMoves = mY1;
                    }
                    int tempMX = armDis / nMoves;
                    int tempMY = armDisY / nMoves;
                    if (boss_isLeftHand) {
                        game.boss_left_targetY = 10000;
                        game.boss_left_targetX = localPlayer.posX;
                        game.boss_speedX_l = tempMX;
                        game.boss_speedY_l = tempMY;
                    } else {
                        game.boss_right_targetY = 10000;
                        game.boss_right_targetX = localPlayer.posX;
                        game.boss_speedX_r = tempMX;
                        game.boss_speedY_r = tempMY;
                    }
                }
            }
            if (boss_pattern == 1 && OObjectTime - enemy_last_add_y > 1000) {
                static_frame = 1;
                enemy_last_add_y = OObjectTime;
                boss_pattern = 2;
            }
            // idle: wait for the next attack and drift around the body
            if (boss_pattern == 0) {
                if (boss_isLeftHand) {
                    // The left hand attacks when its scheduled time passes. ai_main sets that time
                    // to 0 once the player comes within 16000 units of the body, which forces an
                    // early attack.
                    if (OObjectTime > game.boss_nextLeftAttack) {
                        static_frame = 2;
                        boss_pattern = 1;
                        game.boss_left_targetX = boss.posX;
                        enemy_last_add_y = OObjectTime;
                    }
                } else if (OObjectTime > game.boss_nextRightAttack) {
                    static_frame = 2;
                    boss_pattern = 1;
                    game.boss_right_targetX = boss.posX - boss.width;
                    enemy_last_add_y = OObjectTime;
                }
                // Every HAND_DELAYS[boss_param1] ms the idle hand picks a new random spot left of
                // and below the body, advances the delay index, and returns fire.
                if (OObjectTime - lastAnimeTime > HAND_DELAYS[boss_param1]) {
                    boss_param1 = (boss_param1 + 1) % HAND_DELAYS.length;
                    lastAnimeTime = OObjectTime;
                    int xPi = 30000;
                    int yPi = boss.height;
                    if (boss_isLeftHand) {
                        game.boss_left_targetX = boss.posX - randAbs(xPi);
                        game.boss_left_targetY = boss.posY + randAbs(yPi);
                    } else {
                        game.boss_right_targetX = boss.posX - randAbs(xPi) - boss.width2;
                        game.boss_right_targetY = boss.posY + randAbs(yPi);
                    }
                    return DeviceUtils.FF_KEY_FIRE;
                }
            }

            int armXD = game.boss_right_targetX;
            int armYD = game.boss_right_targetY;
            if (boss_isLeftHand) {
                armXD = game.boss_left_targetX;
                armYD = game.boss_left_targetY;
            }

            // Clamps the target so the hand stays at least 36000 units inside the camera's left
            // edge. Each hand also keeps its own side of the body.
            int minArm = game.camera_left + 20000 + 16000;
            if (armXD < minArm) {
                armXD = minArm;
            }
            if (boss_isLeftHand && armXD > boss.posX + boss.width2) {
                armXD = boss.posX + boss.width2;
            }
            if (!boss_isLeftHand && armXD > boss.posX - boss.width) {
                armXD = boss.posX - boss.width;
            }

            int armX = posX - armXD;
            int armY = posY + (height >> 1) - armYD;
            // During a punch the hand moves with the fixed steps computed at wind-up. Otherwise it
            // accelerates by its step toward the target offsets within the speed caps, giving an
            // eased, overshooting drift.
            if (armConstant) {
                if (boss_isLeftHand) {
                    player_xMove = game.boss_speedX_l;
                    player_yMove = game.boss_speedY_l;
                } else {
                    player_xMove = game.boss_speedX_r;
                    player_yMove = game.boss_speedY_r;
                }
            } else {
                if (armY < armYOnOffVisible) {
                    ySpeedOff = armYStep;
                } else if (armY > armYOnOffVisible) {
                    ySpeedOff = -armYStep;
                }
                int armXS;
                if (armX > armXOnOffVisible) {
                    armXS = -armXStep;
                } else {
                    armXS = armXStep;
                }

                player_xMove += armXS;
                if (player_xMove < -armXSpeedMax) {
                    player_xMove = -armXSpeedMax;
                }
                if (player_xMove > armXSpeedMax) {
                    player_xMove = armXSpeedMax;
                }
                player_yMove += ySpeedOff;
                if (player_yMove < -armYSpeedMax) {
                    player_yMove = -armYSpeedMax;
                }
                if (player_yMove > armYSpeedMax) {
                    player_yMove = armYSpeedMax;
                }
            }
            // Marked as grounded with a jump available, so tick moves it only by the supplied
            // speeds.
            isOnGround = true;
            jumpsLeft = 1;
            tick(player_xMove, player_yMove);
            facing = FACING_LEFT;
            return 0;
        }
        // The toilet boss cycles through three patterns. Pattern 0 hovers beside the player firing
        // grenades. Pattern 1 rises near one side firing. Pattern 2 uses the flamethrower: it
        // first lines up, then charges across the screen at double speed. On the far side it flips
        // bot_fixedFire and returns to pattern 0. Pattern switches call boss_ai again so the new
        // pattern acts this tick.
        if (agent_type == ENEMY_BOSS_TOILET) {
            game.boss_maxLife = maxLife;
            game.boss_life = life;

            int leftBound = game.camera_left + 20000;
            int rightBound = game.camera_right - 20000 - width;
            boolean isAtLeft = posX < leftBound;
            boolean isAtRight = posX > rightBound;

            if (boss_pattern == 2) {
                // While boss_fires_remaining is 0 the boss holds 40000 units inside its own bound.
                // Once its vertical offset from the player plus 15000 is under 32768, the value
                // turns to -1 and the charge toward the far side starts.
                viseY2 = posY + (height >> 1) - localPlayer.posY + 15000;
                xSpeed *= 2;
                ySpeed *= 2;
                if (boss_fires_remaining == 0) {
                    if (bot_fixedFire == 2) {
                        viseX = posX - (rightBound - 40000 + width);
                        bossReferenceX = 10000;
                    } else {
                        viseX = posX + width - (leftBound + 40000);
                        bossReferenceX = -10000;
                    }
                } else {
                    xSpeed *= 2;
                    xSpeedMax *= 2;
                    if (bot_fixedFire == 2) {
                        viseX = posX - (leftBound - 2 * width - 40000);
                        bossReferenceX = 10000;
                    } else {
                        viseX = posX + width - (rightBound + 2 * width + 40000);
                        bossReferenceX = -10000;
                    }
                    // Crossing two widths past either bound ends the charge. The facing flips, the
                    // boss goes back to pattern 0 with grenades, and it recurses to act this tick.
                    if (posX + 2 * width < leftBound) {
                        bot_fixedFire = 5;
                        boss_pattern = 0;
                        newWeapon(WEAPON_TYPE_ENEMY_GRENADE, -1);
                        return boss_ai();
                    }
                    if (posX - 2 * width > rightBound) {
                        bot_fixedFire = 2;
                        boss_pattern = 0;
                        newWeapon(WEAPON_TYPE_ENEMY_GRENADE, -1);
                        return boss_ai();
                    }
                }
                viseY = 32768;
                if (abs(viseY2) < viseY) {
                    boss_fires_remaining = -1;
                }
                mustFire = true;
            } else if (boss_pattern == 1) {
                if (boss_fires_remaining == 0) {
                    newWeapon(WEAPON_TYPE_FLAMETHROWER, -1);
                    boss_pattern = 2;
                    return boss_ai();
                }
                viseY2 = posY - 2 * game.camera_real_pos_y;
                if (bot_fixedFire == 2) {
                    viseX = posX - (rightBound - 40000 + width);
                    bossReferenceX = 10000;
                } else {
                    viseX = posX + width - (leftBound + 40000);
                    bossReferenceX = -10000;
                }
                viseY = 32768;
                if (ai_canFire) {
                    mustFire = true;
                }
            } else if (boss_pattern == 0) {
                // -1 marks a fresh pattern 0. It draws a new shot count of randAbs(10) + 5 and a
                // hover distance of randAbs(20000) + 20000 from the player.
                if (boss_fires_remaining == -1) {
                    boss_fires_remaining = (byte) (randAbs(10) + 5);
                    boss_param1 = randAbs(20000) + 20000;
                }
                if (boss_fires_remaining == 0) {
                    boss_pattern = 1;
                    boss_fires_remaining = (byte) (randAbs(3) + 3);
                    return boss_ai();
                }
                viseY2 = posY - localPlayer.posY;
                if (bot_fixedFire == 2) {
                    viseX = posX - (localPlayer.posX + localPlayer.width);
                    bossReferenceX = boss_param1;
                } else {
                    viseX = posX + width - localPlayer.posX;
                    bossReferenceX = -boss_param1;
                }
                viseY = 32768;
                // Past the camera margins the x error is overridden, so the steering below pushes
                // the boss back toward the centre.
                if (isAtLeft) {
                    viseX = -boss_param1 - 5000;
                }
                if (isAtRight) {
                    viseX = boss_param1 + 5000;
                }
                if (ai_canFire) {
                    mustFire = true;
                }
            }
            // Steering: each axis speed moves by one step toward the error reference and is then
            // clamped. With default xSpeed 75 and cap 2048, reaching full horizontal speed takes
            // about 28 calls.
            if (viseY2 < viseY) {
                ySpeedOff = ySpeed;
            } else if (viseY2 > viseY) {
                ySpeedOff = -ySpeed;
            }

            int xSpeedOff;
            if (viseX < bossReferenceX) {
                xSpeedOff = xSpeed;
            } else {
                xSpeedOff = -xSpeed;
            }
            // The horizontal step and cap double when the player is already past the boss in the
            // direction it is moving.
            if (xSpeedOff > 0 && localPlayer.posX > posX + width) {
                xSpeedOff *= 2;
                xSpeedMax *= 2;
            }
            if (xSpeedOff < 0 && localPlayer.posX + localPlayer.width < posX) {
                xSpeedOff *= 2;
                xSpeedMax *= 2;
            }

            player_xMove += xSpeedOff;
            if (player_xMove < -xSpeedMax) {
                player_xMove = -xSpeedMax;
            }
            if (player_xMove > xSpeedMax) {
                player_xMove = xSpeedMax;
            }
            player_yMove += ySpeedOff;
            if (player_yMove < -ySpeedMax) {
                player_yMove = -ySpeedMax;
            }
            if (player_yMove > ySpeedMax) {
                player_yMove = ySpeedMax;
            }
            isOnGround = true;
            jumpsLeft = 1;
            tick(player_xMove, player_yMove);
            if (isHit && OObjectTime - last_hitTime > hitDelay) {
                isHit = false;
                static_frame = 0;
            } else if (isHit) {
                static_frame = 2;
            } else if (weapon_status != WEAPON_STATUS_FIRE && weapon_status != WEAPON_STATUS_POST) {
                static_frame = 0;
            } else {
                static_frame = 1;
            }
            // With bot_fixedFire 5 the frame set is offset by 3 and the exhaust leaves from the
            // other edge of the sprite.
            if (bot_fixedFire == 5) {
                static_frame += 3;
                createArtfact(game, (byte) 0, posX - 7000, posY + 10000, -3024, 2000, 2, 2, randAbs(254) + 1);
            } else {
                createArtfact(game, (byte) 0, posX + width - 7000, posY + 10000, 3024, 2000, 2, 2, randAbs(254) + 1);
            }
            // The fire-range test is stored for the next call. Patterns 0 and 1 read ai_canFire
            // before it is updated here.
            ai_canFire = dApprox_optim(viseX, viseY2) < fireRange;
            facing = (byte) bot_fixedFire;
            if (getDistanceTo(this, localPlayer) < 20000 && OObjectTime - curShakeDelay > 100) {
                curShakeDelay = OObjectTime;
            }
            if (mustFire) {
                lastAnimeTime = OObjectTime;
                return DeviceUtils.FF_KEY_FIRE;
            }
            return 0;
        }
        // Body boss: it shows the hit frame during hitDelay and a damaged frame below a third of
        // its life. It picks a new pattern each time the current duration in boss_param1 elapses.
        game.boss_maxLife = maxLife;
        game.boss_life = life;

        facing = FACING_LEFT;
        if (isHit && OObjectTime - last_hitTime < hitDelay) {
            static_frame = 2;
        } else {
            if (OObjectTime - last_hitTime > hitDelay) {
                isHit = false;
            }
            static_frame = (byte) ((life < maxLife / 3) ? 1 : 0);
        }
        boolean switchF = false;
        if (OObjectTime - lastAnimeTime > boss_param1) {
            lastAnimeTime = OObjectTime;
            switchF = true;
        }
        // In pattern 2 the body fires once, halfway through the duration, then sets the count to 0
        // so it does not fire again.
        if (boss_pattern == 2 && OObjectTime - lastAnimeTime > (boss_param1 / 2) && boss_fires_remaining > 0) {
            boss_fires_remaining = 0;
            return DeviceUtils.FF_KEY_FIRE;
        }

        if (game.localPlayer.posX >= posX - 16000) {
            game.boss_nextLeftAttack = 0;
        }

        if (switchF) {
            // pick the next random pattern and its duration
            boss_fires_remaining = 1;
            // From pattern 0, randAbs(3) == 0 selects pattern 2 and anything else pattern 1; every
            // other pattern returns to 0. The duration is a random value up to the pattern's
            // maximum, raised to its minimum.
            if (boss_pattern == 0) {
                if (randAbs(3) == 0) {
                    boss_pattern = 2;
                } else {
                    boss_pattern = 1;
                }
            } else {
                boss_pattern = 0;
            }
            boss_param1 = randAbs(MAITE_MAX_DURATIONS[boss_pattern]);
            int least = MAITE_MIN_DURATIONS[boss_pattern];
            if (boss_param1 < least) {
                boss_param1 = least;
            }
        }
        return 0;
    }

    /**
     * Chooses this tick's keys. The player gets the input buffer (nothing in the win menu), and
     * bosses get boss_ai. Bots run the skirmish mode routine or the story logic. Enemies first
     * search for the nearest opponent and friend, update the burst timer, then run their type's
     * behaviour. Returns -1 when nodes are missing or the type is unhandled, which tick treats as
     * stand still.
     */
    public int ai_main() {
        if (type == PLAYER_TYPE_PLAYER) {
            return game.gameStatus == InGame.GAME_STATUS_WINMENU ? 0 : DeviceUtils.inputBuffer;
        }
        if (type == PLAYER_TYPE_BOSS) {
            if (this == game.boss_maite) {
                if (boss_pattern != -1) {
                    // The body orbits its start point by 3 degrees per call, so the fixed curve
                    // closes every 120 calls.
                    game.boss_angle = (short) ((game.boss_angle + 3) % 360);
                    short boss_angle = game.boss_angle;
                    posX = game.boss_startX - 7168 + 7 * (10 * (cos(boss_angle) + cos(3 * boss_angle))
                            + cos(2 * boss_angle) + cos(4 * boss_angle)) / 10;
                    posY = game.boss_startY + 7 * (6 * sin(boss_angle) + 10 * sin(3 * boss_angle)) / 10;
                }
                // hands move faster while attacking
                int leftTicks = 1;
                int rightTicks = 1;
                // Hands in patterns 2, 3 or 4 are ticked 7 times per call, so wind-up, punch and
                // return run at seven times the idle speed.
                if (game.boss_leftHand.boss_pattern == 3 || game.boss_leftHand.boss_pattern == 2
                        || game.boss_leftHand.boss_pattern == 4) {
                    leftTicks = 7;
                }
                if (game.boss_rightHand.boss_pattern == 3 || game.boss_rightHand.boss_pattern == 2
                        || game.boss_rightHand.boss_pattern == 4) {
                    rightTicks = 7;
                }
                for (int i = 0; i < leftTicks; i++) {
                    game.boss_tick(0);
                }
                for (int i = 0; i < rightTicks; i++) {
                    game.boss_tick(1);
                }
            }
            return boss_ai();
        }
        if (levelNode != null && game.localPlayer != null && game.localPlayer.levelNode != null) {
            if (type == PLAYER_TYPE_BOT) {
                if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) {
                    if (game.skirmish_ready == false) {
                        return 0;
                    }
                    // The tempo rations fire. Moving adds no fire time and drains it by 70 per
                    // call; standing or only firing adds 50. Past 3000 it flips negative, e.g.
                    // 3050 to -3050, and the bot then holds fire for 61 calls while it climbs back
                    // to 0.
                    boolean cFire = skirmish_protect_tempo >= 0;
                    int keys = 0;
                    if (GameStage.SKIRMISH_MODE == 0) {
                        keys = bot_deathmatch(cFire);
                    } else if (GameStage.SKIRMISH_MODE == 2) {
                        keys = bot_domination(cFire);
                    } else if (GameStage.SKIRMISH_MODE == 1) {
                        keys = bot_ctf(cFire);
                    }
                    // a negative tempo holds fire for a while
                    if (skirmish_protect_tempo < 0) {
                        skirmish_protect_tempo += 50;
                        if (skirmish_protect_tempo > 0) {
                            skirmish_protect_tempo = 0;
                        }
                    } else if (keys != DeviceUtils.FF_KEY_FIRE && keys != 0) {
                        skirmish_protect_tempo -= 70;
                        if (skirmish_protect_tempo < 0) {
                            skirmish_protect_tempo = 0;
                        }
                    } else {
                        skirmish_protect_tempo += 50;
                        if (skirmish_protect_tempo > 3000) {
                            skirmish_protect_tempo = -skirmish_protect_tempo;
                        }
                    }
                    return keys;
                }
                // Story bots get fixed ranges and skip the friend search.
                ai_searchDistance = 80000;
                ai_fireDistance = 60000;
                ai_checkOnlyOnNode = false;
                ai_closer_friend_test = false;
                // The TEAM_B story bot is a rival that stays idle with life -1 until the boss
                // fight starts.
                if (TEAM == TEAM_B) {
                    if (game.boss_activated) {
                        // At the start of the fight, a teammate at full life is cut to 1 life and
                        // killed by this bot's shot.
                        if (game.myTeamate.life == game.myTeamate.maxLife) {
                            game.myTeamate.life = 1;
                            doTheShoot();
                            killBOT(game.myTeamate);
                            return 0;
                        }
                        // First active call: sets up the players array that the deathmatch
                        // routine's opponents come from. It also aims at the local player and
                        // gives this bot a machine gun and 500 life, reported on the boss HUD.
                        if (game.skirmish_players == null) {
                            game.skirmish_players = new Agent[4];
                            game.skirmish_players[0] = game.localPlayer;
                            game.skirmish_players[2] = this;
                            game.skirmish_players[2].skirmish_playerNumber = 2;
                            bot_assigned_enemy = bot_enemy1 = game.localPlayer;
                            newWeapon(WEAPON_TYPE_MACHINEGUN, -1);
                            maxLife = 500;
                            life = 500;
                        }
                        game.boss_maxLife = maxLife;
                        game.boss_life = life;
                        return bot_deathmatch(true);
                    }
                    life = -1;
                    maxLife = -1;
                    return 0;
                }
            }

            ai_enemySpotted = false;
            ai_canFire = false;
            final long cur = OObjectTime;
            int mid_myNode = levelNode.hash;
            // Opponents are the other team's list. With ai_checkOnlyOnNode set, only those on this
            // agent's node count, and all must lie within ai_searchDistance.
            OObject entry = ((container == game.team_a) ? game.team_b : game.team_a).next;

            ai_best_enemy_dist = Integer.MAX_VALUE;
            while (entry != null) {
                final Agent rt = (Agent) entry.data;
                entry = entry.next;
                if (rt.levelNode != null && (ai_checkOnlyOnNode == false || rt.levelNode.hash == mid_myNode)) {
                    int curDis = dApprox_optim(rt.posX - posX, rt.posY - posY);
                    if (curDis < ai_best_enemy_dist && curDis <= ai_searchDistance) {
                        ai_best_enemy_x = rt.posX;
                        ai_best_enemy_y = rt.posY;
                        ai_best_enemy = rt;
                        ai_best_enemy_dist = curDis;
                        ai_enemySpotted = true;
                    }
                }
            }
            // The friend search scans this agent's own container. The chosen friend gets the same
            // result and has its own test switched off; in this class only the bot constructor
            // sets that flag back to true.
            if (ai_closer_friend_test) {
                entry = container.next;
                ai_closer_friend = null;
                ai_closer_friend_dist = Integer.MAX_VALUE;
                while (entry != null) {
                    final Agent rt = (Agent) entry.data;
                    entry = entry.next;
                    if (rt != this) {
                        int curDis = dApprox_optim(rt.posX - posX, rt.posY - posY);
                        if (curDis < ai_closer_friend_dist) {
                            ai_closer_friend_dist = curDis;
                            ai_closer_friend = rt;
                        }
                    }
                }
                // the relation is symmetric, spare the friend the search
                if (ai_closer_friend != null) {
                    ai_closer_friend.ai_closer_friend_test = false;
                    ai_closer_friend.ai_closer_friend = this;
                    ai_closer_friend.ai_closer_friend_dist = ai_closer_friend_dist;
                }
            }
            boolean isInsideFRange = ai_enemySpotted && ai_best_enemy_dist < ai_fireDistance;

            // Enemy burst cycle. Fire is allowed for ai_fire_delay_firing ms while in range, then
            // held for ai_fire_delay_between ms. A new burst starts only once a target is in
            // range; until then the check repeats on each call.
            if (type != PLAYER_TYPE_BOT) {
                if (ai_isFiring) {
                    if (cur - ai_lastFireTime > ai_fire_delay_firing) {
                        ai_isFiring = false;
                        ai_lastWaitTime = cur;
                    } else if (isInsideFRange) {
                        ai_canFire = true;
                    }
                } else if (cur - ai_lastWaitTime > ai_fire_delay_between) {
                    ai_lastFireTime = cur;
                    ai_isFiring = isInsideFRange;
                    ai_canFire = isInsideFRange;
                }
                switch (agent_type) {
                    case ENEMY_FLYINGALIEN:
                    case ENEMY_FLYINGROBOT: {
                        byte[] frames = flying_frames;
                        // Bobs the sprite between offsets -3 and -8, one step every 70 ms.
                        if (cur - enemy_last_add_y > 70) {
                            enemy_last_add_y = cur;
                            addOffsetY += enemy_add_y_dir;
                            if (addOffsetY == -3) {
                                enemy_add_y_dir = -1;
                            } else if (addOffsetY == -8) {
                                enemy_add_y_dir = 1;
                            }
                        }
                        int ret2 = ai_changeState();
                        int dirn = 1;
                        if ((ret2 & DeviceUtils.FF_KEY_LEFT) != 0) {
                            dirn = -1;
                        }
                        // Index use of the frame table: [0] and [1] are hit frames, [6] and [7]
                        // follow a hit, [2]-[3] and [8]-[9] are the left and right flight loops,
                        // [4] and [5] are turn frames.
                        if (isHit && cur - last_hitTime > hitDelay) {
                            isHit = false;
                            if (curFrame == frames[0]) {
                                curFrame = frames[6];
                            } else {
                                curFrame = frames[7];
                            }
                            return 0;
                        }
                        if (isHit) {
                            if (curFrame <= frames[0]) {
                                curFrame = frames[0];
                            } else {
                                curFrame = frames[1];
                            }
                            return 0;
                        }
                        if (curFrame <= frames[3] && dirn == -1) {
                            if (cur - lastAnimeTime >= player_yMove) {
                                lastAnimeTime = cur;
                                curFrame += dirn;
                                if (curFrame < frames[2]) {
                                    curFrame = frames[3];
                                }
                            }
                            return ret2;
                        }
                        if (curFrame >= frames[8] && dirn == 1) {
                            if (cur - lastAnimeTime >= player_yMove) {
                                lastAnimeTime = cur;
                                curFrame += dirn;
                                if (curFrame > frames[9]) {
                                    curFrame = frames[8];
                                }
                            }
                            return ret2;
                        }
                        // For hitDelay + 100 ms after a hit the enemy drifts left or right
                        // according to its hit frame, instead of following the rules.
                        if (cur - last_hitTime <= hitDelay + 100) {
                            if (curFrame <= frames[0]) {
                                return DeviceUtils.FF_KEY_LEFT;
                            }
                            return DeviceUtils.FF_KEY_RIGHT;
                        }
                        // The frame steps by one every player_yMove ms. It wraps inside the loop
                        // of its direction, and a step onto a hit frame becomes the turn frame.
                        if (!isHit && cur - lastAnimeTime >= player_yMove) {
                            lastAnimeTime = cur;
                            curFrame += dirn;
                            if (curFrame < frames[2]) {
                                curFrame = frames[3];
                            } else if (curFrame > frames[9]) {
                                curFrame = frames[8];
                            }
                            if (curFrame == frames[0] || curFrame == frames[1]) {
                                if (dirn == -1) {
                                    curFrame = frames[4];
                                } else {
                                    curFrame = frames[5];
                                }
                            }
                        }
                        return 0;
                    }
                    case ENEMY_LIGHTUNIT:
                    case ENEMY_HEAVYUNIT:
                        blocked_fix();
                        return ai_changeState();
                    case ENEMY_ROLLING: {
                        // Rolling enemy modes: 1 hit, 5 recovering after a hit, 4 moving after
                        // recovery, 2 rolling, 3 stopped to fire. Movement keys pass through only
                        // in modes 2, 4 and 5; a fire request in mode 2 starts mode 3 and returns
                        // no keys.
                        int evt = ai_changeState();
                        boolean facingLeft = facing == FACING_LEFT;
                        boolean wantsFire = (evt & DeviceUtils.FF_KEY_FIRE) != 0;
                        boolean wantsLeft = (evt & DeviceUtils.FF_KEY_LEFT) != 0;
                        boolean wantsRight = (evt & DeviceUtils.FF_KEY_RIGHT) != 0;
                        boolean moving = wantsLeft || wantsRight;
                        if (isHit) {
                            special_mode = 1;
                            initFrames(facingLeft ? (byte) 11 : (byte) 12);
                        } else if (special_mode == 1) {
                            special_mode = 5;
                            initFrames(facingLeft ? (byte) 17 : (byte) 18);
                        }
                        switch (special_mode) {
                            case 1:
                                return 0;
                            case 2:
                                if (facingLeft && wantsRight) {
                                    initFrames((byte) 20);
                                } else if (!facingLeft && wantsLeft) {
                                    initFrames((byte) 19);
                                }
                                if (wantsFire) {
                                    special_mode = 3;
                                    initFrames(facingLeft ? (byte) 13 : (byte) 14);
                                    return 0;
                                }
                                return evt;
                            case 3:
                                return 0;
                            case 4:
                                return evt;
                            case 5:
                                if (moving) {
                                    initFrames(wantsLeft ? (byte) 15 : (byte) 16);
                                    special_mode = 4;
                                }
                                return evt;
                            default:
                                return evt;
                        }
                    }
                    case ENEMY_STATIONARY:
                        // Turret cycle 0 closed, 1 opening, 2 open and firing, 3 closing. The
                        // wanted next mode is noted each call, but the mode only changes after
                        // stationary_delays[agent_behaviour] ms have passed.
                        if (special_mode == 1) {
                            stationary_nextMode = 2;
                        }
                        if (special_mode == 3) {
                            stationary_nextMode = 0;
                        }
                        // The turret fires only when open; any fire request while closed starts
                        // the opening instead.
                        if (ai_canFire) {
                            if (special_mode != 2) {
                                ai_canFire = false;
                                if (special_mode == 0) {
                                    stationary_nextMode = 1;
                                }
                            } else {
                                stationary_nextMode = 2;
                                if (ai_best_enemy_x < posX) {
                                    facing = FACING_LEFT;
                                } else {
                                    facing = FACING_RIGHT;
                                }
                            }
                        } else if (special_mode == 2 && ai_isFiring == false) {
                            stationary_nextMode = 3;
                        }
                        if (cur - stationary_last_move > stationary_delays[agent_behaviour]) {
                            stationary_last_move = cur;
                            special_mode = stationary_nextMode;
                        }
                        if (isHit && OObjectTime - last_hitTime > hitDelay) {
                            isHit = false;
                        }
                        // Frame follows the mode, with closing reusing the opening frame and frame
                        // 3 as the hit frame while open. The gun is shown only from frame 2 on.
                        static_frame = special_mode;
                        if (static_frame == 3) {
                            static_frame = 1;
                        }
                        if (isHit && static_frame == 2) {
                            static_frame = 3;
                        }
                        showWeapon = static_frame >= 2;
                        return ai_canFire ? DeviceUtils.FF_KEY_FIRE : 0;
                    case ENEMY_SATELLITE: {
                        // The satellite steers to hold 32768 units (32 pixels) above the top of
                        // its target and to move horizontally toward it. It uses steps of 150 and
                        // 100 under caps of 2048 and 1024. With no target it keeps its current
                        // speed.
                        int xStep = 0;
                        int yStep = 0;
                        int enemyDy = 0;
                        int enemyDx = Integer.MAX_VALUE;
                        if (ai_enemySpotted) {
                            enemyDy = posY - (ai_best_enemy.posY + ai_best_enemy.height);
                            enemyDx = posX + width2 - (ai_best_enemy_x + ai_best_enemy.width2);
                            if (getDistanceTo(this, ai_best_enemy) > 10000 || enemyDy != 32768) {
                                if (enemyDy < 32768) {
                                    yStep = 100;
                                } else if (enemyDy > 32768) {
                                    yStep = -100;
                                }
                                if (posX < ai_best_enemy.posX) {
                                    xStep = 150;
                                } else {
                                    xStep = -150;
                                }
                            }
                        }
                        boolean wasMovingLeft = player_xMove < 0;
                        player_xMove += xStep;
                        if (player_xMove < -2048) {
                            player_xMove = -2048;
                        }
                        if (player_xMove > 2048) {
                            player_xMove = 2048;
                        }
                        player_yMove += yStep;
                        if (player_yMove < -1024) {
                            player_yMove = -1024;
                        }
                        if (player_yMove > 1024) {
                            player_yMove = 1024;
                        }
                        // Puffs exhaust from the trailing edge when the horizontal direction
                        // flips, and sometimes from above while y speed is positive.
                        if (wasMovingLeft && player_xMove > 0) {
                            createArtfact(game, (byte) 2, posX, posY + (height >> 1), 0, 512, 0, 0, 255);
                        } else if (!wasMovingLeft && player_xMove < 0) {
                            createArtfact(game, (byte) 2, posX + width, posY + (height >> 1), 0, 512, 0, 0, 255);
                        }
                        if (player_yMove > 0 && rand(8) == 0) {
                            createArtfact(game, (byte) 2, posX + width2, posY - 1024, 0, 512, 0, 0, 255);
                        }
                        isOnGround = true;
                        jumpsLeft = 1;
                        tick(player_xMove, player_yMove);

                        if (isHit && cur - last_hitTime > hitDelay) {
                            isHit = false;
                            static_frame = 0;
                        } else if (isHit) {
                            static_frame = 2;
                        } else if (cur - lastAnimeTime > anime_delay) {
                            lastAnimeTime = cur;
                            static_frame = (byte) ((static_frame + 1) % 2);
                        }

                        // Fires only when more than 32 pixels above the target, within 26000 units
                        // horizontally, and allowed by the burst cycle.
                        if (enemyDy > 32768 && ai_canFire && abs(enemyDx) < 26000) {
                            return DeviceUtils.FF_KEY_FIRE;
                        }
                        return 0;
                    }
                    default:
                        return -1;
                }
            }
            // Story teammates fire whenever the spotted enemy is inside fire distance, without the
            // enemy burst cycle.
            ai_canFire = isInsideFRange;
            return bot_teamate();
        }
        ensureLevelNode();
        return -1;
    }

    // kills enemies that stay out of the camera for too long
    private void blocked_fix() {
        // The timer adds 50 per call off camera and resets on camera. Removal happens after 301
        // calls in a row outside, since 301 × 50 = 15050 > 15000.
        if (posX >= game.camera_left && posX <= game.camera_right) {
            blocked_fix_timer = 0;
        } else {
            blocked_fix_timer += 50;
        }
        if (blocked_fix_timer > BLOCK_FIX_DELAY) {
            askToKill();
        }
    }

    /**
     * Shared set-up for players and bots. players_characteristics keeps four entries per character
     * frame: [0] life, [1] walk speed and [2] jump speed (read in walker_free). The agent starts
     * with 2 lives and the normal body, and is added to the team list last.
     */
    public void player_initPlayer(final byte moType, final int posX, final int posY, final OObject p_container, final byte p_frame) {
        container = p_container;
        frame = p_frame;
        lives = 2;
        createSmoke = true;
        getNodes = true;
        init(moType, posX, posY, 23, 20, false);
        maxLife = life = players_characteristics[frame * 4];
        bot_behaviour = 0;
        walker_free();
        isAnimated = true;
        p_container.addElementBefore(this, null);
    }

    /**
     * Per-frame update. It advances the special mode, takes this team's clock and handles the
     * death and respawn phases. It then gets keys from ai_main or from scripted walking, turns
     * them into ground or air speeds, moves with tick(speedX, speedY), updates the walker and runs
     * tickWeapon.
     */
    public void tick() {
        if (jumpsLeft == 0 && isOnGround) {
            jumpsLeft = 1;
        }
        int walk_sp = player_xMove;
        // flag carriers are slower
        if (bot_gotFlag) {
            // Flag carriers move at 30/32 of their speed; 3200 becomes 3000.
            walk_sp = (walk_sp * 30) / 32;
        }

        // The local player's nearest control point is tracked so bot_domination can compare,
        // through skirmish_dom_ctrlPt, which point an opponent is near.
        if (this == game.localPlayer && InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH && GameStage.SKIRMISH_MODE == 2) {
            int nearest = Integer.MAX_VALUE;
            for (int i = 0; i < game.skirmish_ctrls_mo.length; i++) {
                MovingObject ctrl = game.skirmish_ctrls_mo[i];
                int distance = getDistanceTo(this, ctrl);
                if (distance < nearest) {
                    skirmish_dom_ctrlPt = ctrl;
                    nearest = distance;
                }
            }
        }
        if (specialMode != SPECIAL_MODE_NONE) {
            long curTime = InGame.playingTime - specialMode_initTime;
            long aTime = InGame.playingTime - specialMode_lastTime1;
            long aTime2 = InGame.playingTime - specialMode_lastTime2;
            long decimas = SPECIAL_TIME_INVINCIBILITY;
            if (specialMode == SPECIAL_MODE_QUADDAMAGE) {
                decimas = SPECIAL_TIME_QUAD;
            }

            long mitad = decimas >> 1;
            if (aTime2 > 100) {
                specialMode_lastTime2 = InGame.playingTime;
                specialMode_startFrame++;
            }
            if (aTime > 30) {
                specialMode_lastTime1 = InGame.playingTime;
                specialMode_angle = (short) ((specialMode_angle + SPECIAL_FRAMES_ANGLE_OFFSET) % 360);
                // the aura grows during the first half and shrinks during the second
                if (curTime <= mitad) {
                    specialMode_radius++;
                    if (specialMode_radius > SPECIAL_FRAMES_MAXRADIUS) {
                        specialMode_radius = SPECIAL_FRAMES_MAXRADIUS;
                    }
                } else {
                    // In the second half the radius scales with the time left. With a 6000 ms
                    // duration and a maximum of 10, at 4500 ms it is 1500 * 10 / 3000 = 5.
                    specialMode_radius = (byte) ((decimas - curTime) * SPECIAL_FRAMES_MAXRADIUS / mitad);
                }
            }
            if (curTime > decimas) {
                sm_set(SPECIAL_MODE_NONE);
            }
        }
        // Each team runs on its own clock, so timers in this class tick at the speed of this
        // agent's team.
        if (TEAM == TEAM_A) {
            OObjectTime = game.curTime_a;
        } else {
            OObjectTime = game.curTime_b;
        }

        // In story mode only tracked agents act; the rest are just settled in place on the win
        // screen.
        if (game.story_mode && !tracked) {
            if (game.gameStatus == InGame.GAME_STATUS_WINMENU) {
                tickWeapon(0);
                tick(0, 0);
            }
            return;
        }

        // Non-zero agent_behaviour on players and bots is a death sequence. 3 falls until landing
        // and then resumes play; 1 falls until landing and moves to 2; 2 waits 1000 ms and then
        // respawns, ends the game, or retires the agent with 4.
        if (type != PLAYER_TYPE_ENEMY && type != PLAYER_TYPE_BOSS && agent_behaviour != 0) {
            if (agent_behaviour == 3) {
                tick(speedX, speedY);
                if (isOnGround) {
                    agent_behaviour = 0;
                }
            }
            if (agent_behaviour == 1) {
                tick(speedX, speedY);
                if (isOnGround) {
                    agent_behaviour = 2;
                    curFrame = 1;
                    static_frame = 1;
                    ai_lastWaitTime = OObjectTime;
                }
            } else if (agent_behaviour == 2 && OObjectTime - ai_lastWaitTime > 1000) {
                if (lives == 0) {
                    game.setToDead();
                    return;
                }
                if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) {
                    resetPlayer();
                    OObject spawner = game.skirmish_getSpawner(TEAM == TEAM_A);
                    posX = spawner.posX;
                    posY = spawner.posY;
                    // Respawns 6144 units (6 pixels) left of the spawner when facing left. The
                    // node is then looked up again from the new centre.
                    if (facing == FACING_LEFT) {
                        posX -= 6144;
                    }
                    levelNode = game.level_getNode(posX + width2, posY);
                } else {
                    if (this == game.myTeamate) {
                        agent_behaviour = 4;
                        return;
                    }
                    if (this == game.myEnemy) {
                        game.boss_life = life = 0;
                        agent_behaviour = 4;
                        game.setToEnd();
                        return;
                    }
                    resetPlayer();
                    if (!GameStage.CHEATMODE_UNLIMITEDLIVES) {
                        lives--;
                        if (this == game.localPlayer) {
                            GameStage.PLAYER_LIVES--;
                        }
                    }
                    game.setToReady();
                }
            }
            return;
        }

        int keys = 0;
        boolean allowed;
        // Players and bots act only while playing and not scripted. Enemies and bosses keep acting
        // on the death and win screens.
        if (type != PLAYER_TYPE_ENEMY && type != PLAYER_TYPE_BOSS) {
            allowed = tracked == false && game.gameStatus == InGame.GAME_STATUS_PLAYING;
        } else {
            allowed = game.gameStatus == InGame.GAME_STATUS_DEAD || game.gameStatus == InGame.GAME_STATUS_PLAYING || game.gameStatus == InGame.GAME_STATUS_WINMENU;
        }
        if (allowed) {
            keys = ai_main();
        } else if (tracked && game.gameStatus != InGame.GAME_STATUS_READY) {
            // walk towards the tracked target
            int w_sp = walk_sp;
            // Scripted walk: stops once the next step would reach or pass track_targetX. From posX
            // 100000 toward 90000 at 3000 per step, it stops at 93000, whose next step lands on
            // 90000. It then queues track_event.
            boolean tracked_done = false;
            if (posX > track_targetX) {
                w_sp = -walk_sp;
                if (posX + w_sp <= track_targetX) {
                    tracked_done = true;
                }
            } else if (posX + w_sp >= track_targetX) {
                tracked_done = true;
            }
            if (w_sp > 0) {
                keys = DeviceUtils.FF_KEY_RIGHT;
            } else {
                keys = DeviceUtils.FF_KEY_LEFT;
            }
            if (tracked_done) {
                tracked = false;
                game.queueEvent(track_event);
                track_event = -1;
            }
        }
        // -1 from ai_main means do nothing: the weapon settles and the body stays put.
        if (keys == -1) {
            tickWeapon(0);
            tick(0, 0);
            return;
        }
        // Leaving the walker restores the stored weapon after walker_free, since walker_free
        // itself switches to the basic gun. The input buffer is cleared so the key is not handled
        // twice.
        if (useWalker && (keys & DeviceUtils.FF_KEY_WALKER) != 0) {
            walker_free();
            newWeapon(game.walker_oldWeapon, game.walker_oldAmmo);
            walker_object.egg_cannotCreateEnemy = true;
            walker_object.isGravityApplicable = true;
            walker_object.lastAnimeTime = OObjectTime;
            DeviceUtils.inputBuffer = 0;
        }
        boolean jump = (keys & (DeviceUtils.FF_KEY_UP | DeviceUtils.FF_KEY_UPLEFT | DeviceUtils.FF_KEY_UPRIGHT)) != 0;
        boolean left = (keys & (DeviceUtils.FF_KEY_LEFT | DeviceUtils.FF_KEY_UPLEFT)) != 0;
        boolean right = (keys & (DeviceUtils.FF_KEY_RIGHT | DeviceUtils.FF_KEY_UPRIGHT)) != 0;
        int _speedX = speedX;
        // On the ground the walk speed is set directly. A jump uses the stored jump speed only if
        // a jump is left, and releasing the key refills it.
        if (isOnGround) {
            speedY = 0;
            if (left) {
                speedX = -walk_sp;
            } else if (right) {
                speedX = walk_sp;
            } else {
                speedX = 0;
            }
            if (jump) {
                if (jumpsLeft > 0) {
                    jumpsLeft = 0;
                    speedY = player_yMove;
                }
            } else {
                jumpsLeft = 1;
                speedY = 0;
            }
        } else if (left) {
            if (speedX > -AIR_STEP_X) {
                speedX -= AIR_STEP_X;
                if (speedX < -AIR_STEP_X) {
                    speedX = -AIR_STEP_X;
                }
            }
        } else if (right && speedX < AIR_STEP_X) {
            speedX += AIR_STEP_X;
            if (speedX > AIR_STEP_X) {
                speedX = AIR_STEP_X;
            }
        }
        tick(speedX, speedY);
        if (useWalker) {
            walker_object.posX = posX - 2048;
            // The shift binds after the subtraction, so the walker sits (14 - offset) pixels below
            // the rider for the current body frame.
            walker_object.posY = posY + (14 - walker_offsets[cur_frm[curFrame]] << 10);
            walker_object.static_frame = 2;
            // Walker frames: 0 ready, 1 firing, 2 busy or waiting for release, 3 damage blink;
            // left-facing versions are 4 higher.
            switch (weapon_status) {
                case WEAPON_STATUS_IDLE:
                    if (weapon_must_wait == false) {
                        walker_object.static_frame = 0;
                    }
                    break;
                case WEAPON_STATUS_PRE:
                case WEAPON_STATUS_FIRE:
                    walker_object.static_frame = 1;
                    break;
                default:
                    break;
            }
            // damaged walker blinks faster the lower its life
            if (walker_object.life < 100) {
                long delay = 150;
                if (walker_object.life < 70) {
                    delay = 70;
                }
                if (walker_object.life < 30) {
                    delay = 30;
                }
                if (OObjectTime - walker_object.egg_lastBlinkTime > delay) {
                    walker_object.egg_isActivated = !walker_object.egg_isActivated;
                    walker_object.egg_lastBlinkTime = OObjectTime;
                    createArtfact(game, (byte) 2, posX + 4096, posY + 10000, speedX >> 1, 2048, 15, 15, 255);
                }
                if (walker_object.egg_isActivated) {
                    walker_object.static_frame = 3;
                }
            }
            if (facing == FACING_LEFT) {
                walker_object.static_frame += 4;
            }
        }
        // Kicks up dust when the player reverses direction on the ground.
        if (type == PLAYER_TYPE_PLAYER && isOnGround && ((_speedX < 0 && speedX > 0) || (_speedX > 0 && speedX < 0))) {
            createArtfact(game, (byte) 2, posX - speedX + (facing == FACING_LEFT ? width2 : width2 - 6144), posY, -speedX / 2, 2048, 1, 1, 255);
        }
        tickWeapon(keys);
        if (useWalker && isOnGround && isMoving) {
            if (speedX > 0) {
                createPart(game, posX, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
            } else {
                createPart(game, posX + width, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
            }
        }
    }

    /**
     * Brings an agent back after death. It faces away from the last hit, refills life, restores
     * its weapon, leaves the walker and gets invincibility. The local player also loses stored
     * bullet time, and bots pick an enemy again.
     */
    public void resetPlayer() {
        facing = hit_facing == FACING_LEFT ? FACING_RIGHT : FACING_LEFT;
        cur_frm = myFrames[facing == FACING_LEFT ? 0 : 1];
        curFrame = 0;
        isAnimated = true;
        agent_behaviour = 0;
        life = maxLife;
        isHittable = true;
        if (oldAmmo == 0) {
            newWeapon(WEAPON_TYPE_SINGLE, -1);
        } else {
            newWeapon(oldWeapon, oldAmmo);
        }
        speedY = speedX = 0;
        walker_free();
        sm_set(SPECIAL_MODE_INVINCIBILITY);
        if (this == game.localPlayer) {
            game.bullet_time_a = 0;
        }
        if (type == PLAYER_TYPE_BOT) {
            bot_assign_enemy(null);
        }
    }

    /**
     * Mounts the walker. It stores the current weapon and ammo in game, switches to walker legs
     * and head offsets, gives 50 cannonballs and grows the body to 23 by 35 pixels.
     */
    public void walker_init() {
        useWalker = true;
        width2 = width >> 1;
        player_xMove = 3500;
        player_yMove = 14000;
        map_head = player_map_head2;
        static_frame = 0;
        frm_body = DeviceImage.sprites[DeviceImage.SPR_MLEGS];
        head_offsets = player_head_offsets_11;
        if (frame == 2) {
            head_offsets = player_head_offsets_33;
        }
        initFrames((byte) 31);
        cur_frm = myFrames[1];
        curFrame = 0;
        anime_delay = 70;
        weapon_anchor_y = 27;
        game.walker_oldWeapon = curWeapon;
        game.walker_oldAmmo = curAmmo;
        newWeapon(WEAPON_TYPE_CANNONBALL, 50);
        width = 23552;
        height = 35840;
        width2 = width >> 1;
        addOffsetY = 21;
    }

    /**
     * Returns to the plain body. It resets speeds from players_characteristics, uses team colours
     * in skirmish and the head sprite for the frame, sets size 23 by 20 pixels and gives the basic
     * weapon.
     */
    public void walker_free() {
        useWalker = false;
        player_xMove = players_characteristics[frame * 4 + 1];
        player_yMove = players_characteristics[frame * 4 + 2];
        width2 = width >> 1;
        static_frame = 0;
        frm_body = DeviceImage.sprites[DeviceImage.SPR_BODY];
        if (InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH) {
            frm_body = TEAM == TEAM_A ? DeviceImage.body_blue : DeviceImage.body_red;
        }
        int eID = DeviceImage.SPR_H01 + frame;
        head_offsets = player_head_offsets_1;
        switch (frame) {
            case 2:
                head_offsets = player_head_offsets_3;
                break;
            default:
                break;
        }
        frm_head = DeviceImage.sprites[eID];
        map_head = player_map_head;
        initFrames((byte) 32);
        cur_frm = myFrames[1];
        curFrame = 0;
        anime_delay = 70;
        weapon_anchor_y = 12;
        width = 23552;
        height = 20480;
        width2 = width >> 1;
        addOffsetY = 0;
        newWeapon(WEAPON_TYPE_SINGLE, -1);
    }

    /**
     * Players never collide with other players. A player's box reaches 8192 units (8 pixels) below
     * its height. Enemies use the parent test, except turrets in mode 0.
     */
    public boolean col_hasCollidedWithObject(final MovingObject object) {
        if (object.mo_type == MO_TYPE_PLAYER) {
            return false;
        }
        if (mo_type == MO_TYPE_PLAYER) {
            if (object.col_sX < posX + width && object.col_eX > posX && object.col_sY < posY + height + 8192 && object.col_eY > posY) {
                return true;
            }
            return false;
        }
        switch (agent_type) {
            case ENEMY_FLYINGALIEN:
            case ENEMY_FLYINGROBOT:
                return super.col_hasCollidedWithObject(object);
            case ENEMY_ROLLING:
                return super.col_hasCollidedWithObject(object);
            case ENEMY_STATIONARY:
                // closed turrets can't be hit
                if (special_mode != 0) {
                    return super.col_hasCollidedWithObject(object);
                }
                return false;
            default:
                return super.col_hasCollidedWithObject(object);
        }
    }

    /**
     * Draws elements behind the agent. A carried flag is placed relative to the head offset of the
     * current frame, using sprite 0-3: team B adds 1 and facing right adds 2. The body boss draws
     * its torso and pattern head, and the right hand draws its arm back to the body.
     */
    public void preDraw(Graphics rendered, int screenPosX, int screenPosY) {
        if (mo_type == MO_TYPE_PLAYER && GameStage.SKIRMISH_MODE == 1) {
            if (bot_gotFlag) {
                // flag sprite index: team, plus 2 when facing right
                byte ch = 0;
                if (TEAM == TEAM_B) {
                    ch = 1;
                }
                boolean right = facing == FACING_RIGHT;
                if (right) {
                    ch += 2;
                }
                byte f = cur_frm[curFrame];
                DeviceImage flagImages[] = DeviceImage.sprites[DeviceImage.SPR_FLAGS];
                int dy = screenPosY - flagImages[0].height;
                int dx;
                if (right) {
                    dx = screenPosX + (head_offsets[f][0] - (frm_head[map_head[f]].width >> 1));
                } else {
                    dx = screenPosX + (head_offsets[f][0] + (frm_head[map_head[f]].width >> 1));
                }
                dy += head_offsets[f][1] - 12;
                flagImages[ch].drawImage(rendered, dx, dy);
            }
        } else if (mo_type == MO_TYPE_BOSS) {
            if (agent_type == ENEMY_BOSS_MAITE) {
                DeviceImage.sprites[DeviceImage.SPR_BBODY][0].drawImage(rendered, screenPosX - 9, screenPosY - 74 - (height >> 10));
                byte headFrame = boss_pattern;
                // A dying body boss has pattern -1, which is shown with head frame 2.
                if (headFrame < 0) {
                    headFrame = 2;
                }
                DeviceImage.sprites[DeviceImage.SPR_BHEAD][headFrame].drawImage(rendered, screenPosX - 9, screenPosY - 74 - (height >> 10) + 24);
            } else if (agent_type == ENEMY_BOSS_HAND && this == game.boss_rightHand) {
                game.boss_paintBigBossArm(rendered, 1, screenPosX - (posX >> 10) + (game.boss_maite.posX >> 10),
                        screenPosY + (posY >> 10) - (game.boss_maite.posY >> 10));
            }
        }
    }

    /**
     * Draws overlays after the sprite. It fixes the boss facing, repaints the 34-pixel HUD bar for
     * the player when a shown value changed, and draws the muzzle: the animated enemy frames, the
     * flamethrower, or the current weapon frame.
     */
    public void additionalDraw(Graphics rendered, int screenPosX, int screenPosY) {
        if (type == PLAYER_TYPE_BOSS) {
            if (agent_type == ENEMY_BOSS_TOILET) {
                facing = (byte) bot_fixedFire;
            } else if (agent_type == ENEMY_BOSS_MAITE) {
                game.boss_paintBigBossArm(rendered, 0, screenPosX, screenPosY);
            } else if (agent_type == ENEMY_BOSS_HAND) {
                facing = FACING_LEFT;
            }
        }

        // The running level score counts only while the game is neither won nor dead.
        long total_final = totalScore + ((game.gameStatus < InGame.GAME_STATUS_WIN && game.gameStatus != InGame.GAME_STATUS_DEAD) ? playerScore : 0);
        // Life scaled to 0-255. 150 of 300 gives 127.
        int _life = (life * 255) / maxLife;
        if (this == game.localPlayer) {
            if (prevScore != total_final || prevLife != _life || prevLifes != lives || prevWeapon != curWeapon) {
                updateHud = true;
            }
            prevWeapon = curWeapon;
            prevScore = total_final;
            prevLife = _life;
            prevLifes = lives;
        }
        if (type != PLAYER_TYPE_ENEMY && type != PLAYER_TYPE_BOSS && updateHud && type == PLAYER_TYPE_PLAYER) {
            if (this == game.localPlayer) {
                // The bar is painted inside a top clip of 34 pixels. Afterwards the clip goes back
                // to the area below so the scene does not draw over it.
                rendered.setClip(0, 0, DeviceUtils.width, 34);
                rendered.setColor(HUD_COLOUR);
                rendered.fillRect(0, 0, DeviceUtils.width, 34);
            }
            byte off = weapon_gfx[curWeapon];
            if (off != -1) {
                DeviceImage.sprites[DeviceImage.SPR_POWERUPS][off].drawImage(rendered, 5, 5);
            }

            DeviceImage weaponFrameImage = DeviceImage.sprites[DeviceImage.SPR_WEAPON_SELECTED][0];
            weaponFrameImage.drawImage(rendered, 3, 3);
            DeviceImage.drawBitmapString(rendered, new StringBuffer().append("").append(total_final).toString(),
                    3 + weaponFrameImage.width + 5, 3 + (weaponFrameImage.height >> 1) - 2, 8);

            DeviceImage.sprites[DeviceImage.SPR_HEALTH][0].drawImage(rendered, 3, 24);
            int widthH = DeviceImage.sprites[DeviceImage.SPR_HEALTH][0].width - 4;
            if (_life < 0) {
                _life = 0;
            }
            if (_life > 255) {
                _life = 255;
            }
            // life bar fades from red to blue
            int _stepR = -255 * _life >> 8;
            int _stepG = 0 * _life >> 8;
            int _stepB = 255 * _life >> 8;
            int fLife = (widthH * _life + 127) >> 8;
            rendered.setColor(255 + _stepR, 0 + _stepG, 0 + _stepB);
            rendered.fillRect(5, 26, fLife, 3);

            if (InGame.LEVEL_MODE != InGame.LEVEL_MODE_SKIRMISH) {
                DeviceImage.drawBitmapString(rendered, new StringBuffer().append("").append(lives).toString(),
                        game.viewWidth - 15, (frm_head[0].height - 9 >> 1) + 3 + 2, 1);
                frm_head[0].drawImage(rendered, game.viewWidth - 15 - frm_head[0].width - 3, 3);
            }
            game.drawSkirmishHud(rendered);
            if (updateHud) {
                updateHud = false;
                rendered.setClip(0, 34, DeviceUtils.width, DeviceUtils.height - 34);
            }
        }

        // Enemy and satellite muzzle animations use frames 0-3, plus 4 when facing right. The
        // satellite maps its frame through SATELLITE_SHOT and always draws from its right edge.
        if ((curWeapon >= WEAPON_TYPE_ENEMY_FIRST && curWeapon <= WEAPON_TYPE_ENEMY_LAST) || curWeapon == WEAPON_TYPE_SATELLITE) {
            if (enemy_weapon_frame == -1) {
                return;
            }
            final byte gWpX = weapon_anchor_x;
            int drawY = weapon_shake_offsY - weapon_anchor_y + screenPosY;

            newIndex = enemy_weapon_frame;

            int drawX;
            boolean cLeft;
            if (facing == FACING_LEFT) {
                drawX = screenPosX - gWpX;
                cLeft = true;
            } else {
                drawX = screenPosX + (width >> 10) + gWpX;
                cLeft = false;
                newIndex += 4;
            }
            if (curWeapon == WEAPON_TYPE_SATELLITE) {
                DeviceImage bmp = DeviceImage.sprites[DeviceImage.SPR_SAT_SHOT][SATELLITE_SHOT[enemy_weapon_frame]];
                bmp.drawImage(rendered, screenPosX + (width >> 10) + weapon_anchor_x, drawY - (bmp.height >> 1));
            } else {
                try {
                    DeviceImage bmp = DeviceImage.sprites[DeviceImage.SPR_ENEMYFIRE][newIndex];
                    if (cLeft) {
                        drawX -= bmp.width;
                    }
                    bmp.drawImage(rendered, drawX, drawY - (bmp.height >> 1));
                } catch (Exception er) {
                    // missing frame, skip drawing
                }
            }
            return;
        }
        if (showWeapon == false) {
            return;
        }
        // The flamethrower shows a random flame frame each draw, lifted by its index. A player or
        // bot in a death phase shows no flame.
        if (curWeapon == WEAPON_TYPE_FLAMETHROWER) {
            final int gWpX = weapon_shake_offsX + weapon_anchor_x;
            int sprite_baseY = weapon_shake_offsY - weapon_anchor_y - 4 + screenPosY;
            byte flameFrames[];
            int flX;
            if (facing == FACING_LEFT) {
                flX = screenPosX - gWpX - 8;
                flameFrames = weapon_status == WEAPON_STATUS_FIRE ? flamet_fire_l : flamet_fire_l;
            } else {
                flX = screenPosX + (width >> 10) + gWpX;
                flameFrames = weapon_status == WEAPON_STATUS_FIRE ? flamet_fire_r : flamet_fire_r;
            }

            int flameFrame = abs(rand()) % flameFrames.length;
            if (type == PLAYER_TYPE_ENEMY || type == PLAYER_TYPE_BOSS || agent_behaviour == 0) {
                DeviceImage.sprites[DeviceImage.SPR_GUNFIRE][flameFrames[flameFrame]].drawImage(rendered, flX, sprite_baseY - flameFrame);
            }
            return;
        }
        // Frame pairs hold [0] for facing right and [1] for facing left. The left image is shifted
        // by its width so it ends at the anchor.
        if (weapon_status != WEAPON_STATUS_IDLE && weapon_frames_cur != null) {
            final int gWpX = weapon_shake_offsX + weapon_anchor_x;
            int drawY = weapon_shake_offsY - weapon_anchor_y + screenPosY;
            int drawX;
            int fIndex;
            if (facing == FACING_LEFT) {
                drawX = screenPosX - gWpX;
                fIndex = 1;
            } else {
                drawX = screenPosX + (width >> 10) + gWpX;
                fIndex = 0;
            }
            DeviceImage bmp = weapon_images[weapon_frames_cur[fIndex]];
            if (fIndex == 1) {
                drawX -= bmp.width;
            }
            bmp.drawImage(rendered, drawX, drawY - (bmp.height >> 1));
        }
    }

    /**
     * Runs the weapon cycle IDLE, PRE, FIRE, POST, IDLE on OObjectTime and fires through shoot.
     * Holding fire keeps a FIRE burst going; releasing moves it to POST. A non-automatic weapon
     * stays locked after a shot until a tick arrives with fire released. Enemy animations fire at
     * their set frame, and outside skirmish the bullet-time key toggles bullet time.
     */
    public void tickWeapon(final int keybuff) {
        final long cur = OObjectTime;
        // animated enemy weapons fire on a given frame
        if (((curWeapon >= WEAPON_TYPE_ENEMY_FIRST && curWeapon <= WEAPON_TYPE_ENEMY_LAST) || curWeapon == WEAPON_TYPE_SATELLITE) && enemy_weapon_frame != -1
                && cur - enemy_weapon_time > 100) {
            enemy_weapon_time = cur;
            enemy_weapon_frame++;
            if (curWeapon == WEAPON_TYPE_SATELLITE) {
                // The satellite fires two frames before the end of its table; other enemy weapons
                // fire on frame 2 of 4.
                if (enemy_weapon_frame >= SATELLITE_SHOT.length) {
                    enemy_weapon_frame = -1;
                } else if (enemy_weapon_frame == SATELLITE_SHOT.length - 2) {
                    doTheShoot();
                }
            } else if (enemy_weapon_frame >= 4) {
                enemy_weapon_frame = -1;
            } else if (enemy_weapon_frame == 2) {
                doTheShoot();
            }
        }

        if ((keybuff & DeviceUtils.FF_KEY_BULLET_SKIP) != 0 && InGame.LEVEL_MODE != InGame.LEVEL_MODE_SKIRMISH) {
            DeviceUtils.inputBuffer &= ~DeviceUtils.FF_KEY_BULLET_SKIP;
            if (game.bullettime_nonAffectedTeam == -1) {
                // Bullet time starts only for TEAM_A with at least 100 stored and clears any
                // special mode. Pressing again while this team holds it turns it off.
                if (TEAM == TEAM_A && game.bullet_time_a >= 100) {
                    sm_set(SPECIAL_MODE_NONE);
                    game.bullettime_nonAffectedTeam = TEAM;
                    game.bullet_time_activated_a = true;
                } else {
                    game.bullettime_nonAffectedTeam = -1;
                }
            } else if (game.bullettime_nonAffectedTeam == TEAM) {
                game.bulletTime_disable();
            }
        }
        if ((keybuff & DeviceUtils.FF_KEY_FIRE) == 0) {
            if (weapon_status == WEAPON_STATUS_FIRE) {
                weapon_status = WEAPON_STATUS_POST;
                weapon_delay_curTime = OObjectTime;
                weapon_frames_cur = weapon_frames_post;
            } else if (weapon_status == WEAPON_STATUS_IDLE) {
                weapon_must_wait = false;
                return;
            }
        }
        if (weapon_shake) {
            if (weapon_status == WEAPON_STATUS_FIRE) {
                curShakeDelay = cur;
                if (weapon_shake_amplitudeX != 0) {
                    weapon_shake_offsX = randAbs(weapon_shake_amplitudeX);
                }
                if (weapon_shake_amplitudeY != 0) {
                    weapon_shake_offsY = rand(weapon_shake_amplitudeY);
                }
            } else {
                weapon_shake_offsY = weapon_shake_offsX = 0;
            }
        }
        switch (weapon_status) {
            case WEAPON_STATUS_IDLE:
                if (weapon_must_wait) {
                    return;
                }
                // After the pause a new trigger pull arms the burst count and fires the first
                // shot. If there is no ammo, or no shot could be fired, it falls back to
                // oldWeapon, or to the basic gun when oldAmmo is 0.
                if (cur - weapon_delay_curTime > weapon_delay_pause) {
                    weapon_delay_curTime = cur;
                    if (curAmmo != 0) {
                        weapon_shoot_current = weapon_shoot_amount;
                        if (shoot()) {
                            weapon_status = WEAPON_STATUS_PRE;
                            weapon_delay_curTime = cur;
                            weapon_frames_cur = weapon_frames_pre;
                            if (weapon_auto == false) {
                                weapon_must_wait = true;
                            }
                            return;
                        }
                    }
                    // out of ammo
                    if (oldAmmo == 0) {
                        newWeapon(WEAPON_TYPE_SINGLE, -1);
                        break;
                    }
                    newWeapon(oldWeapon, oldAmmo);
                }
                break;
            case WEAPON_STATUS_PRE:
                if (cur - weapon_delay_curTime > weapon_delay_pre) {
                    weapon_status = WEAPON_STATUS_FIRE;
                    weapon_delay_curTime = cur;
                    weapon_frames_cur = weapon_frames_fire;
                }
                break;
            case WEAPON_STATUS_FIRE:
                // Every weapon_delay_fire ms the burst fires again while shots and ammo remain;
                // otherwise it moves to POST.
                if (cur - weapon_delay_curTime > weapon_delay_fire) {
                    weapon_delay_curTime = cur;
                    if (curAmmo != 0 && shoot()) {
                        break;
                    }
                    weapon_status = WEAPON_STATUS_POST;
                    weapon_delay_curTime = OObjectTime;
                    weapon_frames_cur = weapon_frames_post;
                }
                break;
            case WEAPON_STATUS_POST:
                if (cur - weapon_delay_curTime > weapon_delay_post) {
                    weapon_status = WEAPON_STATUS_IDLE;
                    weapon_delay_curTime = cur;
                    weapon_frames_cur = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spends one ammo (unless unlimited) and one shot of the burst. Returns false once the burst
     * is used up. Plain weapons fire at once; enemy weapons start their muzzle animation and
     * tickWeapon fires later, and a shot taken while the animation runs adds no second bullet.
     */
    public boolean shoot() {
        if (weapon_shoot_current == 0) {
            return false;
        }
        if (curAmmo != -1) {
            curAmmo--;
        }
        weapon_shoot_current--;
        if ((curWeapon >= WEAPON_TYPE_ENEMY_FIRST && curWeapon <= WEAPON_TYPE_ENEMY_LAST) || curWeapon == WEAPON_TYPE_SATELLITE) {
            if (enemy_weapon_frame != -1) {
                return true;
            }
            enemy_weapon_frame = 0;
            enemy_weapon_time = OObjectTime;
        } else {
            doTheShoot();
        }
        return true;
    }

    /**
     * Spawns the bullet from the muzzle point in pixels: the anchor plus shake, mirrored by
     * facing. Smoke and a flash particle are optional. Each walker shot costs the walker 10 life.
     */
    public void doTheShoot() {
        if (useWalker) {
            walker_object.addLife(-10, false, this);
        }
        final int gWpX = weapon_shake_offsX + weapon_anchor_x;
        final int gWpY = weapon_shake_offsY + weapon_anchor_y;
        int flX;
        int fIndex;
        if (facing == FACING_LEFT) {
            flX = -gWpX;
            fIndex = 1;
        } else {
            flX = (width >> 10) + gWpX;
            fIndex = 0;
        }

        int shotX = flX + (posX >> 10);
        int shotY = gWpY + (posY >> 10);
        int flashX = shotX;
        if (weapon_frames_fire != null) {
            DeviceImage bmp = weapon_images[weapon_frames_fire[fIndex]];
            if (fIndex == 1) {
                flashX -= bmp.width;
            }
        }
        if (weapon_make_smoke) {
            // Shift binds after the additions: the smoke starts 3 pixels behind the flash and 9
            // below the shot line, converted to fixed point.
            createArtfact(game, (byte) 2, flashX + (fIndex == 0 ? -3 : 3) << 10, shotY + 9 << 10, speedX / 2, 2048, 2, 3, 255);
        }

        if (curWeapon == WEAPON_TYPE_SATELLITE) {
            // Satellite shots start at its right edge plus the anchor and use direction index 0
            // whatever the facing.
            createBullet(this, game, lut_bullets[curWeapon], (posX + width >> 10) + weapon_anchor_x, shotY, 0);
        } else {
            createBullet(this, game, lut_bullets[curWeapon], shotX, shotY, fIndex);
        }
        if (weapon_createParticle) {
            createPart(game, flashX << 10, shotY << 10, 20, 60, 0xff, 255, 60, 0, 0, 0, 40);
        }
    }

    /**
     * Equips a weapon with the given ammo (-1 for unlimited) and loads its settings. lut_frames
     * gives 3 frame sets (pre, fire, post), lut_shake 2 amplitudes, lut_delays 5 values (pre,
     * fire, post and pause times, shots per burst), lut_params 3 flags (automatic, smoke, flash).
     * The weapon is reset to IDLE with its pause starting now.
     */
    public void newWeapon(final byte weapon, final int ammo) {
        oldWeapon = 0;
        curWeapon = weapon;
        oldAmmo = -1;
        curAmmo = ammo;
        weapon_status = WEAPON_STATUS_IDLE;
        weapon_delay_curTime = OObjectTime;
        weapon_shake_offsX = weapon_shake_offsY = 0;
        weapon_images = DeviceImage.sprites[DeviceImage.SPR_GUNFIRE];
        weapon_frames_cur = null;
        weapon_frames_pre = lut_frames[curWeapon * 3];
        weapon_frames_fire = lut_frames[curWeapon * 3 + 1];
        weapon_frames_post = lut_frames[curWeapon * 3 + 2];
        weapon_shake_amplitudeX = lut_shake[curWeapon * 2];
        weapon_shake_amplitudeY = lut_shake[curWeapon * 2 + 1];

        // Shake runs only when the weapon has a non-zero amplitude.
        weapon_shake = weapon_shake_amplitudeX != 0 || weapon_shake_amplitudeY != 0;
        weapon_delay_pre = lut_delays[curWeapon * 5];
        weapon_delay_fire = lut_delays[curWeapon * 5 + 1];
        weapon_delay_post = lut_delays[curWeapon * 5 + 2];
        weapon_delay_pause = lut_delays[curWeapon * 5 + 3];
        weapon_shoot_amount = lut_delays[curWeapon * 5 + 4];

        weapon_auto = lut_params[curWeapon * 3];
        weapon_make_smoke = lut_params[curWeapon * 3 + 1];
        weapon_createParticle = lut_params[curWeapon * 3 + 2];
        weapon_shoot_current = weapon_delay_pre;
        weapon_must_wait = false;
    }
}

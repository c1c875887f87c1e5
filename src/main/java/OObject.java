/*
 * Describes level objects, enemies and scripted events read from a binary level stream, and runs
 * them when the game triggers them. The same class also serves as a doubly linked list and as the
 * static text table with word wrapping. The stream constructor keeps the record kind in the high
 * nibble of AM, and fire and fireNextAction switch on that kind. fire performs what a record does
 * when triggered, and fireNextAction runs what follows once static_life has fallen to zero or
 * below. A list head keeps its first node in next, its last node in prev and its size in hash, and
 * each node carries its element in data. init must load text before get or the story action of
 * fire runs, and the static game must be set before skirmish records are read or anything is
 * fired.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class OObject
{
    /**
     * Activation methods, kept in the low nibble of AM; the stream constructor fills collision
     * bounds only for AM_CROSSX and AM_AREA.
     */
    public final static byte AM_START = 0;
    public final static byte AM_AREA = 1;
    public final static byte AM_CROSSX = 2;
    public final static byte AM_EVENT = 3;
    /**
     * Object types kept in OT for MODE_OOBJECT records; fire and fireNextAction branch on them.
     */
    public final static byte OT_STATIC = 0;
    public final static byte OT_SPAWN = 1;
    public final static byte OT_ACTIVATOR = 2;
    public final static byte OT_ENEMY = 3;
    public final static byte OT_SKIRMISH = 4;
    /**
     * Record kinds; the stream constructor shifts the kind into the high nibble of AM, and fire
     * and fireNextAction recover it with AM >> 4.
     */
    public final static byte MODE_OOBJECT = 0;
    public final static byte MODE_ENEMY = 1;
    public final static byte MODE_EVENT = 2;
    /**
     * Shared game state that every record uses for spawning, queuing and camera moves; it is
     * dereferenced without a null check.
     */
    public static InGame game;
    public static byte bonus_spawner[] = new byte[1];
    /**
     * High nibble holds the record kind and low nibble the activation method; MODE_ENEMY records
     * take only two low bits from the stream.
     */
    public byte AM;
    /**
     * Object type; MODE_ENEMY records read six bits into it and also copy it into static_life.
     */
    public byte OT;
    /**
     * Event ids queued by fire and fireNextAction; a negative value means no event.
     */
    public byte activateEvent;
    public byte deActivateEvent;
    /**
     * Meaning depends on type: a spawn_static frame for statics, two packed ids for player spawns,
     * and a factor of 1000 for skirmish timed objects.
     */
    public byte frame;
    /**
     * fireNextAction returns early while this is above zero; the default -1 lets it proceed.
     */
    public short static_life = -1;
    /**
     * On a list head, the node count; on a record, the id passed to spawn_enemy, the skirmish
     * subtype, or three bits of a MODE_ENEMY header.
     */
    public int hash;
    /**
     * Trigger bounds in the same fixed point as posX; AM_CROSSX sets a single x (x1 equals x2) and
     * leaves both y bounds at zero.
     */
    public int am_collision_x1;
    public int am_collision_x2;
    public int am_collision_y1;
    public int am_collision_y2;
    /**
     * Stream records store whole units shifted left by 10, so one unit is 1024 here.
     */
    public int posX;
    public int posY;
    /**
     * Where spawn_bonus drops the bonus pack; statics copy their position here, and skirmish
     * records set both from frame in fireNextAction.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Passed to spawn_bonus; statics clear it when the life they read is zero.
     */
    public boolean randomSpawn;
    /**
     * For spawn records, true means frame names a player spawn instead of enemy waves; MODE_ENEMY
     * sets it from the top bit of its first byte.
     */
    public boolean oe_bool;
    /**
     * Byte ids from readLUT, null when the stored length was zero or negative; event records queue
     * them as objects in fire, others pass them to spawn_bonus.
     */
    public byte bonusPack[];
    /**
     * Event ids queued when an event or enemy record completes; nulled after queuing so they run
     * once.
     */
    public byte e_deActivateEvent[];
    /**
     * For spawn records, one array of enemy ids per wave; for event records, one [type, args...]
     * array per action. Entries are nulled as they run.
     */
    private byte actionList[][];
    /**
     * When set, completing a static asks this object to die instead of finishing directly.
     */
    public MovingObject associatedObject;
    /**
     * On a list head, the first and last node; on a node, its neighbours.
     */
    public OObject next;
    public OObject prev;
    /**
     * Element held by a list node.
     */
    public java.lang.Object data;
    /**
     * The OObject most recently built with the no-arg constructor, which includes list nodes and
     * the one init creates.
     */
    public static OObject instance;
    /**
     * String table filled by init and read by get; init clears it to null before loading.
     */
    public static String text[];
    
    /**
     * With AM and OT left at 0, the result acts as a MODE_OOBJECT static with AM_START, and fire
     * spawns it with frame 0 and this life.
     */
    public OObject(int x, int y, int life) {
        randomSpawn = true;
        posX = x;
        posY = y;
        static_life = (short)life;
    }
    
    /**
     * Reads one record of the given kind; the stream must match the widths and order of the branch
     * taken exactly, since only LUTs and action lists carry their own lengths.
     */
    public OObject(java.io.DataInputStream stream, byte mode) throws java.lang.Exception {
        randomSpawn = true;
        // Kinds 0, 1 and 2 become 0, 16 and 32, which stay positive, so AM >> 4 gives the kind
        // back.
        AM = (byte)(mode << 4);
        if(mode == MODE_OOBJECT) {
            // A stored 3 becomes 3072.
            posX = stream.readInt() << 10;
            posY = stream.readInt() << 10;
            // High nibble is the activation method, low nibble the object type: 0x13 gives AM_AREA
            // and OT_ENEMY.
            byte packed = stream.readByte();
            AM |= (packed >> 4) & 0xf;
            OT = (byte)(packed & 0xf);
            activateEvent = stream.readByte();
            deActivateEvent = stream.readByte();
            switch(AM & 0xf) {
            case AM_CROSSX:
                // A crossing line: x1 and x2 share one x.
                am_collision_x1 = am_collision_x2 = stream.readInt() << 10;
                break;
                
            case AM_AREA:
                // Shifting by 9 instead of 10 halves the stored width, so a width of 40 spans 20
                // units on each side of posX.
                int halfWidth = stream.readInt() << 9;
                int height = stream.readInt() << 10;
                am_collision_x1 = posX - halfWidth;
                am_collision_x2 = posX + halfWidth;
                am_collision_y1 = posY;
                am_collision_y2 = posY + height;
                break;
            }
            
            switch(OT) {
            case OT_STATIC:
                frame = stream.readByte();
                // Frames of -2 and below mark a static with no life or bonus data; nothing more is
                // read, so static_life stays -1.
                if(frame > -2) {
                    static_life = stream.readShort();
                    bonusPack = readLUT(stream);
                    spawnX = posX;
                    spawnY = posY;
                    randomSpawn = static_life != 0;
                }
                break;
                
            case OT_SPAWN:
                // A byte of 1 means one packed player spawn follows; any other value means a count
                // of enemy waves follows, each stored as a LUT.
                if(oe_bool = stream.readByte() == 1) {
                    frame = stream.readByte();
                } else {
                    byte count = stream.readByte();
                    // A count of zero or less leaves actionList null, so fire falls back to
                    // queuing deActivateEvent.
                    if(count > 0) {
                        actionList = new byte[count][];
                        for(int k = 0; k < count; k++)
                            actionList[k] = readLUT(stream);
                        
                    }
                }
                break;
                
            case OT_ACTIVATOR:
                // The value is discarded, but it must still be read so the next record starts at
                // the right byte.
                stream.readShort();
                break;
                
            case OT_ENEMY:
                // Enemy id handed to spawn_enemy when fired.
                hash = stream.readByte();
                break;
                
            case OT_SKIRMISH:
                // Subtype 0 joins skirmish_ctrPts, 2 joins skirmish_random, 1 reads a player or
                // flag spawn, 3 reads a timed object; any other value reads nothing more.
                hash = stream.readByte();
                switch(hash) {
                case 2:
                    // A null before appends this record at the end of the list.
                    game.skirmish_random.addElementBefore(this, null);
                    break;
                    
                case 0:
                    game.skirmish_ctrPts.addElementBefore(this, null);
                    break;
                    
                case 1:
                    // A first byte of 0 spawns a player at once with the second byte; otherwise
                    // the second byte picks flag spawner a (0) or b (any other value).
                    byte first = stream.readByte();
                    byte second = stream.readByte();
                    if(first == 0)
                        game.spawn_player(second, (byte)0, this, false);
                    else
                    if(second == 0)
                        game.skirmish_flag_a_spawner = this;
                    else
                        game.skirmish_flag_b_spawner = this;
                    break;
                    
                case 3:
                    game.pool_skirmish_timedObject.addElementBefore(this, null);
                    // The stored byte is multiplied by 1000, then passed through
                    // MovingObject.randAbs.
                    spawnX = stream.readByte() * 1000;
                    spawnX = MovingObject.randAbs(spawnX);
                    frame = stream.readByte();
                    bonusPack = readLUT(stream);
                    break;
                }
                break;
            }
        } else
        if(mode == MODE_ENEMY) {
            // Low four bits are frame, bits 4 to 6 hash, bit 7 oe_bool: 0xA5 gives frame 5, hash 2
            // and oe_bool true; the masks remove sign bits from negative bytes.
            byte packed = stream.readByte();
            frame = (byte)(packed & 0xf);
            hash = (byte)((packed >> 4) & 7);
            oe_bool = (packed & -128) != 0;
            // Low six bits are the type, the top two the activation method, so only AM_START
            // through AM_EVENT fit.
            packed = stream.readByte();
            OT = (byte)(packed & 0x3f);
            AM |= (packed >> 6) & 3;
            // With a type above zero, fireNextAction returns early until static_life is brought to
            // zero or below.
            static_life = OT;
            bonusPack = readLUT(stream);
            e_deActivateEvent = readLUT(stream);
        } else
        if(mode == MODE_EVENT) {
            static_life = stream.readByte();
            bonusPack = readLUT(stream);
            e_deActivateEvent = readLUT(stream);
            // Each action is one header byte, high nibble type and low nibble argument count, then
            // that many bytes: 0x33 gives type 3 with three arguments.
            byte count = stream.readByte();
            if(count > 0) {
                actionList = new byte[count][];
                for(int l = 0; l < count; l++) {
                    byte header = stream.readByte();
                    int type = (header >> 4) & 0xf;
                    int argCount = header & 0xf;
                    // Slot 0 holds the type so fire can switch on action[0]; arguments start at
                    // index 1.
                    actionList[l] = new byte[argCount + 1];
                    actionList[l][0] = (byte)type;
                    if(argCount > 0) {
                        for(int k = 0; k < argCount; k++)
                            actionList[l][k + 1] = stream.readByte();
                        
                    }
                }
                
            }
        }
    }
    
    /**
     * Reads a length byte and then that many bytes. The length is signed, so at most 127 entries
     * fit, and zero or negative gives null instead of an empty array; callers test for null.
     */
    public static byte[] readLUT(java.io.DataInputStream stream) throws java.lang.Exception {
        byte lut[] = null;
        byte length = stream.readByte();
        if(length > 0) {
            lut = new byte[length];
            for(int i = 0; i < length; i++)
                lut[i] = stream.readByte();
            
        }
        return lut;
    }
    
    /**
     * Event records drain their object and event lists and actions, nulling each so a second fire
     * repeats nothing; object records queue activateEvent and then act by type. MODE_ENEMY records
     * do nothing here.
     */
    public void fire() {
        switch(AM >> 4) {
        case MODE_EVENT:
            // Ids are queued from last to first; nulling the array keeps a later fire from queuing
            // them again.
            if(bonusPack != null) {
                for(int i = bonusPack.length - 1; i >= 0; i--)
                    game.queueObject(bonusPack[i]);
                
                bonusPack = null;
            }
            if(e_deActivateEvent != null) {
                for(int j = e_deActivateEvent.length - 1; j >= 0; j--)
                    game.queueEvent(e_deActivateEvent[j]);
                
                e_deActivateEvent = null;
            }
            // Actions also run from last to first, and each slot is cleared after it runs, whether
            // or not its type is handled.
            if(actionList != null) {
                for(int k = actionList.length - 1; k >= 0; k--) {
                    byte action[] = actionList[k];
                    if(action != null)
                        switch(action[0]) {
                        // Type 3: unblock the camera and move it to the local player, with
                        // action[1] == 1 as a flag, action[2] and a speed from action[3].
                        case 3:
                            game.camera_unBlock();
                            byte cameraSpeed = action[3];
                            // A speed not above the player's horizontal move in whole units
                            // becomes 12: with player_xMove 8192 (8 units), a speed of 6 becomes
                            // 12.
                            if(cameraSpeed <= game.localPlayer.player_xMove >> 10)
                                cameraSpeed = 12;
                            game.camera_moveCameraTo(null, game.localPlayer, action[2], action[1] == 1, cameraSpeed);
                            break;
                            
                        // Type 5: move the camera to obj_list[action[2]] with action[3], flag
                        // action[1] == 1 and speed action[4]; the action must carry four
                        // arguments.
                        case 5:
                            game.camera_moveCameraTo(game.obj_list[action[2]], null, action[3], action[1] == 1, action[4]);
                            break;
                            
                        // Type 6: the local player tracks the x of obj_list[action[1]] and stores
                        // action[2] as its track_event.
                        case 6:
                            game.localPlayer.tracked = true;
                            game.localPlayer.track_targetX = game.obj_list[action[1]].posX;
                            game.localPlayer.track_event = action[2];
                            break;
                            
                        // Type 8: end another object; one with an associated MovingObject is asked
                        // to die, otherwise its life is zeroed so its fireNextAction runs past the
                        // life check.
                        case 8:
                            OObject target = game.obj_list[action[1]];
                            if(target.associatedObject != null)
                                target.associatedObject.askToKill();
                            else {
                                target.static_life = 0;
                                target.fireNextAction();
                            }
                            break;
                            
                        // Type 9: as type 6, but for the teammate, with the object index and event
                        // in action[2] and action[3].
                        case 9:
                            game.myTeamate.tracked = true;
                            game.myTeamate.track_targetX = game.obj_list[action[2]].posX;
                            game.myTeamate.track_event = action[3];
                            break;
                            
                        // Type 10: open the story panel on text get(action[2]), keep action[1] as
                        // story_endEvent and reset the buffered input.
                        case 10:
                            game.story_mode_pending = true;
                            
                            game.story_showPanel = true;
                            // get turns a negative byte into 256 plus it, so string ids 128 to 255
                            // fit in one argument byte.
                            game.story_s_all_string = get(action[2]);
                            game.story_nextString();
                            game.story_endEvent = action[1];
                            DeviceUtils.inputBuffer = 0;
                            break;
                            
                        // Type 4: block the camera between the x positions of two objects.
                        case 4:
                            game.camera_block(game.obj_list[action[1]].posX, game.obj_list[action[2]].posX);
                            break;
                        
                        // Type 0: a game command picked by action[1]; after the inner switch,
                        // control falls into default and leaves.
                        case 0://START
                            switch(action[1])
                            {
                            case 1://FORCE_CLOSE
                                // Closing in skirmish level mode also starts the skirmish.
                                if(InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH)
                                    game.skirmish_start();
                                game.story_mode = false;
                                
                                game.story_mode_pending = false;
                                break;
                            case 0://FORCE_OPEN
                                game.story_mode = true;
                                break;
                            case 5://ACTIVATE SPECIAL OBJECT
                                // The first such action starts the boss and its theme; each later
                                // one calls boss_setBigBoss.
                                if(!(game.boss_activated))
                                {
                                    game.boss_activated = true;
                                    DeviceImage.bass_play(DeviceImage.THEME_BOSS);
                                }
                                else
                                {
                                    game.boss_setBigBoss();
                                }
                                
                                break;
                                
                            case 6:// CLOSE PANEL
                                game.story_forceClose = true;
                                game.story_showPanel = false;
                                break;
                            case 3:// SET TO DEAD
                                game.setToDead();
                                break;
                            case 4:// SET TO END
                                game.setToEnd();
                                break;
                                
                            }
                        default:
                            break;
                        }
                    actionList[k] = null;
                }
                
                actionList = null;
            }
            break;
            
        case MODE_OOBJECT:
            // A negative activateEvent means none; otherwise it is queued before the type-specific
            // work.
            if(activateEvent >= 0)
                game.queueEvent(activateEvent);
            switch(OT) {
            case OT_STATIC:
                // A frame of -1 skips spawn_static, yet a zero life still completes just below.
                if(frame > -1)
                    game.spawn_static(this, frame, static_life);
                // With a life of zero, completion runs right away instead of waiting for another
                // caller of fireNextAction.
                if(static_life == 0)
                    fireNextAction();
                break;
                
            case OT_SKIRMISH:
                // Skirmish records stop after queuing activateEvent.
                return;
                
            case OT_SPAWN:
                // Otherwise the first enemy wave spawns through fireNextAction, or, when there are
                // no waves, deActivateEvent is queued directly.
                if(oe_bool) {
                    // Player spawns are skipped in a skirmish level when GameStage.SKIRMISH_MODE
                    // is 1.
                    if(InGame.LEVEL_MODE == InGame.LEVEL_MODE_SKIRMISH && GameStage.SKIRMISH_MODE == 1)
                        return;
                    // The frame byte packs two ids: 0x21 gives high 2 and low 1; masking after the
                    // shift drops the sign bits of negative bytes.
                    byte high = (byte)((frame >> 4) & 0xf);
                    byte low = (byte)(frame & 0xf);
                    game.spawn_player(high, low, this, true);
                } else
                if(actionList != null)
                    fireNextAction();
                else
                if(deActivateEvent >= 0)
                    game.queueEvent(deActivateEvent);
                break;
            
            case OT_ENEMY:
                // Enemy records spawn the id kept in hash with true, where spawn waves in
                // fireNextAction pass false.
                game.spawn_enemy(this, (byte)hash, true);
                break;
            }
            break;
        }
    }
    
    /**
     * Runs only once static_life is zero or below, then pins it at 0. Completion queues
     * deActivateEvent and drops the bonus pack; a spawn record reaches completion only on the call
     * after its last wave.
     */
    public void fireNextAction() {
        if(static_life > 0)
            return;
        static_life = 0;
        switch(AM >> 4) {
        case MODE_OOBJECT:
            boolean flag = false;
            if(OT == OT_ENEMY)
                flag = true;
            else
            if(OT == OT_SPAWN) {
                int i;
                // Spawns every id of the first wave still present, then clears that wave, so waves
                // come out one per call in stream order.
                for(i = 0; i < actionList.length; i++) {
                    if(actionList[i] == null)
                        continue;
                    for(int k = 0; k < actionList[i].length; k++)
                        game.spawn_enemy(this, actionList[i][k], false);
                    
                    actionList[i] = null;
                    break;
                }
                
                // i reaches the length only when no wave was left: with two waves, calls one and
                // two spawn them and call three completes, also setting spawn_amount to 15 because
                // there was more than one wave.
                flag = i == actionList.length;
                if(actionList.length > 1 && flag)
                    game.spawn_amount = 15;
            } else
            if(OT == OT_STATIC)
            {
                // With an associated MovingObject the object is only asked to die; completion
                // happens on a call where none is set.
                if(associatedObject != null)
                    associatedObject.askToKill();
                else
                    flag = true;
            }
            else if(OT == OT_SKIRMISH)//SM SPAWNPOINT
            {
                // Skirmish records go back to -1 so later calls pass the life check, then set
                // spawnX and spawnY and return without an event or bonus drop.
                static_life = -1;
                // While spawnY is zero, both become frame * 1000 (frame 5 gives 5000); after that
                // each call restores spawnX from spawnY.
                if(spawnY == 0)
                    spawnY = spawnX = frame*1000;
                else
                    spawnX = spawnY;
                return;
            }
            if(flag && deActivateEvent >= 0)
                game.queueEvent(deActivateEvent);
            if(flag)
                game.spawn_bonus(bonusPack, spawnX, spawnY, randomSpawn, null);
            break;

        // Enemy records queue their events in stream order and only once, but drop their bonus
        // pack on every call.
        case MODE_ENEMY:
            if(e_deActivateEvent != null) {
                for(int j = 0; j < e_deActivateEvent.length; j++)
                    game.queueEvent(e_deActivateEvent[j]);
                
                e_deActivateEvent = null;
            }
            game.spawn_bonus(bonusPack, spawnX, spawnY, randomSpawn, null);
            break;
        }
    }
    
    /**
     * Builds list heads and nodes, and makes the new object the static instance.
     */
    public OObject() {
        randomSpawn = true;
        instance = this;
    }
    
    /**
     * Collects each node's data into an array of hash entries, or returns null for an empty list;
     * every element must be an OObject and hash must equal the node count.
     */
    public OObject[] toArray() {
        if(hash == 0)
            return null;
        OObject objects[] = new OObject[hash];
        int i = 0;
        for(OObject node = next; node != null; node = node.next)
            objects[i++] = (OObject)node.data;
        
        return objects;
    }
    
    /**
     * Wraps element in a new node and inserts it before the node before, or appends it when before
     * is null; before must be a node of this list.
     */
    public void addElementBefore(java.lang.Object element, OObject before) {
        OObject node = new OObject();
        node.data = element;
        if(before != null) {
            // A before with no predecessor was the first node, so the new node becomes the head's
            // next.
            if((node.prev = before.prev) != null)
                node.prev.next = node;
            else
                next = node;
            node.next = before;
            before.prev = node;
        } else
        if(prev != null) {
            // Appending to a non-empty list links the node after the current last one.
            node.prev = prev;
            prev.next = node;
            prev = node;
        } else {
            // The first node of an empty list is both first and last.
            prev = node;
            next = node;
        }
        hash++;
    }
    
    /**
     * Matches by reference (==, not equals); when nothing matches, the loop leaves node null,
     * which is returned.
     */
    public OObject contains(java.lang.Object element) {
        OObject node = null;
        for(node = next; node != null; node = node.next) {
            if(node.data != element)
                continue;
            return node;
        }
        
        return node;
    }
    
    /**
     * Unlinks node and patches the head's next or prev at either end; null is ignored. The node
     * must belong to this list, since hash drops unconditionally, and its own next and prev are
     * left unchanged.
     */
    public void removeElement(OObject node) {
        if(node == null)
            return;
        if(node.prev != null)
            node.prev.next = node.next;
        else
            next = node.next;
        if(node.next != null)
            node.next.prev = node.prev;
        else
            prev = node.prev;
        hash--;
    }
    
    /**
     * Empties the list by dropping the head's references; the nodes are not unlinked one by one.
     */
    public void removeAll() {
        prev = null;
        next = null;
        hash = 0;
    }
    
    /**
     * Loads the string table from resource s: an int count, then that many UTF strings, and
     * returns the count. text is nulled first, so a failed read leaves no table, and the input
     * stream is closed on both paths.
     */
    public static int init(java.lang.String s)
    throws java.lang.Exception {
        InputStream in = null;
        DataInputStream stream = null;
        // This object serves only to reach getClass for the resource lookup; it also replaces the
        // static instance.
        OObject obj = new OObject();
        text = null;
        try {
            in = obj.getClass().getResourceAsStream(s);
            stream = new DataInputStream(in);
            text = new String[stream.readInt()];
            for(int i = 0; i < text.length; i++)
                text[i] = stream.readUTF();
        } finally {
            if(in != null)
                in.close();
        }
        
        return text.length;
    }
    
    /**
     * Returns text[i], or a "No text: " message for an index past the table; negative values from
     * signed bytes wrap by 256, so -56 becomes 200.
     */
    public static java.lang.String get(int i) {
        if(i < 0)
            i = 256+i;
        if(i < text.length)
            return text[i];
        else
            return new String("No text: "+i);
    }
    
    /**
     * Indices into text; get(id) returns the string at that position of the table init loads.
     */
    public static final int TEMPLATE = 0;
    public static final int LVL_NAME_SKIRM_1 = 1;
    public static final int LVL_DESCR_SKIRM_1 = 2;
    public static final int LVL_NAME_SKIRM_2 = 3;
    public static final int LVL_DESCR_SKIRM_2 = 4;
    public static final int LVL_NAME_SKIRM_3 = 5;
    public static final int LVL_DESCR_SKIRM_3 = 6;
    public static final int LVL_NAME_SKIRM_4 = 7;
    public static final int LVL_DESCR_SKIRM_4 = 8;
    
    public static final int LVL_NAME_1 = 9;
    public static final int LVL_NAME_2 = 10;
    public static final int LVL_NAME_3 = 11;
    public static final int LVL_NAME_4 = 12;
    public static final int LVL_NAME_5 = 13;
    public static final int LVL_NAME_6 = 14;
    public static final int LVL_NAME_7 = 15;
    public static final int LVL_NAME_8 = 16;
    public static final int LVL_NAME_9 = 17;
    public static final int LVL_NAME_10 = 18;
    public static final int LVL_NAME_11 = 19;
    public static final int LVL_NAME_12 = 20;
    
    public static final int LVL_DESCR_1 = 21;
    public static final int LVL_DESCR_2 = 22;
    public static final int LVL_DESCR_3 = 23;
    public static final int LVL_DESCR_4 = 24;
    public static final int LVL_DESCR_5 = 25;
    public static final int LVL_DESCR_6 = 26;
    public static final int LVL_DESCR_7 = 27;
    public static final int LVL_DESCR_8 = 28;
    public static final int LVL_DESCR_9 = 29;
    public static final int LVL_DESCR_10 = 30;
    public static final int LVL_DESCR_11 = 31;
    public static final int LVL_DESCR_12 = 32;
    
    public static final int STORY_1 = 33;
    public static final int STORY_2 = 34;
    public static final int STORY_3 = 35;
    public static final int BULLET_INFO = 36;
    public static final int HEALTH_MESSAGE_SHOW = 37;
    public static final int STORY_4 = 38;
    public static final int STORY_5 = 39;
    public static final int STORY_MECH = 40;
    public static final int STORY_6 = 41;
    public static final int STORY_LEVEL4 = 42;
    public static final int FIND_FRIEND = 43;
    public static final int STORY_7 = 44;
    public static final int FIND_FRIEND2_1 = 45;
    public static final int FIND_FRIEND2_2 = 46;
    public static final int FIND_FRIEND2_3 = 47;
    public static final int STORY_8 = 48;
    public static final int STORY_NARROW = 49;
    public static final int STORY_9 = 50;
    public static final int STORY_GOODLUCK = 51;
    public static final int STORY_11 = 52;
    
    
    public static final int LANGUAGE_CODE = 53;
    public static final int TXT_CPU = 54;
    public static final int TXT_NEWGAME = 55;
    public static final int TXT_HELP = 56;
    public static final int TXT_SETTINGS = 57;
    public static final int TXT_PROFILE = 58;
    public static final int TXT_HIGHSCORE = 59;
    public static final int TXT_ONLINE = 60;
    public static final int TXT_ABOUT = 61;
    public static final int TXT_EXIT = 62;
    public static final int TXT_STORY_MODE = 63;
    public static final int TXT_SKIRMISH = 64;
    public static final int TXT_CHOOSE_MODE = 65;
    public static final int TXT_S_DM = 66;
    public static final int TXT_S_CTF = 67;
    public static final int TXT_S_DOM = 68;
    public static final int TXT_S_INFO_DM = 69;
    public static final int TXT_S_INFO_CTF = 70;
    public static final int TXT_S_INFO_DOM = 71;
    public static final int TXT_START = 72;
    public static final int TXT_S_SETTINGS = 73;
    public static final int TXT_S_MAP = 74;
    public static final int TXT_S_TEAMS = 75;
    public static final int TXT_S_FRAG = 76;
    public static final int TXT_S_MODE_F_5 = 77;
    public static final int TXT_S_MODE_F_15 = 78;
    public static final int TXT_S_MODE_F_30 = 79;
    public static final int TXT_S_TIMER = 80;
    public static final int TXT_S_MODE_T_1 = 81;
    public static final int TXT_S_MODE_T_3 = 82;
    public static final int TXT_S_MODE_T_7 = 83;
    public static final int TXT_S_FLAG = 84;
    public static final int TXT_S_MODE_FL_5 = 85;
    public static final int TXT_S_MODE_FL_15 = 86;
    public static final int TXT_S_MODE_FL_30 = 87;
    public static final int TXT_S_POINTS = 88;
    public static final int TXT_S_MODE_P_5 = 89;
    public static final int TXT_S_MODE_P_15 = 90;
    public static final int TXT_S_MODE_P_30 = 91;
    public static final int TXT_S_TEAM_A = 92;
    public static final int TXT_S_TEAM_B = 93;
    public static final int TXT_S_PLAYER = 94;
    public static final int TXT_S_BOT = 95;
    public static final int TXT_S_NONE = 96;
    public static final int TXT_S_EMPTY = 97;
    public static final int TXT_S_PSETUP = 98;
    public static final int TXT_P_NAME = 99;
    public static final int TXT_P_CHAR = 100;
    public static final int TXT_P_INFO_1 = 101;
    public static final int TXT_P_INFO_2 = 102;
    public static final int TXT_P_INFO_3 = 103;
    public static final int TXT_SOUND_ON = 104;
    public static final int TXT_SOUND_OFF = 105;
    public static final int TXT_RESUME = 106;
    public static final int TXT_EXITM = 107;
    public static final int TXT_SURE = 108;
    public static final int TXT_ACCURACY = 109;
    public static final int TXT_TIME = 110;
    public static final int TXT_SCORE = 111;
    public static final int TXT_SCORE_TOTAL = 112;
    public static final int TXT_COMPLETE = 113;
    public static final int TXT_BLUE_WIN = 114;
    public static final int TXT_RED_WIN = 115;
    public static final int TXT_CAP_BLUE = 116;
    public static final int TXT_CAP_RED = 117;
    public static final int TXT_CAP = 118;
    public static final int TXT_BLUE_H = 119;
    public static final int TXT_RED_H = 120;
    public static final int TXT_H_FLAG = 121;
    public static final int TXT_H_FRAG = 122;
    public static final int TXT_SKIRM_E = 123;
    public static final int TXT_ACCEPT = 124;
    public static final int TXT_BACK = 125;
    public static final int TXT_YES = 126;
    public static final int TXT_NO = 127;
    public static final int TXT_CONTINUE = 128;
    public static final int TXT_OKBIG = 129;
    public static final int TXT_LOADING = 130;
    public static final int TXT_CA_T = 131;
    public static final int TXT_CA = 132;
    public static final int TXT_MAIN_MENU = 133;
    public static final int HELP_TEXT = 134;
    public static final int ABOUT_TEXT = 135;
    public static final int TXT_N_NAME = 136;
    public static final int TXT_CANCEL = 137;
    public static final int TXT_OK = 138;
    public static final int TXT_LEVEL = 139;
    public static final int TXT_PAGE = 140;
    
    public static final int TXT_SOUND_FX = 141;
    public static final int TXT_SOUND_MUS = 142;
    public static final int TXT_SOUND_NONE = 143;
    
    public static final int TXT_BOTNAME_1 = 144;
    public static final int TXT_BOTNAME_2 = 145;
    public static final int TXT_BOTNAME_3 = 146;
    public static final int TXT_BOTNAME_4 = 147;
    public static final int TXT_BOTNAME_5 = 148;
    public static final int TXT_BOTNAME_6 = 149;
    public static final int TXT_BOTNAME_7 = 150;
    public static final int TXT_BOTNAME_8 = 151;
    public static final int TXT_BOTNAME_9 = 152;
    public static final int TXT_BOTNAME_10 = 153;
    public static final int TXT_BOTNAME_11 = 154;
    public static final int TXT_BOTNAME_12 = 155;
    public static final int TXT_BOTNAME_13 = 156;
    public static final int TXT_BOTNAME_14 = 157;
    public static final int TXT_BOTNAME_15 = 158;
    public static final int TXT_BOTNAME_16 = 159;
    public static final int TXT_BOTNAME_17 = 160;
    public static final int TXT_BOTNAME_18 = 161;
    
    public static final int TXT_BOTDESC_1 = 162;
    public static final int TXT_BOTDESC_2 = 163;
    public static final int TXT_BOTDESC_3 = 164;
    public static final int TXT_BOTDESC_4 = 165;
    public static final int TXT_BOTDESC_5 = 166;
    public static final int TXT_BOTDESC_6 = 167;
    public static final int TXT_BOTDESC_7 = 168;
    public static final int TXT_BOTDESC_8 = 169;
    public static final int TXT_BOTDESC_9 = 170;
    public static final int TXT_BOTDESC_10 = 171;
    public static final int TXT_BOTDESC_11 = 172;
    public static final int TXT_BOTDESC_12 = 173;
    public static final int TXT_BOTDESC_13 = 174;
    public static final int TXT_BOTDESC_14 = 175;
    public static final int TXT_BOTDESC_15 = 176;
    public static final int TXT_BOTDESC_16 = 177;
    public static final int TXT_BOTDESC_17 = 178;
    public static final int TXT_BOTDESC_18 = 179;
    
    public static final int MSG_WELCOME_S = 180;
    public static final int MSG_WELCOME = 181;
    public static final int MSG_WELCOME_E = 182;
    
    public static final int CX_MSG_T_WELCOME = 183;
    public static final int MSG_WELCOME_CX = 184;
    public static final int CX_SETTINGS = 185;
    public static final int CX_NEWS = 186;
    public static final int CX_LEVELS = 187;
    public static final int CX_HIGHSCORE = 188;
    public static final int CX_HS = 189;
    public static final int CX_ASK = 190;
    public static final int CX_ALWAYS = 191;
    public static final int CX_NEVER = 192;
    public static final int CX_NAME = 193;
    public static final int CX_PWD = 194;
    public static final int CX_LOGIN = 195;
    public static final int CX_DOWNLOAD = 196;
    public static final int CX_DELETE = 197;
    public static final int CX_RETRY = 198;
    public static final int CX_UP_ASK_T = 199;
    public static final int CX_UP_ASK = 200;
    public static final int CX_RANK = 201;
    public static final int CX_FREEMEM = 202;
    public static final int CX_LEVELMEM = 203;
    public static final int CX_KBYTES = 204;
    public static final int CX_COMPLETE = 205;
    public static final int CX_DELETE_SURE = 206;
    public static final int CX_E_NO_ALEVELS = 207;
    public static final int CX_ERROR = 208;
    public static final int CX_E_NAME_PWD = 209;
    public static final int CX_E_NO_DATA = 210;
    public static final int CX_E_UN_DATA = 211;
    public static final int CX_E_NO_LEVELS = 212;
    public static final int CX_E_NO_SPACE = 213;
    public static final int CX_M_REGISTER = 214;
    public static final int CX_CONNECT = 215;
    public static final int CX_HS_ONLINE = 216;
    public static final int CX_E_M1002 = 217;
    public static final int CX_E_M1003 = 218;
    public static final int CX_E_1001 = 219;
    public static final int CX_E_9 = 220;
    public static final int CX_E_10 = 221;

    
    public static final int TXT_INTRO = 222;
    public static final int TXT_OUTTRO = 223;
    public static final int TXT_CREDITS = 224;
    public static final int TXT_OUTTRO_2 = 225;
    
    public static final int TXT_FIRE_CONTINUE = 226;
    public static final int TXT_FIVE_SKIP = 227;
    public static final int TXT_T_CONTINUE = 228;
    public static final int TXT_T_SKIP = 229;
    public static final int TXT_ANY = 230;
    public static final int TXT_READY = 231;
    public static final int TXT_GAMEOVER = 232;
    
    public static final int KEYS_FIRE = 233;
    public static final int KEYS_MOVE = 234;
    public static final int KEYS_JUMP = 235;
    public static final int KEYS_JUMP_LEFT = 236;
    public static final int KEYS_JUMP_RIGHT = 237;
    public static final int KEYS_BULLET = 238;
    public static final int KEYS_MENU = 239;
    public static final int KEYS_MECH = 240;
    public static final int KEYS_SKIP = 241;
    public static final int KEYS_CONTINUE = 242;
    
    public static final int KEYS_MOVE_3650 = 243;
    public static final int KEYS_JUMP_3650 = 244;
    public static final int KEYS_JUMP_LEFT_3650 = 245;
    public static final int KEYS_JUMP_RIGHT_3650 = 246;
    public static final int KEYS_BULLET_3650 = 247;
    public static final int KEYS_MENU_3650 = 248;
    public static final int KEYS_MECH_3650 = 249;
    public static final int KEYS_SKIP_3650 = 250;
    public static final int KEYS_CONTINUE_3650 = 251;
    
    public static final int KEYS_FIRE_NGAGE = 252;
    public static final int KEYS_JUMP_NGAGE = 253;
    public static final int KEYS_CONTINUE_NGAGE = 254;
    
    /**
     * Its index, 261, comes after TXT_BT_WAIT at 260, not after KEYS_CONTINUE_NGAGE.
     */
    public static final int KEYS_FIRE_2 = 261;
    
    public static final int TXT_BT_BT = 255;
    public static final int TXT_BT_START_SERVER = 256;
    public static final int TXT_BT_START_CLIENT = 257;
    public static final int TXT_BT_SEARCH = 258;
    public static final int TXT_BT_ABORT = 259;
    public static final int TXT_BT_WAIT = 260;
    
    /**
     * Wraps s into lines no wider than width in the given font, breaking at spaces, before and
     * after CJK characters, and at each newline, which is consumed. A single word too wide for a
     * line is cut to its longest prefix that fits, and the rest goes on the next line. s must not
     * be empty, since the first step reads its first character.
     */
    public static String[] getStrings(String s, int width, Font font) {
        Vector vector = new Vector();
        int lineStart = 0;
        int length = s.length();
        String line = null;
        do {
            int end = lineStart;
            // Only the first newline after the line start matters; a word end beyond it is pulled
            // back to it.
            int newline = s.indexOf('\n', end);
            do {
                // wordStart and previous let the loop undo the last word when it overflows.
                int wordStart = end;
                String previous = line;
                end = getWordIndex(s, end);
                if(newline > -1 && newline < end)
                    end = newline;
                line = s.substring(lineStart, end).trim();
                // Example: if the width fits 'ab' but not 'ab cd', the second word overflows, end
                // goes back to 3 and 'ab' is emitted; the next line then starts at 'cd'.
                if(font.stringWidth(line) > width) {
                    if(wordStart == lineStart) {
                        // a single word wider than the line: keep the longest prefix that fits
                        for(int cut = line.length() - 1; cut > 0; cut--) {
                            String part = line.substring(0, cut);
                            if(font.stringWidth(part) > width)
                                continue;
                            end = wordStart + cut;
                            line = part;
                            break;
                        }
                        // If even one character is too wide, line and end stay as they were, so
                        // the whole word is emitted as a line of its own.
                        break;
                    }
                    // Otherwise the word moves to the next line: end returns to its start and the
                    // line reverts to what fit before it.
                    end = wordStart;
                    line = previous;
                    break;
                }
                // Stepping past the newline keeps it out of both lines; a newline right at the
                // line start yields an empty string.
                if(end == newline) {
                    end++;
                    break;
                }
            } while(end < length);
            vector.addElement(line);
            lineStart = end;
        } while(lineStart < length);
        String lines[] = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
    
    /**
     * Returns where the word starting at i ends: just after a CJK character at i, at the next CJK
     * character, just past the next space (the space is kept and later trimmed), or at the end of
     * s.
     */
    private static int getWordIndex(String s, int i) {
        if(OObject.charIsWord(s.charAt(i)))
            return i + 1;
        int space = 0;
        // indexOf gives an absolute index, so this loop only advances when i is 0 and s begins
        // with a space; the search then restarts from index 1.
        while((space = s.indexOf(' ', i)) == 0)
            i++;
        
        int end;
        if(space == -1)
            end = s.length();
        else
            end = space + 1;
        for(int j = i + 1; j < end; j++) {
            if(OObject.charIsWord(s.charAt(j)))
                return j;
        }
        
        return end;
    }
    
    // CJK and full-width characters, where a line may break after any character
    private static boolean charIsWord(int i) {
        if(i >= 11904 && i < 44032 || i >= 63744 && i < 64256 || i >= 65280 && i < 65504)
            return true;
        return false;
    }
    
    /**
     * Replaces only the first occurrence of pattern and returns source unchanged when there is
     * none: replace('%U of %U', '%U', '3') gives '3 of %U'.
     */
    public static java.lang.String replace(java.lang.String source, java.lang.String pattern, java.lang.String value) {
        java.lang.String result = "";
        int index = 0;
        index = source.indexOf(pattern);
        if(index != -1)
            result = source.substring(0, index) + value + source.substring(index + pattern.length());
        else
            result = source;
        return( result);
    }
    /**
     * Fills %U placeholders in text id from left to right, one value each: 'Team %U wins %U' with
     * {'A', '3'} gives 'Team A wins 3'. Extra placeholders stay, extra values are dropped, and the
     * one-value branch gives the same result as the loop. Each search starts at the front, so a
     * value containing %U would take the next value.
     */
    public static java.lang.String get(int id, java.lang.String values[]) {
        java.lang.String result = new java.lang.String(get(id));
        if(values.length == 1)
        {
            result = replace(result, "%U", values[0]);
        }
        else
        {
            for(int n = 0; n < values.length; n++)
                result = replace(result, "%U", values[n]);
        }
        return(result);
    }

}

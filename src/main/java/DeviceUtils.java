/*
 * Hosts the game on a full-screen canvas driven by its own thread. The constructor sets shared
 * stage values, loads the language text, makes this canvas current, reads stored data and starts
 * the thread last. run calls tick about every 40 ms. tick either waits for any key to leave paused
 * mode or advances currentGameStage, then repaints and waits for the paint to finish. Key events
 * are folded into the inputBuffer bitmask through remapKey, and hideNotify and showNotify stop and
 * allow ticking and decide whether the game is paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class DeviceUtils  extends Canvas implements Runnable  {
    public static final int HUD_HEIGHT = 34;
    public static final boolean USE_HUD = true;
    public static final boolean SHOW_MEMORY = false;
    public static final boolean SHOW_INFO = false;
    public static final boolean NPRELOAD_SEPARATE = true;
    public static final boolean PRELOAD = false;
    public static final boolean PRELOAD_AUTOFREEPICTURES = false;
    public static final boolean PRELOAD_AUTOFREEPICTURES_USETWOPACKS = false;
    public static final boolean USE_SIZECHANGED = false;
    
    public static String info = "";
    
    /**
     * remapKey accepts both the positive and the negative form of each soft key code.
     */
    public static final int DEVICE_KEY_SOFT_LEFT = 21;
    public static final int DEVICE_KEY_SOFT_RIGHT = 22;

    public static final int DEVICE_KEY_SOFT_LEFT_2 = -21;
    public static final int DEVICE_KEY_SOFT_RIGHT_2 = -22;
                        public static final int MAX_ARTEFACT = 10;
                        public static final int MAX_PARTICLES = 5;
   
    public static DeviceUtils instance;
    
    
    /**
     * Bit flags combined in inputBuffer; each is its own power of two, so keys held together keep
     * separate bits, and FF_KEY_ANY is the bit for keys with no mapping.
     */
    public static final int FF_KEY_NOKEY = 0;
    public static final int FF_KEY_UP = 2;
    public static final int FF_KEY_WALKER = 4;
    
    public static final int FF_KEY_LEFT = 8;
    public static final int FF_KEY_RIGHT = 16;
    public static final int FF_KEY_FIRE = 32;
    
    public static final int FF_KEY_SOFT_LEFT = 64;
    public static final int FF_KEY_SOFT_RIGHT = 128;
    
    public static final int FF_KEY_UPLEFT = 256;
    public static final int FF_KEY_UPRIGHT = 512;
    
    public static final int FF_KEY_7 = 1024;
    public static final int FF_KEY_9 = 2048;
    
    public static final int FF_KEY_STAR = 4096;
    public static final int FF_KEY_BULLET_SKIP = 8192;
    
    public static final int FF_KEY_POUND = 16384;
    
    public static final int FF_KEY_ANY = 32768;
    
    
    
    /**
     * Target frame length in milliseconds for run; gameTime also advances by this amount once per
     * frame.
     */
    public static final short REFRESH_DELAY = 40;
    /**
     * Starts at the wall clock when the canvas is built, then grows by exactly REFRESH_DELAY each
     * frame, so it counts frames rather than real time.
     */
    public static long gameTime;
    public static int width, height;
    /**
     * Bitmask of held keys: keyPressed sets bits, keyReleased clears them, and leaving paused mode
     * resets it to zero.
     */
    public static int inputBuffer = 0;
    public Display display;
    public GameStage currentGameStage;

    public static String loadingString = "";
    /**
     * False while the canvas is hidden, which stops tick from advancing or repainting.
     */
    public static boolean tickAllowed = true;
    public static boolean pausedMode = false;
    /**
     * hideNotify copies this into pausedMode; it is cleared while a text box is shown so that
     * leaving the canvas for text entry does not pause the game.
     */
    public static boolean mustSwitchToPausedMode = true;
    /**
     * Time and state of the blink used for the paused prompt, flipped in tick.
     */
    public static long lastVisibleTime;
    public static boolean lastVisible;
    public static final boolean AUTOSWITCHTOMENU = false;
    /**
     * Handshake flag set by waitForPaint and cleared by endPaint.
     */
    public static boolean painting;
    public static boolean sizeWasChanged;
    public DeviceUtils(MIDlet parent) throws Exception
    {
        setFullScreenMode(true);
        GameStage.OVERLAY_HEIGHT = 20;
        GameStage.MENU_BUTTON_HEIGHT = 19;
        GameStage.MENU_TEXT_HEIGHT += 2;
        GameStage.INGAME_SELECT_Y_OFF = -2;
        instance = this;
        DeviceImage.bass_fixFlashBug();
        
        OObject.init("/lang.dat");
        
        DeviceImage.initInstructions();
        // Read only after OObject.init has loaded the language file.
        loadingString = OObject.get(OObject.TXT_LOADING);
        display = Display.getDisplay(parent);
        GameStage.deviceScreen = this;
        display.setCurrent(this);
        
        gameTime = System.currentTimeMillis();
        
        // Read after setFullScreenMode, so these are the full-screen dimensions.
        width = getWidth();
        height = getHeight();
        GameStage.rms_read();
        // Started last so the loop finds display, width and stored data already set.
        new Thread(this).start();
    }
    
    
    /**
     * Synchronized so it can call notifyAll and wake any thread blocked in waitForPaint.
     */
    public synchronized void endPaint() {
        painting=false;
        notifyAll();
    }
    /**
     * Every path, including a caught exception, ends in endPaint, so a thread waiting for the
     * paint is always released.
     */
    public void paint(Graphics g) {
        try
        {
            
            if (Main.instance == null)
            {
                endPaint();
                return;
            }
            g.setClip(0, 0, getWidth(), getHeight());
            
            if (pausedMode)
            {
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                
                
                
                // Draws the sprite prompt when it is loaded and the plain text otherwise. Either
                // one shows only while lastVisible is true, so it blinks. Centering example: width
                // 240 and a sprite 100 wide give x = 70.
                if (DeviceImage.sprites != null &&  DeviceImage.sprites[DeviceImage.SPR_PRESSANYKEY] != null)
                {
                    DeviceImage contBtn = DeviceImage.sprites[DeviceImage.SPR_PRESSANYKEY][0];
                    if (lastVisible)
                        contBtn.drawImage(g, ( width - contBtn.width) >>1,  (( height - contBtn.height) >>1));
                }
                else {
                    g.setColor(0xffffff);
                    String contString = OObject.get(OObject.TXT_ANY);
                    if (lastVisible)
                        g.drawString(contString, width>>1, height>>1, Graphics.HCENTER | Graphics.TOP);
                    
                }
                endPaint();
                return;
            }
            
            if (currentGameStage != null)
                currentGameStage.paintScreen(g);
            else if (width != 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                
                g.setColor(0xffffff);
                g.setFont(GameStage.boldFont);
                g.drawString(loadingString, width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            
        }
        endPaint();
    }
    
    /**
     * Returns one bit. Fixed codes and digit keys are checked first, then the device game action.
     * Anything else gives FF_KEY_ANY, so every key still makes inputBuffer nonzero. Example: '5'
     * gives 32, and a key whose game action is DOWN gives FF_KEY_WALKER (4), the same bit as '8'.
     */
    public int remapKey(int keyCode) {
        int internalKey = FF_KEY_ANY;
        switch (keyCode) {
            case DEVICE_KEY_SOFT_RIGHT_2:
            case DEVICE_KEY_SOFT_RIGHT:
                internalKey = FF_KEY_SOFT_RIGHT;
                break;
            case DEVICE_KEY_SOFT_LEFT_2:
            case DEVICE_KEY_SOFT_LEFT:
                internalKey = FF_KEY_SOFT_LEFT;
                break;
            case '1':
                internalKey = FF_KEY_UPLEFT;
                break;
            case '2':
                internalKey = FF_KEY_UP;
                break;
            case '3':
                internalKey = FF_KEY_UPRIGHT;
                break;
            case '4':
                internalKey = FF_KEY_LEFT;
                break;
            case '5':
                internalKey = FF_KEY_FIRE;
                break;
            case '6':
                internalKey = FF_KEY_RIGHT;
                break;
            case '7':
                internalKey = FF_KEY_7;
                break;
            case '8':
                internalKey = FF_KEY_WALKER;
                break;
            case '9':
                internalKey = FF_KEY_9;
                break;
            case '0':
                internalKey = FF_KEY_BULLET_SKIP;
                
                break;
                
            default:
                // keys without a fixed mapping fall back to the device's game actions
                int gameAction = getGameAction(keyCode);
                switch (gameAction) {
                    case UP:
                        internalKey = FF_KEY_UP;
                        
                        break;
                    case DOWN:
                        internalKey = FF_KEY_WALKER;
                        break;
                    case LEFT:
                        internalKey = FF_KEY_LEFT;
                        break;
                    case RIGHT:
                        internalKey = FF_KEY_RIGHT;
                        break;
                    case FIRE:
                        internalKey = FF_KEY_FIRE;
                        break;
                    default:
                        break;
                }
        }
        
        
        return internalKey;
    }
    
    public void keyPressed(int keyCode) {
        
        inputBuffer |= remapKey(keyCode);
        
    }
    
    
    public void keyReleased(int keyCode) {
        // Keys that map to the same bit share it, so releasing any one of them clears that bit.
        inputBuffer &= ~ remapKey(keyCode);
    }
    
    
    public void switchToTextBox(TextBox box)
    {
        // Cleared before the switch so that hideNotify, run as the canvas leaves the screen, does
        // not enter paused mode.
        mustSwitchToPausedMode = false;
        display.setCurrent(box);
        repaint();
        serviceRepaints();
    }
    
    public void switchToMainScreen()
    {
        display.setCurrent(this);
        repaint();
        serviceRepaints();
        // Restored only after the canvas is current again, so later hides pause the game again.
        mustSwitchToPausedMode = true;
    }
    
    public void showNotify() {
        Agent.updateHud = true;
        
        // While paused, sound resumes only in tick, once a key ends the pause.
        if (!pausedMode) DeviceImage.bass_continue();
        tickAllowed = true;
    }
    
    public void hideNotify() {
        DeviceImage.bass_stop();
        
        if (currentGameStage != null) {
            currentGameStage.hideNotify();
        }
        tickAllowed = false;
        // Pauses unless a text box switch cleared mustSwitchToPausedMode.
        pausedMode = mustSwitchToPausedMode;
    }
    
    public void tick() {
        long localTime = System.currentTimeMillis();
        
        // toggle the blink state used for the paused screen
        if (localTime - lastVisibleTime > 200) {
            lastVisibleTime = localTime;
            lastVisible = ! lastVisible;
        }
        if (pausedMode)
        {
            if (tickAllowed) {
                // Any set bit ends the pause. The buffer is cleared and the stage is not ticked
                // this frame, so the key that unpauses is not passed to the game.
                if (inputBuffer != 0) {
                    inputBuffer = 0;
                    pausedMode = false;
                    
                    DeviceImage.bass_continue();
                }
                repaintAll();
            }
            
        } else {
            
            if ((currentGameStage != null) && (tickAllowed))
            {
                currentGameStage.tick();
                repaintAll();
                
            }
        }
    }
    
    /**
     * serviceRepaints blocks until paint has run, so each frame's drawing finishes inside the
     * frame time that run measures.
     */
    public void repaintAll()
    {
        instance.repaint();
        instance.serviceRepaints();
    }
    
    
    /**
     * Loops on the flag so an early wakeup does not return before endPaint. Interruptions are
     * ignored.
     */
    public synchronized void waitForPaint() {
        painting = true;
        while (painting) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Only records that the size changed; width and height are not updated here.
     */
    public void sizeChanged(int w, int h) {
        if (!sizeWasChanged) sizeWasChanged = true;
    }
    
    public void run() {
        if (!Main.running)
        {
            DeviceImage.bass_stop();
            Main.instance.notifyDestroyed();
            return;
        }
        width = getWidth();
        // Overrides the height read in the constructor with a fixed 204.
        height = 204;
        // The stage is created on this thread, so paint shows the loading text until it exists.
        currentGameStage = new GameStage((byte)-2);
        while (Main.running) {
            try {
                
                long currentTime = System.currentTimeMillis();
                tick();
                gameTime+= REFRESH_DELAY;
                long passedTime = (System.currentTimeMillis() - currentTime);
                // Sleeps away the rest of the frame. Example: a 15 ms tick sleeps 25 ms. A 60 ms
                // tick does not sleep, yet gameTime still grows by only 40.
                if (passedTime < REFRESH_DELAY) {
                    try {
                        Thread.sleep(REFRESH_DELAY - passedTime);
                    } catch (Exception e) {
                    }
                    
                }
                
            } catch (Exception e) {
            }
        }
        // Reached once Main.quit clears running. Exceptions inside the loop are swallowed, so only
        // that flag ends it.
        DeviceImage.bass_stop();
        Main.instance.notifyDestroyed();
    }
}

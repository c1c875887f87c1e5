/*
 * MIDlet entry point. The constructor stores itself, reads three application properties into
 * statics and builds the canvas that starts the game thread. The lifecycle callbacks do nothing,
 * and quit only clears running, which lets that thread end and destroy the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static  Main instance;
    public static  String HIGHSCORE_URL;
    public static  String GAME_NAME;
    public static  String PORTAL_NAME;
    public static  boolean running = true;
    
    
    public Main() {
        instance = this;
        HIGHSCORE_URL = this.getAppProperty("ProvisionX-Highscore-Url");
        GAME_NAME     = this.getAppProperty("ProvisionX-Highscore-gameCode");
        PORTAL_NAME   = this.getAppProperty("ProvisionX-Highscore-portalCode");
        
        try {
            new DeviceUtils(this);
        } catch (Exception e) {
        }
    }
    protected void startApp() {
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    public static void quit()
    {
        running = false;
    }
}

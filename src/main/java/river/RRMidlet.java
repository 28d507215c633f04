package river;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the splash and game screens on the first startApp call and saves user state on destroy.
 * The SMS center address starts as the string "NULL".
 */
public class RRMidlet extends MIDlet {
    private Display display = null;
    private SplashCanvas splash = null;
    private GameCanvas2 game = null;
    private String smsc = "NULL"; // SMS center address, "NULL" until detected
    private boolean started = false;
    private boolean gameShown = false;

    /**
     * The first call builds the splash and then the game; later calls follow pauseApp and restart
     * the game loop.
     */
    public void startApp() {
        if (! started) {
            try {
                started = true;
                display = Display.getDisplay(this);
                // first show splash screen
                splash = new SplashCanvas(this);
                display.setCurrent(splash);
                // then load game
                game = new GameCanvas2(this);
                gameShown = true;
                display.setCurrent(game);
            } catch (Exception e) {
                // could not initialize our class, so the MIDlet ends
                notifyDestroyed();
            }
        } else {
            game.startLoop();
        }
    }

    /**
     * Saves only once the game canvas has been shown.
     */
    public void destroyApp(boolean unconditional) {
        // save the user state
        if (gameShown) Storage.save();
    }

    public void pauseApp() {
        game.stopLoop();
    }

    public void setSMSC(String addr) {
        smsc = addr;
    }

    public String getSMSC() {
        return smsc;
    }
}

/*
 * Runs the game as a MIDlet: it stores the display and itself in statics, copies the sound count
 * and sound flags from the application properties into SoundPlayer, builds the main screen, shows
 * it on start and pauses the game on pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet {
    public static Display display;
    public static boolean active = true;
    public static boolean ready = false;
    public static boolean soundEnabled = true;

    public static GameScreen mainScreen;
    public static SoundPlayer soundPlayer;

    /**
     * Kept static so that exitGame, which has no instance, can end the application.
     */
    private static MIDlet midlet;
    public static boolean keysEnabled = true;

    public CGame() {
        display = Display.getDisplay(this);
        midlet = this;
        // Set before GameScreen is built, so a SoundPlayer created from then on reads them in its
        // constructor.
        SoundPlayer.soundCount = property("Sound-Count");
        SoundPlayer.flags = property("Sound-Flags");
        mainScreen = new GameScreen();
        ready = true;
    }

    // a whole number from the application properties (manifest or JAD), 0 when not given
    private int property(String name) {
        String value = getAppProperty(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public static void exitGame() {
        // Sound flag bit 1 closes the players before the MIDlet reports itself destroyed.
        if ((SoundPlayer.flags & 1) != 0 && soundPlayer != null) {
            soundPlayer.closeAll();
        }
        midlet.notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(mainScreen);
    }

    public void pauseApp() {
        GameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: runs the scripts a frame at a time, takes the keys and paints the background,
 * the map and the queued sprites, rectangles and text.
 */
public class GameScreen extends Canvas implements Runnable {

    /**
     * Until this is set, paint draws only the background.
     */
    public static boolean scriptsLoaded;
    public static int loadState;
    public static int frameCount;

    // Keys are indexed by their MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8,
    // GAME_A..GAME_D 9..12); 0 is a key with no game action.
    public static int[] keyStates = new int[13];
    public static int[] keyPressed = new int[13];
    public static int[] keyTimes = new int[13];
    public static int lastKey;

    private static boolean paused;
    private Thread thread;

    public GameScreen() {
        setFullScreenMode(true);
    }

    protected void showNotify() {
        paused = false;
        // The thread starts once; later showNotify calls only unpause it.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public static void pauseGame() {
        paused = true;
    }

    /**
     * Runs frames while keys are enabled; op 31-5 or a script error ends the game.
     */
    public void run() {
        GameEngine.screenWidth = getWidth();
        GameEngine.screenHeight = getHeight();
        ScriptObject.initScript(null);
        while (CGame.keysEnabled) {
            if (!paused) {
                ScriptObject.updateObjects();
                GameEngine.moveCamera();
                // The shown flag makes the alert appear once, not every frame.
                if (ScriptObject.message != null && !ScriptObject.store.shown) {
                    // After the alert, the display returns to this canvas.
                    CGame.display.setCurrent(new Alert(null, ScriptObject.message, null, AlertType.INFO), this);
                    ScriptObject.store.shown = true;
                }
                repaint();
                serviceRepaints();
            }
            // It sleeps while paused too, so the loop still sees keysEnabled go false. Frames come
            // at most every 50 ms.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        CGame.exitGame();
    }

    protected void paint(Graphics g) {
        // Resets the clip that Renderer and the sprites leave narrowed.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(GameEngine.bgRed, GameEngine.bgGreen, GameEngine.bgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!scriptsLoaded)
            return;
        Renderer.paint(g);
        ScriptObject.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // A key with no game action maps to 0, so it still has a slot.
        int key = getGameAction(keyCode);
        keyStates[key] = 1;
        // Stays 1 after release; only keyStates is cleared there.
        keyPressed[key] = 1;
        keyTimes[key] = frameCount;
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        keyStates[getGameAction(keyCode)] = 0;
    }

    public static void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
            keyPressed[i] = 0;
            keyTimes[i] = 0;
        }
        lastKey = 0;
    }
}

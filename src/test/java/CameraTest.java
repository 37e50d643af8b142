/*
 * Runs one level where the camera follows a far object, then checks the eased scroll, the clamp at
 * the world's edge, a mode-1 jump and a left margin, each step released by a register the test
 * sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All tests share one running game, so name order matters: the margin test expects the view
 * already back at cell 0,0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {
    @BeforeClass
    public static void start() throws Exception {
        Level.write();
        Script level1 = new Script();
        level1.op(31, 65, 0, 0);                        // camera at cell 0,0
        int follower = level1.op(31, 1).later();
        int wait = level1.here();
        level1.op(2).op(29, 26, 1).op(0xC0 | 10).word(wait);
        level1.op(31, 180, 64, 0, 0, 0).op(24, 26, 2);  // a 16-pixel left margin
        int idle = level1.here();
        level1.op(2).op(10).word(idle);
        int loop = level1.land(follower).op(5).word(29).word(15).here();
        level1.op(31, 82).op(29, 27, 1);                // follow, then wait for the test
        int skip = level1.op(0xC0 | 10).later();
        level1.op(31, 13, 1).op(5).word(0).word(0).op(24, 27, 2);  // mode 1, to cell 0,0
        level1.land(skip).op(2).op(10).word(loop);
        Game.scripts(Level.load(new Script()), level1);
        Game.start();
        Game.waitFor("the camera to start", () -> GameEngine.cameraReady);
    }

    @Test
    public void aFollowedObjectScrollsTheViewEasedAndInsideTheWorld() {
        Game.frames(2);
        // Not there yet: outside mode 1, moveCamera covers only a quarter of the remaining
        // distance per frame.
        assertTrue(GameEngine.viewX > 0 && GameEngine.viewX < 304);
        // These are updateCamera's clamp: the world size less the view size.
        Game.waitFor("the view to stop", () -> GameEngine.viewX == 304 && GameEngine.viewY == 100);
        Game.frames(2);
        assertEquals(304, GameEngine.viewX);
        assertEquals(100, GameEngine.viewY);
        // With 16-pixel tiles, x 308 falls in column 19 and x 324 in column 20.
        Game.shows(Level.BLUE, 4, 4);                   // cell 19,6
        assertEquals(Level.GREEN, Game.pixel(20, 4));   // cell 20,6
    }

    @Test
    public void mode1FollowsAtOnce() {
        ScriptObject.registers[27] = 1;
        Game.waitFor("the jump", () -> Game.register(27) == 2);
        Game.frames(2);
        assertEquals(0, GameEngine.viewX);
        Game.shows(Level.WHITE, 1, 1);
    }

    @Test
    public void op180SetsMargins() {
        ScriptObject.registers[26] = 1;
        Game.waitFor("the margins", () -> Game.register(26) == 2);
        Game.frames(2);
        assertEquals(160, GameEngine.viewWidth);
        // x 4 lies in the margin, outside Renderer.paint's clip, so only the background fill shows
        // there.
        Game.shows(0, 4, 50);
        assertEquals(Level.WHITE, Game.pixel(17, 1));
    }
}

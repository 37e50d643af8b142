/*
 * Draws a level with a bottom margin and a navy background, then spawns seven objects: sprites at
 * map and screen cells, two sprites at one cell, a filled and an outlined rectangle, and a
 * rectangle out of view. The tests only read pixels and one object's position once the setup
 * frames have passed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {
    /**
     * objects[7]'s x one frame after all objects exist, compared later by the culling test.
     */
    private static int culled;

    @BeforeClass
    public static void start() throws Exception {
        Level.write();
        Script level1 = new Script();
        level1.op(31, 180, 0, 0, 0, 64);                // a 16-pixel bottom margin
        level1.op(31, 65, 0, 0);                        // camera at cell 0,0
        level1.op(31, 28, 0, 0, 128).op(31, 182);       // navy background
        int sprite = level1.op(31, 1).later();
        int above = level1.op(31, 6, 1).later();        // spawned first, drawn last
        int below = level1.op(31, 1).later();
        int relative = level1.op(31, 1).later();
        int filled = level1.op(31, 1).later();
        int outlined = level1.op(31, 1).later();
        int offView = level1.op(31, 1).later();
        int idle = level1.here();
        level1.op(2).op(10).word(idle);
        int loop = level1.land(sprite).op(5).word(2).word(1).here();
        level1.op(1, 0).op(10).word(loop);              // frame 0 at cell 2,1
        loop = level1.land(above).op(5).word(2).word(4).here();
        level1.op(1, 1).op(10).word(loop);              // frame 1 at cell 2,4
        loop = level1.land(below).op(5).word(2).word(4).here();
        level1.op(31, 135, 0, 1, 1, 1, 1).op(2).op(10).word(loop);  // frame 0 there, animated
        loop = level1.land(relative).op(31, 19, 1).op(5).word(6).word(6).here();
        level1.op(3, 1).op(2).op(10).word(loop);        // frame 1 at screen cell 6,6
        loop = level1.land(filled).op(5).word(6).word(1).here();
        level1.op(31, 28, 255, 255, 0).op(31, 29).word(0).word(64).word(64).word(0).word(0);
        level1.op(2).op(10).word(loop);                 // a yellow cell at cell 6,1
        loop = level1.land(outlined).op(5).word(8).word(1).here();
        level1.op(31, 28, 255, 255, 255).op(31, 29).word(1).word(64).word(64).word(0).word(0);
        level1.op(2).op(10).word(loop);                 // a white outline at cell 8,1
        level1.land(offView).op(5).word(25).word(15).op(31, 18, 100);
        loop = level1.here();
        level1.op(31, 29).word(0).word(64).word(64).word(1).word(1);
        level1.op(2).op(10).word(loop);                 // a centred one out of view
        Game.scripts(Level.load(new Script()), level1);
        Game.start();
        // Waits until objCount reaches eight, so objects[7] exists.
        Game.waitFor("the level", () -> ScriptObject.objCount == 8);
        Game.frames(1);
        culled = ScriptObject.objects[7].posX;
        // Further frames so each sprite and rectangle has been painted before the pixel tests read
        // the screen.
        Game.frames(4);
    }

    @Test
    public void spritesStandAtTheirPlaceInDepthOrder() {
        Game.shows(Level.MAGENTA, 45, 30);
        // Checks the two sprites placed at cell 2,4, spawned in one order and drawn in the other.
        assertEquals(Level.CYAN, Game.pixel(42, 74));
        assertEquals(Level.MAGENTA, Game.pixel(52, 84));
        assertEquals(Level.CYAN, Game.pixel(145, 179));
    }

    @Test
    public void rectanglesTakeTheColourOfOp31_28AndTheBackgroundThatOf31_182() {
        // At 16 pixels a tile, x 110 lies in column 6 and y 30 in row 1, the yellow cell's place.
        assertEquals(Level.YELLOW, Game.pixel(110, 30));
        assertEquals(Level.WHITE, Game.pixel(136, 30));
        assertEquals(Level.GREEN, Game.pixel(142, 30));
        // The navy of op 31-182 at the screen's foot, where GameScreen.paint's fill shows outside
        // the map's clip.
        assertEquals(0x000080, Game.pixel(10, 215));
    }

    @Test
    public void aCulledRectangleLeavesItsObjectInPlace() {
        // Drawing the out-of-view rectangle over four more frames must not move its object.
        assertEquals(culled, ScriptObject.objects[7].posX);
    }
}

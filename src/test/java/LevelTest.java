/*
 * Tests loading a level from the files that Level.write creates. Level 0's script loads level 1
 * through Level.load. Level 1's script counts its start in r25, places the camera, and reads the
 * map size and two cell values into registers. It then waits on r24 before loading the same names
 * again. Name ordering makes the second-load test run last, after the other tests have read what
 * the first load left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Level.write();
        Script level1 = new Script();
        level1.op(4, 25);                               // r25++: level 1 started
        level1.op(31, 65, 0, 0);                        // camera at cell 0,0
        level1.op(31, 93, 20, 21);                      // r20, r21 = map size
        level1.op(5).word(4).word(2);                   // to cell 4,2
        // Cell 4,2 holds its column number, 4, as its value, following Level's map layout.
        level1.op(7, 0, 0, -1, 5).op(31, 17, 22);       // r22 = its cell value
        level1.op(5).word(2).word(30);                  // below the map
        level1.op(7, 0, 0, -1, 5).op(31, 17, 23);       // r23 = 64
        int wait = level1.here();
        // Yields and checks r24 each frame, and loops back until the test sets it to 1.
        level1.op(2).op(29, 24, 1).op(0xC0 | 10).word(wait);
        // Resets r24 before reloading, so the restarted script waits again instead of reloading on
        // every frame.
        level1.op(24, 24, 0);
        Level.load(level1);                             // load the same names again
        Game.scripts(Level.load(new Script()), level1);
        Game.start();
        Game.waitFor("level 1", () -> Game.register(25) == 1);
        Game.frames(2);
    }

    @Test
    public void aLevelLoadsTheSheetTheImagesAndTheMap() {
        assertNotNull(ScriptObject.sprites);
        // main.png is 32 pixels wide, giving two 16-pixel tiles.
        assertEquals(2, GameEngine.tileCount);
        assertEquals(1, GameEngine.layerColumns);
        // 30 columns of 16 pixels give 480.
        assertEquals(480, GameEngine.worldWidth);
        // Pixel x 20 lies in column 1, whose tile is 1 % 3 = 1, the blue main tile.
        Game.shows(Level.BLUE, 20, 8);                  // cell 1: main tile 1
        // Column 2 has tile 2, which is past the two main tiles and so comes from tiles.png.
        assertEquals(Level.GREEN, Game.pixel(36, 8));   // cell 2: tile-set tile 0
        // Pixel 52,24 is column 3, row 1; 3 % 3 = 0 gives the red main tile.
        assertEquals(Level.RED, Game.pixel(52, 24));    // cell 3,1: main tile 0
        // The white corner covers pixels 0 to 3, so 1,1 is white and 8,8 still shows the yellow
        // mask.
        assertEquals(Level.WHITE, Game.pixel(1, 1));    // the overlay over its mask
        assertEquals(Level.YELLOW, Game.pixel(8, 8));
    }

    @Test
    public void op7ReadsTheCellValueAndOp31_93TheMapSize() {
        assertEquals(4, Game.register(22));
        assertEquals(64, Game.register(23));
        // These are the 30 columns and 20 rows that the map header holds.
        assertEquals(30, Game.register(20));
        assertEquals(20, Game.register(21));
    }

    @Test
    public void thenASecondLoadOfTheSameNamesKeepsWhatIsLoaded() {
        SpriteSheet sheet = ScriptObject.sprites;
        Image tiles = GameEngine.tileImage;
        // Releasing r24 makes level 1 run Level.load again, which restarts level 1 and raises r25
        // to 2.
        ScriptObject.registers[24] = 1;
        Game.waitFor("the second load", () -> Game.register(25) == 2);
        // Same objects: a load with unchanged names keeps what was already loaded.
        assertSame(sheet, ScriptObject.sprites);
        assertSame(tiles, GameEngine.tileImage);
        Game.shows(Level.WHITE, 1, 1);
    }
}

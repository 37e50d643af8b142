/*
 * Tests the script interpreter. Level 0's script spawns three objects, computes arithmetic and bit
 * operations into registers, calls a subroutine, then yields in a loop until the test sets r19. At
 * that point it loads level 1, whose script sets r18 to 42. Name ordering runs the level-change
 * test last, after the others have read level 0's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {
    @BeforeClass
    public static void start() throws Exception {
        Script level0 = new Script();
        // later() leaves each spawn target blank; land() fills it in once the object's code is
        // placed.
        int spawnA = level0.op(31, 1).later();          // spawn A, depth 0
        int spawnB = level0.op(31, 6, 2).later();       // spawn B, depth 2000
        int spawnC = level0.op(31, 6, 1).later();       // spawn C, depth 1000
        level0.op(24, 10, 5).op(25, 10, 3);             // r10 = 5 + 3
        // 8 * 3 = 24, then 24 / 4 = 6.
        level0.op(31, 42, 10, 3).op(31, 43, 10, 4);     // r10 = r10 * 3 / 4 = 6
        level0.op(31, 43, 10, 0);                       // a division by 0 is skipped
        level0.op(26, 10, 1).op(23, 10).op(4, 10);      // r10 = 6 - 1 - 1 + 1 = 5
        level0.op(30, 11).word(1000);                   // r11 = 1000
        // 1000 is 62 * 16 + 8, so its low four bits give 8, and 8 | 3 = 11.
        level0.op(31, 72, 11, 15).op(31, 73, 11, 3);    // r11 = 1000 & 15 | 3 = 11
        // 11 << 2 = 44, and 44 >> 1 = 22.
        level0.op(31, 74, 11, 2).op(31, 177, 11, 1);    // r11 = 11 << 2 >> 1 = 22
        // 22 is 10110 in binary; clearing bit 1 gives 20, and 20 ^ 1 = 21.
        level0.op(31, 77, 11, 2).op(31, 193, 11, 1);    // r11 = 22 & ~2 ^ 1 = 21
        level0.op(24, 60, 7).op(0x20 | 24, 12, 60);     // local 0 = 7, r12 = local 0
        level0.op(31, 23, 13, 10);                      // r13 = random 0..9
        level0.op(22, 7).op(31, 17, 9);                 // r9 = condition 7
        // r10 is 5 by now, so the test expects 1 here and 0 from the greater-than below.
        level0.op(27, 10, 9).op(31, 17, 8);             // r8 = r10 < 9
        level0.op(28, 10, 9).op(31, 17, 7);             // r7 = r10 > 9
        int call = level0.op(20).later();               // call SUB
        level0.op(24, 15, 1);                           // r15 = 1 after the return
        int loop = level0.here();
        level0.op(4, 14).op(19, 0, 1, 1, 1, 0);         // r14++, yield through an animation step
        level0.op(29, 19, 1);                           // condition = r19 == 1
        level0.op(0xC0 | 10).word(loop);                // wait for the test
        level0.op(31, 3).text("*").op(31, 2, 1);        // load level 1
        level0.land(call).op(24, 16, 1).op(21);         // SUB: r16 = 1, return
        level0.land(spawnA).op(13).op(4, 17);           // A: mark, r17++
        // A loops, counting once per pass and yielding, and ends on its third pass, so r17 stops
        // at 3.
        level0.op(29, 17, 3).op(0x80 | 0);              // end once r17 == 3
        level0.op(2).op(14);                            // yield, back to the mark
        // B and C land on the same place, so both run one shared idle loop.
        int idle = level0.land(spawnB).land(spawnC).here();
        level0.op(2).op(10).word(idle);                 // B and C: yield forever
        // The jump to 3 goes to the yield just after the op 24, so r18 is set only once.
        Script level1 = new Script().op(24, 18, 42).op(2).op(10).word(3);
        Game.scripts(level0, level1);
        Game.start();
        Game.frames(5);
    }

    @Test
    public void registersAndLocalsCompute() {
        assertEquals(5, Game.register(10));
        assertEquals(21, Game.register(11));
        assertEquals(7, Game.register(12));
        assertTrue(Game.register(13) >= 0 && Game.register(13) < 10);
        assertEquals(7, Game.register(9));
        assertEquals(1, Game.register(8));
        assertEquals(0, Game.register(7));
    }

    @Test
    public void callsReturnAndObjectsYieldFrameByFrame() {
        assertEquals(1, Game.register(16));
        assertEquals(1, Game.register(15));
        int frames = Game.register(14);
        Game.frames(2);
        // r14 rises once per frame, so two frames add at least 2.
        assertTrue(Game.register(14) >= frames + 2);
    }

    @Test
    public void spawnedObjectsRunInDepthOrderAndEnd() {
        assertEquals(3, Game.register(17));
        // A is expected in slot 1, which is empty after it ends.
        assertNull(ScriptObject.objects[1]);
        StringBuilder depths = new StringBuilder();
        // objOrder lists slots in run order; ended slots are skipped, so what remains is object 0
        // and then C and B by depth.
        for (int i = 0; i < ScriptObject.listCount; i++)
            if (ScriptObject.objects[ScriptObject.objOrder[i]] != null)
                depths.append(ScriptObject.objects[ScriptObject.objOrder[i]].depth).append(' ');
        assertEquals("0 1000 2000 ", depths.toString());
    }

    @Test
    public void thenALevelChangeLoadsItsScript() {
        ScriptObject.registers[19] = 1;
        Game.waitFor("level 1's script", () -> Game.register(18) == 42);
    }
}

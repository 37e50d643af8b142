/*
 * Tests that a script sees a FIRE press through its key ops and can clear the keys. The script's
 * loop runs every frame: it sets three FIRE handlers, which count into r32, r33 and r34, and reads
 * the last key into r30. Once the test sets r31 to 1, the loop clears the keys with op 31-35. The
 * test presses FIRE and checks the counters and r30. It then clears the keys and checks that the
 * held counter stops and r30 falls to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InputTest {
    @Test
    public void aKeyPressIsSeenByTheKeyOpsAndClearedByOp31_35() throws Exception {
        Script script = new Script();
        int loop = script.here();
        int held = script.op(15, 8).later();            // FIRE held: call HELD
        int pressed = script.op(16, 8).later();         // FIRE pressed: call PRESSED
        int timed = script.op(17, 8).later();           // FIRE press time: call TIMED
        script.op(31, 91, 30);                          // r30 = last key
        script.op(29, 31, 1);                           // condition = r31 == 1
        // Unless r31 is 1, jumps past the clearing step, so the keys are cleared only when the
        // test asks.
        int skip = script.op(0xC0 | 10).later();
        script.op(31, 35).op(24, 31, 0);                // clear the keys, r31 = 0
        // After its yield, the loop jumps back to set the handlers again on the next frame.
        script.land(skip).op(2).op(10).word(loop);
        script.land(held).op(4, 32).op(21);
        script.land(pressed).op(4, 33).op(21);
        script.land(timed).op(4, 34).op(21);
        Game.scripts(script);
        Game.start();

        Game.press(Canvas.FIRE);
        Game.waitFor("the press", () -> Game.register(34) == 1);
        Game.frames(3);
        assertEquals(1, Game.register(33));
        assertEquals(1, Game.register(34));
        // HELD runs on each frame that FIRE stays down, so three more frames give it at least
        // three counts.
        assertTrue(Game.register(32) >= 3);
        assertEquals(CGame.mainScreen.getKeyCode(Canvas.FIRE), Game.register(30));

        // Setting r31 lets the script clear the keys; it then resets r31 to 0, which the wait
        // below watches for.
        ScriptObject.registers[31] = 1;
        Game.waitFor("the keys to clear", () -> Game.register(31) == 0);
        Game.frames(1);
        int heldCount = Game.register(32);
        Game.frames(3);
        // If the count is unchanged after three frames, HELD no longer runs once the keys are
        // cleared.
        assertEquals(heldCount, Game.register(32));
        assertEquals(0, Game.register(30));
    }
}

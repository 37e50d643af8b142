/*
 * Tests pausing and ending the MIDlet. The script counts frames in r0 and ends the game with op
 * 31-5 once r1 is 1. The test pauses through MicroEmulator's bridge and checks that
 * GameScreen.frameCount stays still. It then resumes and releases the script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseExitTest {
    @Test
    public void pauseStopsFramesUntilShownAgainAndOp31_5EndsTheMidlet() throws Exception {
        Script script = new Script();
        script.op(4, 0).op(2);              // r0++, yield
        script.op(29, 1, 1);                // condition = r1 == 1
        script.op(0xC0 | 10).word(0);       // if not, jump 0
        script.op(31, 5);                   // end the game
        Game.scripts(script);
        Game.start();
        Game.frames(3);
        CGame midlet = (CGame) MIDletBridge.getCurrentMIDlet();

        MIDletBridge.getMIDletAccess().pauseApp();
        // Gives any frame already under way time to finish before the count is sampled.
        Game.sleep(200);
        int frames = GameScreen.frameCount;
        Game.sleep(300);
        assertEquals(frames, GameScreen.frameCount);

        MIDletBridge.getMIDletAccess().startApp();
        Game.frames(3);

        ScriptObject.registers[1] = 1;
        // The bridge's current MIDlet changes once the game ends.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

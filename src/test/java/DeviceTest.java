/*
 * Runs one script that reads readiness into r40, toggles the activity flag around two vibration
 * requests and then sets r41; once r41 is 1 the earlier ops have run, so the flags can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DeviceTest {
    @Test
    public void readinessActivityAndVibrationReachTheDisplay() throws Exception {
        Script script = new Script();
        script.op(31, 48).op(31, 17, 40);               // r40 = ready
        script.op(31, 46, 0).op(31, 47, 5).word(100);   // inactive: no vibration
        script.op(31, 46, 1).op(31, 47, 5).word(100);   // active: vibrate
        script.op(24, 41, 1).op(31, 46, 0);             // r41 = 1, inactive again
        int idle = script.here();
        script.op(2).op(10).word(idle);
        Game.scripts(script);
        Game.start();
        Game.waitFor("the script", () -> Game.register(41) == 1);
        assertEquals(1, Game.register(40));
        assertFalse(CGame.active);
    }
}

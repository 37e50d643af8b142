/*
 * Runs a script that adds 1 to r0 and yields every frame; the test checks that the main screen is
 * shown and that r0 grows by at least one per frame.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameScreenIsShownAndObjectZeroRunsEveryFrame() throws Exception {
        // 0: r0++   2: yield   3: jump 0
        Game.scripts(new Script().op(4, 0).op(2).op(10).word(0));
        Game.start();
        Game.frames(5);
        assertSame(CGame.mainScreen, Game.current());
        int count = Game.register(0);
        Game.frames(3);
        assertTrue(Game.register(0) >= count + 3);
    }
}

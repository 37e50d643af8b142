import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the text-slot ops. Game.texts fills the slots, and one script run edits them, reads
 * characters and sizes into registers, copies and clears a slot, and shows a message, then sets
 * r45. The setup waits for r45, so each test reads the final state.
 */
public class TextEditTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.texts(10, "", "abc", "hello", "");
        Script script = new Script();
        script.op(31, 57, 'x', 3, 5);                   // slot 1: "abc  x|"
        script.op(31, 57, 'Y', 3, 0);                   // "Ybc  x|"
        script.op(31, 57, 0, 3, 1);                     // "Yc  x|"
        // Position 0 of "Yc  x|" gives 'Y' into r40; position 9 lies past the six characters, and
        // the test expects 0 in r41.
        script.op(31, 56, 40, 3, 0).op(31, 56, 41, 3, 9);
        script.op(31, 87, 5, 4).op(31, 86, 4);          // slot 3 = slot 2, slot 2 cleared
        script.op(31, 88, 42, 5).op(31, 133, 5, 43, 44);
        // Setting r45 only after every op lets the setup wait for the whole run.
        script.op(31, 229).text("hi there").op(24, 45, 1);
        int idle = script.here();
        // The object yields forever so the slots stay as the script left them.
        script.op(2).op(10).word(idle);
        Game.scripts(script);
        Game.start();
        Game.waitFor("the script", () -> Game.register(45) == 1);
    }

    static String slot(int slot) {
        // Each slot lives in the shared TextRenderer.chars buffer, starting at its offset and
        // running for its length.
        return new String(TextRenderer.chars, TextRenderer.offsets[slot], TextRenderer.length(slot));
    }

    @Test
    public void op31_57TypesOverwritesAndDeletesAnd31_56ReadsACharacter() {
        assertEquals("Yc  x|", slot(1));
        assertEquals('Y', Game.register(40));
        assertEquals(0, Game.register(41));
    }

    @Test
    public void op31_87CopiesAnd31_86Clears() {
        assertEquals("hello", slot(3));
        assertEquals("|", slot(2));
        // The cleared slot keeps only its end mark and has width 0.
        assertEquals(0, TextRenderer.widths[2]);
    }

    @Test
    public void op31_88And31_133GiveSizesInCells() {
        assertTrue(TextRenderer.widths[3] > 0);
        // Each size register holds four times the stored width or height.
        assertEquals(TextRenderer.widths[3] * 4, Game.register(42));
        assertEquals(TextRenderer.widths[3] * 4, Game.register(43));
        assertEquals(TextRenderer.heights[3] * 4, Game.register(44));
    }

    @Test
    public void op31_229ShowsItsMessage() {
        Game.waitFor("the message", () -> Game.current() instanceof Alert);
        assertEquals("hi there", ((Alert) Game.current()).getString());
        // Showing the alert sets the store's shown flag.
        assertTrue(ScriptObject.store.shown);
    }
}

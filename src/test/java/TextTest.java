/*
 * Tests drawing text first in the system font, then in a font built from a sprite sheet. draw()
 * spawns three objects that each redraw every frame: slot 1's text, the number 42, and the first
 * two characters of slot 1. Level 0 draws in the system font until r50 is set. It then loads
 * font.bin as the sheet and level 1, which draws the same items with 4x6 green glyphs. Name
 * ordering runs the system-font test before the switch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
    static final int GREEN = 0x00FF00;

    /** Red "MMMM" ending at screen 99,69 (slot 1) and the number 42 with four digits centred at 99,150. */
    static Script draw(Script script) {
        // Places the camera at 0,0 and sets the red colour that the text is drawn in.
        script.op(31, 65, 0, 0).op(31, 28, 255, 0, 0);
        int loop;
        int text = script.op(31, 1).later();
        int number = script.op(31, 1).later();
        int part = script.op(31, 1).later();
        // Jumps past the spawned bodies; land(done) at the end points it after them, so the
        // caller's code goes on from there.
        int done = script.op(10).later();
        script.land(part).op(31, 19, 1).op(5).word(4).word(7);
        loop = script.here();
        // Each body redraws and yields in a loop, so it is drawn on every frame.
        script.op(31, 21, 3, 2, 0, 0).op(2).op(10).word(loop);  // its first 2 characters from 99,204
        script.land(text).op(31, 19, 1).op(5).word(4).word(2);
        loop = script.here();
        script.op(31, 20, 3, 2, 0).op(2).op(10).word(loop);
        script.land(number).op(31, 19, 1).op(5).word(4).word(5);
        loop = script.here();
        return script.op(31, 22, 42, 4, 0, 1, 0).op(2).op(10).word(loop).land(done);
    }

    @BeforeClass
    public static void start() throws Exception {
        Game.texts(8, "", "MMMM");
        // font.bin: layout 2 version 2, 160 frames, image font.png, one font from frame 0; every glyph 4x6
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        // Header, 8 bytes of "font.png" and 3 more give 6 + 8 + 3 = 17 bytes before the glyphs.
        font.write(new byte[] {0, 2, (byte) 160, 0, 1, 8});
        font.write("font.png".getBytes());
        font.write(new byte[] {1, 0, 0});
        for (int glyph = 0; glyph < 160; glyph++)
            font.write(new byte[] {0, 0, 4, 6, 0, 0});
        // Glyph records take 6 bytes each, so the first 17 + 60 = 77 bytes cover glyphs 0 to 9.
        Game.piped("font.bin", font.toByteArray(), 17 + 6 * 10);   // glyphs from frame 10 on come later
        BufferedImage glyphs = new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB);
        // Twenty-four pixels fill the whole 4x6 glyph in green.
        glyphs.setRGB(0, 0, 4, 6, new int[] {GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN,
            GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN}, 0, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(glyphs, "png", png);
        Game.file("font.png", png.toByteArray());
        Script level0 = draw(new Script());
        int wait = level0.here();
        level0.op(2).op(29, 50, 1).op(0xC0 | 10).word(wait);
        level0.op(31, 8).text("font").op(31, 3).text("*").op(31, 2, 1);
        Script level1 = draw(new Script());
        // here() - 2 is the op 2 written just before op 10, so the loop only yields.
        level1.op(2).op(10).word(level1.here() - 2);
        Game.scripts(level0, level1);
        Game.start();
        Game.frames(3);
    }

    @Test
    public void aTextAndANumberStandAlignedInTheSystemFont() {
        int width = TextRenderer.widths[1];
        assertTrue(width > 8);
        int height = TextRenderer.heights[1];
        // Waits until the box that ends at x 99 is no longer all colour 0, which shows the text
        // has been drawn.
        Game.waitFor("the text on screen", () -> Game.count(0, 99 - width, 69, width, height) < width * height);
        // Nothing is drawn right of 99 on the text's row, so the text ends at x 99.
        assertEquals(40 * 20, Game.count(0, 99, 69, 40, 20));
        // Pixels drawn both left and right of 99 show that the number is centred.
        assertTrue(Game.count(0, 79, 150, 20, 15) < 20 * 15);
        assertTrue(Game.count(0, 99, 150, 20, 15) < 20 * 15);
    }

    @Test
    public void thenASheetFontDrawsThemWithItsGlyphs() {
        ScriptObject.registers[50] = 1;
        // Four 4-pixel glyphs make 16 pixels, so text ending at 99 spans x 83 to 98.
        Game.waitFor("the font on screen", () -> Game.count(GREEN, 83, 69, 16, 6) == 16 * 6);
        assertEquals(0, Game.count(GREEN, 99, 60, 30, 30));
        // Four digits, 16 pixels wide, centred at 99 span x 91 to 106.
        assertEquals(16 * 6, Game.count(GREEN, 91, 150, 16, 6));
        assertEquals(16 * 6, Game.count(GREEN, 70, 140, 60, 30));
        // Two characters at 4 pixels each give 8 * 6 green pixels.
        assertEquals(8 * 6, Game.count(GREEN, 90, 195, 40, 20));
    }
}

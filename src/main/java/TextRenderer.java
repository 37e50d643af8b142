import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text slots and the drawing of text and numbers. The slots come from the resource
 * /texts.bin: a 16-bit little-endian slot count, one byte per slot giving its size, then the slots'
 * bytes back to back, each zero-terminated when its text is shorter than the slot. Text is drawn
 * with the glyph frames of a sprite sheet that declares fonts, else with the MIDP system font.
 */
public class TextRenderer {

    public static byte[] chars;
    public static int[] offsets;
    public static short[] widths;
    public static short[] heights;

    // set while a sprite sheet loads: glyph frames of codes 32 up to fontStyle - 1 start at frame
    // defaultFont, one font after the other; fontIndex picks the font
    public static int fontCount, fontStyle, fontIndex;
    public static short defaultFont;
    private static SpriteSheet fontSheet;

    // the system font's style (Font.STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED), op 31-129
    public static byte style;

    public boolean shown;

    public TextRenderer() {
        // A missing or unreadable table leaves no slots: an empty byte array and offsets {0}.
        int count = 0;
        chars = new byte[0];
        offsets = new int[1];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/texts.bin"));
            int slots = in.read() | in.read() << 8;
            // These are running sums of the slot sizes: sizes 5 and 3 give 0, 5, 8. Slot i spans
            // starts[i] to starts[i+1].
            int[] starts = new int[slots + 1];
            for (int i = 0; i < slots; i++)
                starts[i + 1] = starts[i] + in.read();
            byte[] text = new byte[starts[slots]];
            in.readFully(text);
            in.close();
            chars = text;
            offsets = starts;
            count = slots;
        } catch (Exception e) {
            System.err.println("no text table");
        }
        widths = new short[count];
        heights = new short[count];
        for (int i = 0; i < count; i++)
            measure(i);
    }

    public void setFont(SpriteSheet sheet) {
        fontSheet = sheet;
        // Sizes depend on the font, so every slot is measured again.
        for (int i = 0; i < widths.length; i++)
            measure(i);
    }

    public static int length(int id) {
        int end = offsets[id];
        // A slot filled to its size has no terminator and ends at the next slot's start.
        while (end < offsets[id + 1] && chars[end] != 0)
            end++;
        return end - offsets[id];
    }

    public static void measure(int id) {
        String s = text(id, length(id));
        widths[id] = (short) width(s);
        heights[id] = (short) height(s);
    }

    public static void setText(int id, String s) {
        int size = offsets[id + 1] - offsets[id];
        // The whole slot is rewritten: longer text is cut to the slot size, and each char keeps
        // only its low 8 bits.
        for (int i = 0; i < size; i++)
            chars[offsets[id] + i] = i < s.length() ? (byte) s.charAt(i) : 0;
        measure(id);
    }

    /**
     * Draws text slot -id, its first n characters when n is not -999999.
     */
    public static void drawText(Graphics g, byte unused, short x, short y, short hAlign, int vAlign, int id, int n) {
        // The slot is -id. A negative n such as -999999, or one at least the length, draws the
        // whole text.
        int length = length(-id);
        if (n >= 0 && n < length)
            length = n;
        draw(g, text(-id, length), x, y, hAlign, vAlign);
    }

    /**
     * Draws a number with at least minDigits digits.
     */
    public static void drawFormattedText(Graphics g, byte unused, short x, short y, short hAlign, int vAlign, int value, int minDigits, int ignored) {
        StringBuffer digits = new StringBuffer().append(Math.abs(value));
        // The sign is not counted: -7 with 3 digits gives "-007".
        while (digits.length() < minDigits)
            digits.insert(0, '0');
        if (value < 0)
            digits.insert(0, '-');
        draw(g, digits.toString(), x, y, hAlign, vAlign);
    }

    private static String text(int id, int length) {
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            sb.append((char) (chars[offsets[id] + i] & 0xFF));
        return sb.toString();
    }

    private static Font systemFont() {
        // & 7 keeps only the bold, italic and underlined bits.
        return Font.getFont(Font.FACE_SYSTEM, style & 7, Font.SIZE_MEDIUM);
    }

    private static boolean sheetFont() {
        return fontSheet != null && fontCount > 0;
    }

    private static int glyph(char c) {
        // Codes outside 32..fontStyle-1 draw as a space.
        if (c < 32 || c >= fontStyle)
            c = ' ';
        // For example, defaultFont 100 and fontStyle 128 give 96 glyphs per font; fontIndex 1 and
        // 'A' (65) give 100 + 96 + 33 = 229.
        return defaultFont + fontIndex * (fontStyle - 32) + c - 32;
    }

    private static int width(String s) {
        if (!sheetFont())
            return systemFont().stringWidth(s);
        int w = 0;
        for (int i = 0; i < s.length(); i++)
            w += fontSheet.getWidth(glyph(s.charAt(i)));
        return w;
    }

    private static int height(String s) {
        if (!sheetFont())
            return systemFont().getHeight();
        // The tallest glyph gives the height; an empty string gives 0.
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = Math.max(h, fontSheet.getHeight(glyph(s.charAt(i))));
        return h;
    }

    /**
     * hAlign 0 starts the text at x, 1 centres it, 2 ends it at x; vAlign likewise from the top.
     * Text is drawn in the colour of op 31-28.
     */
    private static void draw(Graphics g, String s, int x, int y, int hAlign, int vAlign) {
        if (hAlign == 1)
            x -= width(s) >> 1;
        else if (hAlign == 2)
            x -= width(s);
        if (vAlign == 1)
            y -= height(s) >> 1;
        else if (vAlign == 2)
            y -= height(s);
        // Sheet glyphs get neither the view offset nor the colour that the system-font path below
        // applies.
        if (sheetFont()) {
            for (int i = 0; i < s.length(); i++) {
                int frame = glyph(s.charAt(i));
                fontSheet.drawFrame(g, frame, x, y);
                x += fontSheet.getWidth(frame);
            }
            return;
        }
        // Outside world space, x and y are relative to the view's top-left.
        if (!SpriteSheet.worldSpace) {
            x += GameEngine.offsetX;
            y += GameEngine.offsetY;
        }
        // The clip is reopened to the whole screen so an earlier clip does not cut the text.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(GameEngine.pendingRed, GameEngine.pendingGreen, GameEngine.pendingBlue);
        g.setFont(systemFont());
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Collects draw commands for one frame in a fixed array of shorts, then replays them in order in
 * render. Sprites go to SpriteSheet.drawFrame, rectangles to Graphics, and text to TextRenderer.
 * Entries are 3, 7, 8 or 10 shorts long, and render tells them apart by the first short, setting
 * the shared SpriteSheet.worldSpace flag before each draw. clear only resets the size, so the
 * array is reused.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteBuffer {

    private short[] buffer = new short[300];
    public int bufferSize;
    /* on-screen sprite buffer
     *  an entry is either a frame id followed by x, y,
     *  or a negative value followed by a command type (1 = rectangle, 4/5/6 = text) and its arguments
     */

    public SpriteBuffer() {
        clear();
    }

    /**
     * A sprite entry is frame id, x, y; an id from 0x8000 to 0xBFFF marks a frame to be drawn in
     * world space, as render decodes it.
     */
    public void addSprite(short id, short x, short y) {
        buffer[bufferSize] = id;
        buffer[bufferSize + 1] = x;
        buffer[bufferSize + 2] = y;
        bufferSize += 3;
        if (bufferSize > 290) {
            System.out.println("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + bufferSize + " elements of " + buffer.length + " in use.");
        }
    }

    public void addText(short x, short y, short hAlign, short vAlign, short textId, short handleX, short handleY) {
        // A handleX of 0x8000 with a negative handleY selects the short text entry; the negated
        // textId becomes its first short.
        if (handleX == (short) 0x8000 && handleY < 0) {
            // Entry of 7 shorts: -textId, 4, x, y, hAlign, vAlign, 0.
            buffer[bufferSize] = (short) -textId;
            buffer[bufferSize + 1] = 4;
            buffer[bufferSize + 2] = x;
            buffer[bufferSize + 3] = y;
            buffer[bufferSize + 4] = hAlign;
            buffer[bufferSize + 5] = vAlign;
            buffer[bufferSize + 6] = 0;
            bufferSize += 7;
            if (bufferSize > 290) {
                System.out.println("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + bufferSize + " elements of " + buffer.length + " in use.");
            }
        } else if (handleY < 0) {
            // Entry of 8 shorts: -textId, 5, x, y, hAlign, vAlign, handleX, 0; handleX becomes the
            // last argument of drawText.
            buffer[bufferSize] = (short) -textId;
            buffer[bufferSize + 1] = 5;
            buffer[bufferSize + 2] = x;
            buffer[bufferSize + 3] = y;
            buffer[bufferSize + 4] = hAlign;
            buffer[bufferSize + 5] = vAlign;
            buffer[bufferSize + 6] = handleX;
            buffer[bufferSize + 7] = 0;
            bufferSize += 8;
            if (bufferSize > 290) {
                System.out.println("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + bufferSize + " elements of " + buffer.length + " in use.");
            }
        } else {
            // A non-negative handleY gives the 10-short entry: -1, 6, x, y, hAlign, vAlign,
            // handleY, 0, textId, handleX. render joins textId and handleX into one 32-bit id.
            buffer[bufferSize] = (short) -1;
            buffer[bufferSize + 1] = 6;
            buffer[bufferSize + 2] = x;
            buffer[bufferSize + 3] = y;
            buffer[bufferSize + 4] = hAlign;
            buffer[bufferSize + 5] = vAlign;
            buffer[bufferSize + 6] = handleY;
            buffer[bufferSize + 7] = 0;
            buffer[bufferSize + 8] = textId;
            buffer[bufferSize + 9] = handleX;
            bufferSize += 10;
            if (bufferSize > 290) {
                System.out.println("WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + bufferSize + " elements of " + buffer.length + " in use.");
            }
        }
    }

    public void addRect(short mode, short x, short y, short w, short h) {
        // Ten shorts in all: -1, 1, mode, x, y, w, h, then red, green, blue.
        buffer[bufferSize] = -1;
        buffer[bufferSize + 1] = 1;
        buffer[bufferSize + 2] = mode;
        buffer[bufferSize + 3] = x;
        buffer[bufferSize + 4] = y;
        buffer[bufferSize + 5] = w;
        buffer[bufferSize + 6] = h;
        bufferSize += 7;
        // Every rectangle appends the colour set by op 31-28, which render reads.
        buffer[bufferSize] = GameEngine.pendingRed;
        buffer[bufferSize + 1] = GameEngine.pendingGreen;
        buffer[bufferSize + 2] = GameEngine.pendingBlue;
        bufferSize += 3;
    }

    public void render(Graphics g, SpriteSheet sprites) {
        int i = 0;
        while (i < bufferSize) {
            int id = buffer[i];
            // Reset for each entry so that one entry's world-space choice does not carry into the
            // next.
            SpriteSheet.worldSpace = false;

            // The int keeps the short's sign, so this mask matches only shorts from 0x8000 to
            // 0xBFFF; 0x8005, for example, draws frame 5 in world space. Shorts from 0xC000
            // (-16384) to -1 are commands.
            if ((id & (short) 0xC000) == (short) 0x8000) { // 2 bits
                id = id & 0x7FFF;
                SpriteSheet.worldSpace = true;
            }

            if (id > -1) { // image
                sprites.drawFrame(g, id, buffer[i + 1], buffer[i + 2]);
                i += 3;
                continue;
            }

            int value;
            // i now points at the command type, so each case reads its arguments from i + 1 and
            // steps by the entry length minus one.
            switch (buffer[++i]) {
                case 1: // rectangle
                    final short mode = buffer[i + 1];
                    final short x = buffer[i + 2], y = buffer[i + 3], w = buffer[i + 4], h = buffer[i + 5];
                    // Widened to the whole world area first, since drawFrame leaves the clip set
                    // to the last sprite's box.
                    g.setClip(0, 0, GameEngine.worldWidth, GameEngine.worldHeight);
                    g.setColor(buffer[i + 6], buffer[i + 7], buffer[i + 8]);
                    if (mode == 0) {
                        g.fillRect(x, y, w, h);
                    } else {
                        g.drawRect(x, y, w, h);
                    }
                    // a rectangle entry is 10 shorts
                    i = i + 9;
                    break;

                case 4: // text
                    // Bit 15 of the vAlign short selects world space for this text and is cleared
                    // before use.
                    value = buffer[i + 4];
                    if ((value & 0x8000) != 0) {
                        SpriteSheet.worldSpace = true;
                        value = value & 0x7FFF;
                    }

                    // The trailing 0 is passed as a byte, followed by x, y, hAlign, the masked
                    // vAlign and the negated text id; -999999 sits where case 5 passes handleX.
                    TextRenderer.drawText(g, (byte) buffer[i + 5], buffer[i + 1], buffer[i + 2], buffer[i + 3], value, id, -999999);
                    i += 7 - 1;
                    break;

                case 5: // text
                    value = buffer[i + 4];
                    if ((value & 0x8000) != 0) {
                        SpriteSheet.worldSpace = true;
                        value = value & 0x7FFF;
                    }
                    TextRenderer.drawText(g, (byte) buffer[i + 6], buffer[i + 1], buffer[i + 2], buffer[i + 3], value, id, buffer[i + 5]);
                    i += 8 - 1;
                    break;

                case 6: // text with a 32-bit id split over two entries
                    value = buffer[i + 4];
                    if ((value & 0x8000) != 0) {
                        SpriteSheet.worldSpace = true;
                        value = value & 0x7FFF;
                    }

                    // The low half is textId taken unsigned and the high half is handleX; textId 5
                    // with handleX 1 gives 65541.
                    final int txtId = (buffer[i + 7] & 0xFFFF) + (buffer[i + 8] << 16);

                    // handleY is split into its low four bits and the rest, so 0x23 gives 3 and 2.
                    TextRenderer.drawFormattedText(g, (byte) buffer[i + 6], buffer[i + 1], buffer[i + 2], buffer[i + 3], value, txtId, buffer[i + 5] & 0xF, buffer[i + 5] >> 4);
                    i += 10 - 1;
                    break;
            }
        }
    }

    public void clear() {
        bufferSize = 0;
    }
}

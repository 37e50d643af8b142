/*
 * Loads a sprite atlas. A .bin resource supplies the frame table and image names, and in the
 * versioned layouts also font settings written into TextRenderer; the named PNG images are then
 * loaded. Each frame locates a sub-rectangle in one image, together with a signed draw offset.
 * drawFrame decodes a frame, clips its box to the screen or world area chosen by the static
 * worldSpace flag, and draws the image shifted so that only that box shows.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    private Image[] images;
    private byte[] frameData;
    private int frameCount;
    /**
     * Bytes are source x, source y, width, height, offset x and offset y; their top bits carry
     * flags and the image index, and a seventh byte adds higher index bits.
     */
    private int frameStride;  // 6 or 7 bytes per frame (depends on number of images)

    private String[] imageNames;

    private void loadResource(String sName, boolean bSetIndex) {
        try {
            InputStream stream;
            if ((stream = getClass().getResourceAsStream("/" + sName + ".bin")) == null) {
                return;
            }

            // A non-zero first byte is the low byte of the frame count in the oldest layout; zero
            // means a version byte follows. Counts are little-endian, so bytes 0x2C, 0x01 give 300
            // frames.
            frameCount = stream.read() & 0xFF;
            if (frameCount != 0) { // OBJSET v1
                frameCount |= stream.read() << 8;
                imageNames = new String[(byte) stream.read()];
                for (int n = 0; n < imageNames.length; n++) {
                    imageNames[n] = "objset" + n + ".png";
                }

            } else { // OBJSET v2/3
                // the layout version, kept in ScriptObject.sheetVersion
                ScriptObject.sheetVersion = (short) (stream.read() & 0xFF);
                if (ScriptObject.sheetVersion == 0 || ScriptObject.sheetVersion == 1) {
                    frameCount = stream.read() & 0xFF;
                    frameCount |= stream.read() << 8;
                    imageNames = new String[(byte) stream.read()];
                    for (int n = 0; n < imageNames.length; n++) {
                        imageNames[n] = "objset" + n + ".png";
                    }
                    byte numFonts = (byte) stream.read();
                    TextRenderer.fontCount = numFonts;
                    System.err.println("number of fonts "+TextRenderer.fontCount);

                    TextRenderer.fontStyle = 0xC0;
                    if (numFonts != 0) {
                        TextRenderer.defaultFont = (short) -1;
                        // When bSetIndex is false the font index is reset to 0; when it is true
                        // the index is kept.
                        if (!bSetIndex) {
                            TextRenderer.fontIndex = 0;
                        }
                        short wFontSrc;
                        // Each font entry is two bytes, low byte first. All entries are read to
                        // advance the stream, but only the first whose value is not -1 becomes
                        // defaultFont; the later block works the same way.
                        for (int n = 0; n < numFonts; n++) {
                            wFontSrc = (short) (stream.read() & 0xFF);
                            wFontSrc |= (stream.read() << 8);
                            if (TextRenderer.defaultFont == (short) -1) {
                                TextRenderer.defaultFont = wFontSrc;
                            }
                        }
                    }

                } else if (ScriptObject.sheetVersion == 2 || ScriptObject.sheetVersion == 3) { // v2/v3
                    frameCount = stream.read() & 0xFF;
                    frameCount |= stream.read() << 8;
                    // In these layouts names are stored in the file as a length byte followed by
                    // that many single-byte characters, and they get a leading slash.
                    imageNames = new String[stream.read()];
                    for (int n = 0; n < imageNames.length; n++) {
                        int len = stream.read();
                        StringBuffer buf = new StringBuffer(len);
                        for (int i = 0; i < len; i++) {
                            buf.append((char)stream.read());
                        }

                        imageNames[n] = "/" + buf.toString();
                        if (ScriptObject.sheetVersion == 3) {
                            // two extra bytes per image are skipped
                            stream.read();
                            stream.read();
                        }
                    }

                    //  font info
                    byte numFonts = (byte) stream.read();

                    // The top bit of the font count selects style 0xE0 instead of 0xC0 and is
                    // removed from the count, so 0x83 means three fonts.
                    if ((numFonts & 0x80) != 0) {
                        TextRenderer.fontStyle = 0xE0;
                        numFonts = (byte) (numFonts & 0x7F);
                    } else {
                        TextRenderer.fontStyle = 0xC0;
                    }

                    TextRenderer.fontCount = numFonts;
                    if (numFonts != 0) {
                        TextRenderer.defaultFont = (short) -1;
                        if (!bSetIndex) {
                            TextRenderer.fontIndex = 0;
                        }
                        short wFontSrc;
                        for (int n = 0; n < numFonts; n++) {
                            wFontSrc = ((short)(stream.read() & 0xFF));
                            wFontSrc |= (stream.read() << 8);
                            if (TextRenderer.defaultFont == (short) -1) {
                                TextRenderer.defaultFont = wFontSrc;
                            }
                        }
                    }
                }
            }

            // Up to four images fit in the two index bits held by the offset bytes; more images
            // need the extra byte. At 300 frames the table is then 1800 or 2100 bytes.
            frameStride = imageNames.length <= 4 ? 6 : 7;

            frameData = new byte[frameCount * frameStride];
            // A single read may return fewer bytes than requested, so reading goes on until the
            // table is full or the stream ends.
            int done = 0, got;
            while (done < frameData.length && (got = stream.read(frameData, done, frameData.length - done)) > 0)
                done += got;

            stream.close();

        } catch (Exception ex) {
        }
    }

    public SpriteSheet(String name, boolean setIndex) {
        loadResource(name, setIndex);
        // Sized from the names loadResource sets, so loading must come first.
        images = new Image[imageNames.length];
        loadImages();
    }

    // loads every image that is not loaded yet
    public void loadImages() {
        String filePath;

        for (int i = 0; i < imageNames.length; i++) {
            if (imageNames[i].charAt(0) == '/') {
                filePath = imageNames[i];
            } else {
                filePath = "/" + imageNames[i];
            }
            try {
                // Images that failed to load stay null, so a later call tries them again while
                // loaded ones are kept.
                if (images[i] == null) {
                    images[i] = Image.createImage(filePath);
                }
            } catch (Exception e) {
            }
        }
    }


    public byte getOffsetX(int frame) {
        // Drops bit 7, sign-extends the remaining seven bits and negates the result; byte 0x85
        // gives -5 and 0x7F gives 1.
        return (byte) -((byte) (frameData[frame * frameStride + 4] << 1) >> 1);
    }

    public byte getOffsetY(int frame) {
        return (byte) -((byte) (frameData[frame * frameStride + 5] << 1) >> 1);
    }

    public byte getWidth(int frame) {
        return (byte) (frameData[frame * frameStride + 2] & 0x7F);
    }

    public byte getHeight(int frame) {
        return (byte) (frameData[frame * frameStride + 3] & 0x7F);
    }

    public static boolean worldSpace = false;

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int clipSizeX, clipSizeY;
        if (!worldSpace) {
            clipSizeX = GameEngine.screenWidth;
            clipSizeY = GameEngine.screenHeight;
        } else {
            clipSizeX = GameEngine.worldWidth;
            clipSizeY = GameEngine.worldHeight;
        }

        // decode frame data
        int fOffset = frame * frameStride;
        byte oSizeW = frameData[fOffset + 2];
        byte oSizeH = frameData[fOffset + 3];
        int fFlip = ((oSizeW >>> 7) & 0x1) | ((oSizeH >>> 6) & 0x2);
        int w = oSizeW & 0x7F;
        int h = oSizeH & 0x7F;

        if (w <= 0) {
            return;
        }

        int wOrig = w;  // back up sprite original width and height (before clipping)
        int hOrig = h;

        byte oOffsetX = frameData[fOffset + 4];
        byte oOffsetY = frameData[fOffset + 5];

        // image index: high bits of the offset bytes, plus an extra byte for 7-byte frames
        int fImgId = ((oOffsetX >>> 7) & 0x1) | ((oOffsetY >>> 6) & 0x2);
        if (frameStride == 7) {
            fImgId |= (frameData[fOffset + 6] << 2);
        }

        // calculate draw position
        int xShiftL = (byte) (oOffsetX << 1) >> 1; // -64...+63
        int yShiftT = (byte) (oOffsetY << 1) >> 1; // -64...+63
        // The offset is subtracted, so a positive offset places the frame left of or above the
        // given point.
        int xPos = x - xShiftL;
        int yPos = y - yShiftT;

        // clip if sprite is out of draw region

        // CLIPPING START
        int xClip = xPos;
        int yClip = yPos;

        // Clipping works before the screen offset is added. xPos -3 with width 10 keeps 7 columns
        // from 0; xClip 95 with width 10 in an area 100 wide keeps 5.
        if (xPos < 0) { // out of left edge (negative part)
            w = w + xPos; // calculate width from x=0
            xClip = 0;
        }

        if (yPos < 0) { // out of top edge (negative part)
            h = h + yPos; // calculate height from y=0
            yClip = 0;
        }

        if (yClip + h > clipSizeY) { // out of bottom edge
            h = clipSizeY - yClip;
        }

        if (xClip + w > clipSizeX) { // out of right edge
            w = clipSizeX - xClip;
        }
        // CLIPPING END

        if (!worldSpace) {
            // Only screen-space draws are shifted by the engine offset, and the clip box moves
            // with the sprite.
            xPos += GameEngine.offsetX;
            yPos += GameEngine.offsetY;
            xClip += GameEngine.offsetX;
            yClip += GameEngine.offsetY;
        }

        // now draw
        g.setClip(xClip, yClip, w, h);

        // get source x,y from frame data
        int xSrc = (frameData[fOffset + 0] & 0xFF);
        int ySrc = (frameData[fOffset + 1] & 0xFF);

        // The whole image is drawn top-left anchored so that source point (xSrc, ySrc) lands on
        // (xPos, yPos); the clip limits the output to the frame's box.
        g.drawImage(images[fImgId], xPos - xSrc, yPos - ySrc, 0);
    }
}

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test helper: a level's files. tiles.png is one green tile, main.png a red and a blue tile; the
 * 30x20 map of 16-pixel cells level.map has tile column % 3 (red, blue, green) and cell value
 * column in each cell. The overlay overmap.map puts over.png (a white 4x4 corner) merged over
 * mask.png (yellow) on cell 0,0. The sprite sheet sheet.bin has frame 0, 16x16 magenta, and
 * frame 1, 8x8 cyan, of objset0.png.
 */
class Level {
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, WHITE = 0xFFFFFF, YELLOW = 0xFFFF00;
    static final int MAGENTA = 0xFF00FF, CYAN = 0x00FFFF;

    static void write() throws IOException {
        png("tiles.png", 16, 16, GREEN);
        png("main.png", 32, 16, RED, BLUE);
        png("mask.png", 16, 16, YELLOW);
        BufferedImage over = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        over.setRGB(0, 0, 4, 4, fill(16, 0xFF000000 | WHITE), 0, 4);
        Game.file("over.png", encode(over));
        BufferedImage sheet = new BufferedImage(24, 16, BufferedImage.TYPE_INT_ARGB);
        sheet.setRGB(0, 0, 16, 16, fill(256, 0xFF000000 | MAGENTA), 0, 16);
        sheet.setRGB(16, 0, 8, 8, fill(64, 0xFF000000 | CYAN), 0, 8);
        Game.file("objset0.png", encode(sheet));
        Game.file("sheet.bin", new byte[] {2, 0, 1, 0, 0, 16, 16, 0, 0, 16, 0, 8, 8, 0, 0});
        ByteArrayOutputStream map = header(30, 20);
        for (int cell = 0; cell < 600; cell++)
            map.write(cell % 30 % 3);
        for (int cell = 0; cell < 600; cell++)
            map.write(cell % 30);
        Game.file("level.map", map.toByteArray());
        ByteArrayOutputStream overlay = header(30, 20);
        for (int cell = 0; cell < 600; cell++)
            overlay.write(cell == 0 ? 0 : 255);
        Game.file("overmap.map", overlay.toByteArray());
    }

    /** Sets every name of the level and loads level 1. */
    static Script load(Script script) {
        script.op(31, 8).text("sheet").op(31, 3).text("main").op(31, 4).text("tiles");
        script.op(31, 78).text("level").op(31, 63).text("mask").op(31, 64).text("over");
        return script.op(31, 90).text("overmap").op(31, 2, 1);
    }

    private static ByteArrayOutputStream header(int columns, int rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(16);
        out.write(16);
        out.write(columns);
        out.write(columns >> 8);
        out.write(rows);
        out.write(rows >> 8);
        return out;
    }

    /** A PNG of 16-pixel tiles side by side, one colour each. */
    private static void png(String name, int width, int height, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colours.length; i++)
            image.setRGB(i * 16, 0, 16, height, fill(16 * height, 0xFF000000 | colours[i]), 0, 16);
        Game.file(name, encode(image));
    }

    private static int[] fill(int count, int argb) {
        int[] pixels = new int[count];
        java.util.Arrays.fill(pixels, argb);
        return pixels;
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: puts a game's data files where the MIDlet finds its resources, starts the MIDlet in
 * MicroEmulator headless (once per JVM: Surefire forks one for every test class), presses keys and
 * reads the screen.
 */
class Game {
    /**
     * Files here are on the classpath, so getResourceAsStream finds them.
     */
    static final File RESOURCES = new File("target/test-classes");

    static void file(String name, byte[] data) throws IOException {
        File file = new File(RESOURCES, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        file.deleteOnExit();
    }

    /** Serves the file through a named pipe in two writes half a second apart, so it takes more than one read. */
    static void piped(String name, byte[] data, int split) throws Exception {
        File file = new File(RESOURCES, name);
        // mkfifo fails if the file already exists.
        file.delete();
        new ProcessBuilder("mkfifo", file.getPath()).inheritIO().start().waitFor();
        file.deleteOnExit();
        Thread writer = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so this runs on its own
            // daemon thread, which does not keep the JVM alive.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data, 0, split);
                out.flush();
                sleep(500);
                out.write(data, split, data.length - split);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
    }

    /** Writes /allscripts1.bin: two header bytes, 3-byte offsets from the table, then each script as size, a spare byte and its code. */
    static void scripts(Script... scripts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        // Offsets count from the table's start: with 2 scripts, the first is at 6 and the second
        // at 6 + 3 + the first one's size.
        int offset = scripts.length * 3;
        for (Script script : scripts) {
            out.write(offset);
            out.write(offset >> 8);
            out.write(offset >> 16);
            offset += 3 + script.size();
        }
        for (Script script : scripts) {
            // A 16-bit little-endian size, then the spare 0 byte.
            out.write(script.size());
            out.write(script.size() >> 8);
            out.write(0);
            out.write(script.toBytes());
        }
        file("allscripts1.bin", out.toByteArray());
    }

    /** Writes /texts.bin: the slot count, each slot's size, then the slots, each zero-padded to its size. */
    static void texts(int size, String... slots) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count's high byte is always 0, so there can be at most 255 slots, each at most 255
        // bytes.
        out.write(slots.length);
        out.write(0);
        for (String slot : slots)
            out.write(size);
        for (String slot : slots)
            out.write(Arrays.copyOf(slot.getBytes("ISO-8859-1"), size));
        file("texts.bin", out.toByteArray());
    }

    static void start(String... options) {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // Loads the MIDlet with the system class loader, so its static fields are the ones the
        // tests read.
        args.add(0, "--usesystemclassloader");
        args.add("CGame");
        Headless.main(args.toArray(new String[0]));
        waitFor("the scripts to start", () -> GameScreen.scriptsLoaded);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 10 seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void frames(int count) {
        // Counts from the current frame, not from the start.
        int last = GameScreen.frameCount + count;
        waitFor(count + " frames", () -> GameScreen.frameCount >= last);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static int register(int index) {
        return ScriptObject.registers[index];
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press(int gameAction) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(CGame.mainScreen.getKeyCode(gameAction));
    }

    /** The screen as the emulator last painted it, 0xRRGGBB. */
    static int pixel(int x, int y) {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // The mask drops the alpha byte.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits until the screen shows that colour at x, y: a paint may come a frame late. */
    static void shows(int colour, int x, int y) {
        waitFor(Integer.toHexString(colour) + " at " + x + "," + y, () -> pixel(x, y) == colour);
    }

    /** How many pixels of the area are of that colour. */
    static int count(int colour, int x, int y, int width, int height) {
        int count = 0;
        // Each point calls pixel, which fetches the display image again.
        for (int i = x; i < x + width; i++)
            for (int j = y; j < y + height; j++)
                if (pixel(i, j) == colour)
                    count++;
        return count;
    }
}

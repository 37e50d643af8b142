import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RecordsTest {
    private final File home = Files.createTempDirectory("records").toFile();

    public RecordsTest() throws Exception {
    }

    /** Runs the game in a JVM of its own, with records kept in files under home, until it ends. */
    private String run() throws Exception {
        File log = new File(home, "log");
        Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
                "--usesystemclassloader", "--rms", "file", "--quit", "CGame")
                .redirectErrorStream(true).redirectOutput(log).start();
        if (!game.waitFor(30, TimeUnit.SECONDS))
            game.destroyForcibly();
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Test
    public void savedValuesAndTextComeBackAfterARestart() throws Exception {
        Game.texts(10, "", "");
        Script script = new Script();
        script.op(31, 54, 3, 1).op(31, 39);             // records keep slot 1; load them
        script.op(31, 40, 50, 0).op(29, 50, 0);         // r50 = saved value 0
        int first = script.op(0x80 | 10).later();       // none yet: save
        script.op(0x3F, 37, 50);                        // print r50
        script.op(31, 56, 51, 3, 0).op(0x3F, 37, 51);   // print slot 1's first character
        script.op(31, 5);
        script.land(first).op(30, 52).word(1234).op(31, 41, 52, 0);
        script.op(31, 57, 'Q', 3, 0).op(31, 38).op(31, 34).text("saved").op(31, 5);
        Game.scripts(script);
        assertTrue(run().contains("saved"));
        String second = run();
        assertTrue(second, second.contains("Break 1234"));
        assertTrue(second, second.contains("Break 81"));
    }
}

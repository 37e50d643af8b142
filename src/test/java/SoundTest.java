/*
 * Tests SoundPlayer through a script. The setup writes s.map, a WAV resource "0" and a MIDI
 * resource "1". The script polls three requests each frame: r55 plays sound r56, r57 turns sound
 * on or off by r58, and r59 ends the game. Helpers set a request register and wait for the script
 * to act. flags() replaces the player so each test starts with its own flags. Name ordering keeps
 * the exit test, z, last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        // s.map for two channels: resource 0 (WAV) and 1 (MIDI); sound ids 0 and 1 map to them
        byte[] map = new byte[67];
        // Bytes 16 to 31 start at -1 before the entries below are set; the first test expects an
        // id outside the map, such as 2, to be ignored.
        java.util.Arrays.fill(map, 16, 32, (byte) -1);
        map[16] = 0;
        map[17] = 1;
        map[24] = 0;
        map[25] = 1;
        map[64] = 2;
        map[65] = 7;
        map[66] = 6;
        Game.file("s.map", map);
        // 32000 signed 8-bit mono samples at 8000 Hz last four seconds, which keeps the sound
        // running while tests check it; 60 stays within a byte's range.
        byte[] samples = new byte[8000 * 4];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (Math.sin(i / 4.0) * 60);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 8, 1, true, false), samples.length),
                AudioFileFormat.Type.WAVE, wav);
        Game.file("0", wav.toByteArray());
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        // At 24 ticks per beat, each of the eight notes starts on its beat and stops 20 ticks
        // later.
        for (int beat = 0; beat < 8; beat++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + beat, 90), beat * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + beat, 0), beat * 24 + 20));
        }
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, midi);
        Game.file("1", midi.toByteArray());
        Script script = new Script();
        int loop = script.here();
        script.op(2).op(29, 55, 1);
        int next = script.op(0xC0 | 10).later();
        // Clearing r55 after playing signals play() that the request is done.
        script.op(0x3F, 0, 56).op(24, 55, 0);           // play sound r56
        script.land(next).op(29, 57, 1);
        next = script.op(0xC0 | 10).later();
        script.op(0x3F, 45, 58).op(24, 57, 0);          // sound on or off by r58
        // While r59 is not 1, jumps back to the loop; otherwise falls through to the end of the
        // game.
        script.land(next).op(29, 59, 1).op(0xC0 | 10).word(loop);
        script.op(31, 5);                               // end the game
        Game.scripts(script);
        File jad = File.createTempFile("game", ".jad");
        // The JAD gives the sound count and starting flags that SoundPlayer reads.
        Files.write(jad.toPath(), "MIDlet-1: Game, , CGame\nSound-Count: 2\nSound-Flags: 0\n".getBytes());
        Game.start("--propertiesjad", jad.getPath());
    }

    static void play(int id) {
        ScriptObject.registers[56] = id;
        ScriptObject.registers[55] = 1;
        Game.waitFor("sound " + id, () -> Game.register(55) == 0);
    }

    /** A fresh SoundPlayer with these flags: op 31-0 makes it on the next play. */
    static void flags(int flags) {
        SoundPlayer.flags = flags;
        // With no player, op 31-0 makes a new one on the next play, which reads the new flags.
        CGame.soundPlayer = null;
    }

    static Player player(int slot) {
        // With no players array, only currentPlayer exists; the lazy mode of flag 0x80 relies on
        // this.
        return CGame.soundPlayer.players == null ? CGame.soundPlayer.currentPlayer : CGame.soundPlayer.players[slot];
    }

    /** MicroEmulator's MIDI player keeps its state; its WAV player answers only through its clip. */
    static boolean playing(Player player) {
        if (player.getClass().getName().endsWith("MidiAudioPlayer"))
            return player.getState() == Player.STARTED;
        try {
            // The WAV player is checked through its private clip, read by reflection.
            Field clip = player.getClass().getDeclaredField("clip");
            clip.setAccessible(true);
            return ((Clip) clip.get(player)).isRunning();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Op 31-45 with on. */
    static void sound(int on) {
        ScriptObject.registers[58] = on;
        ScriptObject.registers[57] = 1;
        // Waits until CGame.soundEnabled matches the request, which shows that op 31-45 has run.
        Game.waitFor("sound " + on, () -> CGame.soundEnabled == (on == 1));
    }

    static void waitPlaying(int slot) {
        Game.waitFor("player " + slot, () -> playing(player(slot)));
    }

    @Test
    public void aSoundIdStartsItsPlayerANegativeOneStopsItAndAnUnmappedOneIsIgnored() {
        play(0);
        waitPlaying(0);
        play(1);
        waitPlaying(1);
        play(2);
        // Sound 2 is unmapped, so the current index stays at sound 1.
        assertEquals(1, CGame.soundPlayer.currentIndex);
        play(-1);
        // A stopped MIDP player goes back from STARTED to PREFETCHED.
        assertEquals(Player.PREFETCHED, player(1).getState());
    }

    @Test
    public void bPrefetchWhenMadeWithFlag2OrWhenFirstStartedWith0x10() {
        flags(2);
        play(-1);
        // With flag 2, the fresh player was prefetched when it was made, though it never started.
        assertEquals(Player.PREFETCHED, player(1).getState());
        flags(0x10);
        play(-1);
        // With 0x10, a player that has not started yet is only REALIZED.
        assertEquals(Player.REALIZED, player(1).getState());
        play(1);
        // Starting sound 1 prefetches it, which prefetchedIndex records.
        assertEquals(1, CGame.soundPlayer.prefetchedIndex);
    }

    @Test
    public void cFlag4StartsOnAPlayerThread() {
        flags(4);
        play(1);
        waitPlaying(1);
        // Once the player thread has started the sound, SoundPlayer.busy is false again.
        assertFalse(SoundPlayer.busy);
    }

    @Test
    public void dFlag8KeepsAPlayingSoundAndFlag0x20StopsAndDeallocatesIt() {
        flags(8);
        play(1);
        play(0);
        // With flag 8, sound 1 keeps playing, so the request for sound 0 is dropped.
        assertEquals(1, CGame.soundPlayer.currentIndex);
        flags(0x20);
        play(1);
        Player midi = player(1);
        play(0);
        waitPlaying(0);
        // Stopping and deallocating takes the MIDI player back to REALIZED.
        assertEquals(Player.REALIZED, midi.getState());
    }

    @Test
    public void eFlag0x80MakesEachPlayerWhenPlayedAndClosesThePrevious() {
        flags(0x80);
        play(1);
        Player midi = player(1);
        waitPlaying(1);
        play(1);                                        // the same sound again
        // Playing the same sound again still closes its old player and makes a new one.
        assertEquals(Player.CLOSED, midi.getState());
        midi = player(1);
        play(0);
        waitPlaying(0);
        assertEquals(Player.CLOSED, midi.getState());
    }

    @Test
    public void fOp31_45TurnsSoundOffAndOn() {
        flags(0);
        play(1);
        sound(0);
        // Turning sound off stops the playing MIDI player.
        assertFalse(playing(player(1)));
        play(0);
        Game.sleep(200);
        // While sound is off, a play request starts nothing.
        assertFalse(playing(player(0)));
        sound(1);
        play(0);
        waitPlaying(0);
    }

    @Test
    public void gLazyPlayersStopWhenSoundIsTurnedOff() {
        flags(0x80);
        play(1);
        waitPlaying(1);
        sound(0);
        assertFalse(playing(player(1)));
        sound(1);
    }

    @Test
    public void hLazyPlayersAreClosedToo() {
        flags(0x80);
        play(1);
        Player midi = player(1);
        // closeAll() must reach the single lazy player too.
        CGame.soundPlayer.closeAll();
        assertEquals(Player.CLOSED, midi.getState());
    }

    @Test
    public void zFlag1ClosesThePlayersOnExit() {
        flags(1);
        play(1);
        Player midi = player(1);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ScriptObject.registers[59] = 1;
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // On exit, flag 1 makes the game close its players.
        assertEquals(Player.CLOSED, midi.getState());
    }
}

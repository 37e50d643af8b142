/*
 * Plays the game's sounds through MMAPI players, one slot per sound. The constructor reads the
 * slot tables for the static soundCount from the resource s.map. Unless flag bit 0x80 (lazy) is
 * set, it also creates and realizes a player for each slot that has a resource; in lazy mode
 * startPlayer creates one per play instead. play maps a sound id to a slot through playerMap,
 * handles the previous player as the flags ask, and starts the new one directly or through a
 * PlayerThread; meanwhile the static busy field holds off other plays.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    /**
     * soundCount and flags are filled by CGame from the application properties; each bit of flags
     * switches one behaviour tested below.
     */
    public static int soundCount, defaultChannel;
    public static int loopCount = 1;
    public static int flags;

    /**
     * One resource number per slot, -1 for none; a slot whose number is 3 loads its sound from the
     * resource "/3".
     */
    public byte[] resourceIds = new byte[8];
    public byte mimeTypes[];
    public String mimeType = "0";

    public static boolean busy = false;

    public Player[] players;
    public Player currentPlayer;

    public int currentIndex = -1;
    public int prefetchedIndex = -1;

    /**
     * Turns a sound id passed to play into a slot; a negative entry, or one not below soundCount,
     * silences that id.
     */
    public byte[] playerMap = new byte[8];

    public SoundPlayer() {
        int mimeOffset, resOffset;

        // Each supported count has its own 16-byte block of ids and map, and the two skips add up
        // to 48 in every case, so the mime table count sits at offset 64. For example, count 2
        // skips 16, reads 16 and skips 32. Any other count returns with no players made.
        switch (soundCount) {
            case 1:
                mimeOffset = 0;
                resOffset = 48;
                break;

            case 2:
                mimeOffset = 16;
                resOffset = 32;
                break;

            case 4:
                mimeOffset = 32;
                resOffset = 16;
                break;

            case 8:
                mimeOffset = 48;
                resOffset = 0;
                break;

            default:
                return;
        }

        // load resource indexes, player remap table and mime types from s.map
        try {
            InputStream stream = getClass().getResourceAsStream("/s.map");

            stream.skip(mimeOffset);
            for (int n = 0; n < 8; n++) {
                resourceIds[n] = (byte) stream.read();
            }
            for (int n = 0; n < 8; n++) {
                playerMap[n] = (byte) stream.read();
            }
            stream.skip(resOffset);
            // Count of the mime code table, which holds one code per resource number and is
            // indexed by the values in resourceIds.
            byte resCount = (byte) stream.read();
            mimeTypes = new byte[resCount];
            for (int n = 0; n < resCount; n++) {
                mimeTypes[n] = (byte) stream.read();
            }
            stream.close();
            stream = null;
        } catch (Exception ex) {
            return;
        }

        if ((flags & 0x80) == 0) { // create all players now unless lazy init
            // init players
            players = new Player[soundCount];
            byte resId;
            for (int n = 0; n < soundCount; n++) {
                if ((resId = resourceIds[n]) == -1) { // no resource for this slot
                    continue;
                }

                setMimeType(n);
                try {
                    players[n] = Manager.createPlayer(getClass().getResourceAsStream("/" + Integer.toString(resId)), mimeType);
                    players[n].realize();
                    // Bit 2 prefetches each player here, so resource acquisition happens at load
                    // time rather than at first start.
                    if ((flags & 2) != 0) {
                        players[n].prefetch();
                    }
                } catch (Exception ex) {
                    // A failure ends the loop, so later slots stay null, and outside lazy mode
                    // play ignores null slots.
                    return;
                }

                System.gc();
            }
        }
        System.gc();
    }

    private void setMimeType(int n) {
        // An unknown code leaves mimeType at its previous value, which is "0" before any match.
        switch (mimeTypes[resourceIds[n]]) {
            case 0x03:
                mimeType = "audio/x-tone";
                break;
            case 0x06:
                mimeType = "audio/midi";
                break;
            case 0x07:
                mimeType = "audio/x-wav";
                break;
            case 0x08:
                mimeType = "audio/mpeg";
                break;
            case 0x09:
                mimeType = "audio/amr";
                break;
            default:
                break;
        }
    }

    public void play(int playerId) {
        if (soundCount == 0) {
            return;
        }
        if (busy) {
            return;
        }
        // A negative id stops the current sound, if any, and plays nothing.
        if (playerId < 0) {
            if (currentIndex >= 0) {
                stopPlayer();
            }
            return;
        }
        byte bPlayer;
        // Example: with playerMap {2, -1, ...}, id 0 goes to slot 2 when soundCount is above 2,
        // and id 1 is ignored.
        if ((bPlayer = playerMap[playerId]) < 0 || bPlayer >= soundCount) {
            return;
        }
        // In lazy mode (flag 0x80) startPlayer makes the player, so none exists yet.
        if ((flags & 0x80) == 0 && (players == null || players[bPlayer] == null)) {
            return;
        }
        if (currentPlayer != null || currentIndex >= 0) {
            if ((flags & 8) != 0) { // no overlap
                // A new sound is dropped while the current player is still STARTED.
                if (currentPlayer.getState() == Player.STARTED) {
                    return;
                }
            }
            if ((flags & 0x80) != 0) { // lazy init
                closePlayer(bPlayer);
            } else if (flags >= 0x20) { // 20 - 0xFF
                stopPlayer();
                if ((flags & 0x20) != 0 && prefetchedIndex != bPlayer) {
                    deallocatePlayer(bPlayer);
                }
            }
        }

        if ((flags & 4) == 0) { // start directly, otherwise on a separate thread
            startPlayer(bPlayer);
        } else {
            // startPlayer clears busy at its end even when starting fails, since it swallows the
            // exception; until then play returns at once.
            busy = true;
            new PlayerThread(bPlayer, this).start();
        }
    }

    public void startPlayer(int bPlayer) {
        try {
            if ((flags & 0x80) != 0) { // lazy init
                setMimeType(bPlayer);
                currentPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + Integer.toString(resourceIds[bPlayer])), mimeType);
                currentPlayer.realize();
            } else {
                currentPlayer = players[bPlayer];
            }

            // Bit 0x10 prefetches at start, but only when the slot differs from the one last
            // prefetched.
            if ((flags & 0x10) != 0) {
                if (prefetchedIndex != bPlayer) {
                    currentPlayer.prefetch();
                    prefetchedIndex = bPlayer;
                }
            }
            currentPlayer.setLoopCount(loopCount);
            currentPlayer.start();
            currentIndex = bPlayer;
        } catch (Exception ex) {
        }
        busy = false;
    }

    public void stopPlayer() {
        try {
            currentPlayer.stop();
            currentIndex = -1;
        } catch (Exception ex) {
            System.err.println("FAILURE: stop sound");
        }
    }

    public void deallocatePlayer(int bPlayer) {
        try {
            if (bPlayer != currentIndex) {
                currentPlayer.deallocate();
                currentIndex = -1;
            }
        } catch (Exception ex) {
        }
    }

    public void closePlayer(int bPlayer) {
        try {
            // Each play makes a new player in lazy mode, so the previous one is closed even when
            // it is of the same slot.
            currentPlayer.close();
            currentPlayer = null;
            currentIndex = -1;
        } catch (Exception ex) {
        }
    }

    public void stopAll() {
        try {
            // In lazy mode the current player is the only one.
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
            // A single catch wraps the loop, so one failing stop leaves the remaining players
            // untouched.
            for (int n = 0; n < soundCount; n++) {
                if (players[n] != null) {
                    players[n].stop();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void closeAll() {
        // In lazy mode the current player is the only one.
        if (players == null) {
            if (currentPlayer != null) {
                currentPlayer.close();
            }
            return;
        }
        // Closed entries are set to null, so a second closeAll skips them.
        for (int n = 0; n < soundCount; n++) {
            if (players[n] != null) {
                players[n].close();
                players[n] = null;
            }
        }
    }
}

/**
 * Starts a sound player on its own thread, so that play() does not wait for it.
 */
public class PlayerThread extends Thread {
    private int bPlayer;
    private SoundPlayer soundPlayer;

    public PlayerThread(int bPlayer, SoundPlayer soundPlayer) {
        this.bPlayer = bPlayer;
        this.soundPlayer = soundPlayer;
    }

    public void run() {
        // A thread can be started only once, so each start of a player needs its own PlayerThread.
        soundPlayer.startPlayer(bPlayer);
    }
}

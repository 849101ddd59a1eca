import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This class plays midi files using the JSR-135 API
 */
public final class MidiPlayer {

    public static boolean musicOn = false;
    private Player player;

    public MidiPlayer() {
        player = null;
    }

    public final void play() {
        // Keeps only one player at a time. A second call while a player exists does nothing.
        if (musicOn && player == null) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream("/Sounds/kraze1.mid"), "audio/midi");
                player.realize();
                player.prefetch();
                Thread.sleep(40);
                // A loop count of -1 repeats the track until the player is stopped.
                player.setLoopCount(-1);
                player.setMediaTime(0L);
                player.start();
            } catch (Exception exception) {
            }
        }
    }

    public final void stop() {
        // Dropping the reference lets a later play create a fresh player. Failures are
        // ignored.
        if (musicOn && player != null) {
            try {
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception exception) {
            }
        }
    }
}

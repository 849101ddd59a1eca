/*
 * Plays the MIDI track in an endless loop (loop count -1) through one MMAPI Player and releases it
 * on stop. Both methods act only while enabled is set, and the null check keeps play from creating
 * a second player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static boolean enabled = false;
	private Player player = null;

	public final void play() {
		if ((enabled) && (player == null)) {
			try {
				player = Manager
						.createPlayer(getClass().getResourceAsStream("/Sounds/kraze1.mid"), "audio/midi");
				player.realize();
				player.prefetch();
				Thread.sleep(40L);
				player.setLoopCount(-1);
				player.setMediaTime(0L);
				player.start();
			} catch (Exception e) {
			}
		}
	}

	public final void stop() {
		if ((enabled) && (player != null)) {
			try {
				player.deallocate();
				player.close();
				player = null;
			} catch (Exception e) {
			}
		}
	}
}

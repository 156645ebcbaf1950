import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The looping background music. Where no player can be made, as on a machine with no sound
 * device, it stays null and the game goes on silent.
 */
public final class MidiPlayer {
	public Player player;

	public MidiPlayer(final String fileName, final String type) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(fileName), type);
			player.setLoopCount(-1);
			player.prefetch();
		} catch (Exception ex) {
			player = null;
		}
	}

	/** Starts the music, only while sound is on. */
	public void resume() {
		if (player != null && GameCanvas.isSound) {
			try {
				player.start();
			} catch (Exception ex) {
			}
		}
	}

	public void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}
	}
}

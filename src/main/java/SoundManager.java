import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds 1 to 13, each an MMAPI player over the MIDI file /sndN.mid.
 */
public final class SoundManager {
	private final Player[] players = new Player[14];

	/** Creates and prefetches a player for every sound file there is. */
	SoundManager() {
		for (int id = 1; id < players.length; ++id) {
			try {
				players[id] = Manager.createPlayer(GameScreen.getResourceStream("/snd" + id + ".mid"), "audio/midi");
				players[id].prefetch();
			} catch (Exception e) {
				players[id] = null;
			}
		}
	}

	public final boolean isLoaded(int id) {
		return players[id] != null;
	}

	/** Starts the sound from its beginning; loops -1 repeats it until it is stopped. */
	public final void play(int id, int loops) {
		Player p = players[id];
		if (p == null) {
			return;
		}
		try {
			p.stop();
			p.setMediaTime(0);
			p.setLoopCount(loops);
			p.start();
		} catch (Exception e) {
			// A sound that cannot play is left silent.
		}
	}

	public final void stopAll() {
		for (int id = 1; id < players.length; ++id) {
			if (players[id] != null) {
				try {
					players[id].stop();
				} catch (Exception e) {
				}
			}
		}
	}
}

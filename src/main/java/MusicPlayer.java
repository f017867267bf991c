import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music through the Mobile Media API. Nothing plays while muted, and no call throws. A player
 * that closed itself after its last loop is made again when played.
 */
public class MusicPlayer {

	static boolean muted;
	// One player per file, shared by every MusicPlayer built for it.
	private static Hashtable shared = new Hashtable();
	Player[] players;
	private String[] paths;

	public MusicPlayer(String[] paths) {
		this.paths = paths;
		players = new Player[paths.length];
		for (int i = 0; i < paths.length; i++) {
			players[i] = open(paths[i]);
		}
	}

	private static synchronized Player open(String path) {
		Player player = (Player)shared.get(path);
		if (player != null && player.getState() != Player.CLOSED) {
			return player;
		}
		try {
			player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(path), "audio/midi");
			player.realize();
		} catch (Throwable throwable) {
			System.out.println("music: " + path + ": " + throwable);
		}
		if (player != null) {
			shared.put(path, player);
		}
		return player;
	}

	/**
	 * loopCount 1 plays once and -1 loops for ever.
	 */
	public synchronized void play(int index, int loopCount) {
		if (muted) {
			return;
		}
		try {
			if (players[index] == null || players[index].getState() == Player.CLOSED) {
				players[index] = open(paths[index]);
			}
			Player player = players[index];
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.setLoopCount(loopCount);
			player.start();
		} catch (Throwable throwable) {
			System.out.println("music: " + throwable);
		}
	}

	public synchronized void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null && players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			} catch (Throwable throwable) {
				System.out.println("music: " + throwable);
			}
		}
	}

	public synchronized void release(int index) {
		try {
			if (players[index] != null) {
				players[index].close();
			}
		} catch (Throwable throwable) {
			System.out.println("music: " + throwable);
		}
	}
}

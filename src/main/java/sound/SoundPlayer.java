package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and jingles: track 0 the menu music, 1 the stage music, 2 the sound-on jingle
 * (/sound/<track>.wav). Every media call is guarded, so a phone that cannot play them keeps the
 * game running in silence.
 */
public final class SoundPlayer {

	/**
	 * Whether the player chose sound; play and resume do nothing while it is false.
	 */
	public static boolean enabled;

	private static Player[] players = new Player[3];

	// the track playing (or last started), and the last looping track, -1 = none
	private static int current = -1;
	private static int looping = -1;

	private static int volume = 100;

	public static void init() {
		current = -1;
		looping = -1;
	}

	/**
	 * Creates the player of every track not yet created.
	 */
	public static void load() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null) {
				players[i] = create(i);
			}
		}
	}

	public static void setVolume(int level) {
		volume = level;
		if (current >= 0) {
			applyVolume(players[current]);
		}
	}

	/**
	 * Stops what plays and starts the track from its beginning, looping it forever when loop is
	 * set.
	 */
	public static void play(int track, boolean loop) {
		if (!enabled || track < 0 || track >= players.length) {
			return;
		}
		stop();
		if (players[track] == null) {
			players[track] = create(track);
		}
		Player player = players[track];
		current = track;
		if (loop) {
			looping = track;
		}
		if (player == null) {
			return;
		}
		try {
			player.realize();
			player.prefetch();
			if (loop) {
				player.setLoopCount(-1);
			}
			applyVolume(player);
			player.start();
		} catch (Throwable e) {
			System.out.println("Sound " + track + " not played: " + e);
		}
	}

	/**
	 * Stops the track playing. Its player is closed and made again on the next play, which also
	 * suits phones whose players cannot be started twice.
	 */
	public static void stop() {
		if (current < 0) {
			return;
		}
		Player player = players[current];
		players[current] = null;
		current = -1;
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Starts the last looping track again (after a pause).
	 */
	public static void resume() {
		if (looping >= 0) {
			play(looping, true);
		}
	}

	private static Player create(int track) {
		try {
			InputStream in = SoundPlayer.class.getResourceAsStream("/sound/" + track + ".wav");
			if (in != null) {
				return Manager.createPlayer(in, "audio/x-wav");
			}
		} catch (Throwable e) {
			System.out.println("Sound " + track + " not loaded: " + e);
		}
		return null;
	}

	private static void applyVolume(Player player) {
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		} catch (Throwable e) {
		}
	}
}

/*
 * Plays sounds through MMAPI Players, one per channel slot, each slot with its own loop count and
 * priority. loadSound builds a prefetched Player from a resource. playSound records a slot as
 * pending only if neither the pending sound nor the started one has a higher priority. run then
 * stops the current sound and starts the pending one. A small MIDI Player made in the constructor
 * is used by warmUp. Public operations synchronize on the instance, and shutdown stops and closes
 * every player, after which load, play and run return early.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Custom Sound Manager
 */
public class SoundManager implements SoundChannel, Runnable {

	private BaseCanvas game;

	private int channelCount;

	private volatile boolean stopped;

	private static byte[] tonePattern;

	/**
	 * -1 means no slot is pending or playing.
	 */
	private int pendingIndex;
	private int playingIndex;
	private int[] loopCounts;
	private int[] priorities;
	private int volume = 100;

	private int idleIndex = -1;
	private int preparedIndex = -1;

	private Player[] players;

	private Player currentPlayer;

	private Player warmupPlayer;
	

	public synchronized void shutdown() {
		if (stopped) {
			return;
		}
		stopped = true;
		stopSound(-1);
		if (warmupPlayer != null) {
			warmupPlayer.close();
			warmupPlayer = null;
		}
	}

	/**
	 * Refreshes audio settings from the canvas first. It then checks the music flag in music mode
	 * and the sound-effects flag otherwise.
	 */
	public boolean isEnabled() {
		game.refreshAudio(false);
		if (stopped
				|| (game.musicMode ? game.musicEnabled : game.sfxEnabled) == false) {
			return false;
		}
		return true;
	}

	// Short MIDI clip used to warm up the audio system.
	private static byte[] buildTone() {
		// The clip is built once on first use and cached in the static tonePattern.
		if (null == tonePattern) {
			int size = 37;
			byte[] array = new byte[size];
			array[0] = 'M';
			array[1] = 'T';
			array[2] = 'h';
			array[3] = 'd';
			array[7] = 6;
			array[11] = 1;
			array[12] = 1;
			array[13] = 40;
			array[14] = 'M';
			array[15] = 'T';
			array[16] = 'r';
			array[17] = 'k';
			array[21] = 15;
			array[23] = (byte) 192;
			array[26] = (byte) 144;
			array[27] = 20;
			array[28] = 1;
			array[29] = (byte) 143;
			array[30] = 80;
			array[31] = 20;
			array[34] = (byte) 255;
			array[35] = 47;
			tonePattern = array;
		}
		return tonePattern;
	}

	private static byte[] getTone() {
		return buildTone();
	}

	private static byte defaultFormat() {
		return 0;
	}

	/**
	 * Any code not listed here, including 0 from defaultFormat, maps to audio/midi.
	 */
	String mimeTypeFor(byte mime) {
		if (mime == 1) {
			return "audio/x-wav";
		} else if (mime == 2) {
			return "audio/mpeg";
		} else if (mime == 3) {
			return "audio/amr";
		} else if (mime == 4) {
			return "audio/aac";
		} else if (mime == 5) {
			return "audio/basic";// .au
		} else if (mime == 8) {
			return "audio/x-tone-seq";
		} else if (mime == 27) {
			return "audio/x-ms-wma";// wma
		} else {
			return "audio/midi";
		}
	}

	private static void pause(final long time) {
		BaseCanvas.delay((int) time);
	}

	private static Player createPlayer(byte[] pattern, int offset, int length,
			String mimeType) throws IOException, MediaException {
		return Manager.createPlayer(new ByteArrayInputStream(pattern), mimeType);
	}

	public synchronized void run() {
		if (!isEnabled()) {
			return;
		}
		// index is captured before stopAll, because stopAll resets pendingIndex to -1.
		final int index = pendingIndex;
		if (index < 0) {
			return;
		}
		if (playingIndex >= 0) {
			stopAll(0);
		}
		pendingIndex = -1;
		final Player player = players[index];
		// A prefetch failure abandons the start. Failures to rewind or to set the loop count are
		// ignored and playback still starts.
		try {
			player.prefetch();
		} catch (Throwable t) {
			return;
		}
		try {
			player.setMediaTime(0);
		} catch (Throwable t) {
		}
		try {
			player.setLoopCount(loopCounts[index]);
		} catch (Throwable t) {
		}
		VolumeControl vc = (VolumeControl) player
				.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume);
		}
		try {
			player.start();
		} catch (Throwable t) {
			return;
		}
		// Playing state is recorded only after start succeeds, so a failed start leaves no channel
		// marked as playing.
		playingIndex = index;
		currentPlayer = player;
	}

	/**
	 * Replaces any player already on the channel. If loading fails, the slot stays null and
	 * playSound ignores it.
	 */
	public synchronized void loadSound(int ssid, int resId, int loopCount, int priority) {
		if (stopped) {
			return;
		}
		// Loading over an occupied slot first stops and closes its old player.
		if (players[ssid] != null) {
			stopSound(ssid);
		}
		loopCounts[ssid] = loopCount;
		priorities[ssid] = priority;
		try {
			byte[] resData = ResourceLoader.readBytes(resId);
			int length = resData.length;

			players[ssid] = createPlayer(resData, 0, length,
					mimeTypeFor(ResourceLoader.typeOf(resId)));
			players[ssid].realize();
			players[ssid].prefetch();
		} catch (Throwable t) {
			stopSound(ssid);
		}
	}

	public synchronized void stopSound(int ssid) {
		// -1 applies the stop to every channel.
		if (ssid == -1) {
			for (int i = 0; i < channelCount; i++) {
				stopSound(i);
			}
			return;
		}
		// If this slot is playing or pending, stopAll clears both states before the player is
		// closed.
		if (playingIndex == ssid || pendingIndex == ssid) {
			stopAll(0);
		}
		if (players[ssid] != null) {
			players[ssid].close();
			players[ssid] = null;
		}
	}

	public synchronized void playSound(int timeDelay, int ssid) {
		if (!isEnabled() || players[ssid] == null) {
			return;
		}
		// A request is dropped only when another sound has strictly higher priority. A pending
		// priority of 5 blocks a request of priority 3, but a request of equal priority replaces
		// it.
		if (pendingIndex >= 0 && priorities[pendingIndex] > priorities[ssid]) {
			return;
		}
		int playing = playingIndex;
		Player player = currentPlayer;
		// Only a player that is actually STARTED can block a lower-priority request; a finished or
		// stopped one cannot.
		if (player != null && player.getState() == Player.STARTED
				&& priorities[playing] > priorities[ssid]) {
			return;
		}
		pendingIndex = ssid;
	}

	public synchronized void stopAll(int timeDelay) {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
					// A 25 ms pause follows stopping a started player.
					pause(25);
				}
			} catch (Throwable t) {
			}
			currentPlayer = null;
		}
		pendingIndex = -1;
		playingIndex = -1;
	}

	public synchronized boolean isPlaying(int ssid) {
		// -1 asks whether any channel is playing.
		if (ssid == -1) {
			for (int i = 0; i < channelCount; i++) {
				if (isPlaying(i)) {
					return true;
				}
			}
			return false;
		}
		if (!stopped) {
			Player player = players[ssid];
			if (player != null && player.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when no warm-up player exists, for example if creating it failed. Otherwise it
	 * returns whether start brought the player to STARTED.
	 */
	synchronized boolean warmUp() {
		boolean ready = false;
		Player player = warmupPlayer;
		if (player == null) {
			ready = true;
		} else {
			try {
				player.start();
				ready = player.getState() == Player.STARTED;
			} catch (Throwable t) {
			}
		}
		return ready;
	}

	public SoundManager(BaseCanvas game, int channelCount) {
		this.game = game;
		pendingIndex = -1;
		playingIndex = -1;

		this.channelCount = channelCount;
		loopCounts = new int[channelCount];
		priorities = new int[channelCount];
		players = new Player[channelCount];
		try{
			byte[] tone = getTone();
			warmupPlayer = createPlayer(tone, 0, tone.length, mimeTypeFor(defaultFormat()));
			warmupPlayer.realize();
			warmupPlayer.prefetch();
		}catch(Throwable t){}
		
		// Registers this instance on the canvas once setup is done, even if the warm-up player
		// could not be created.
		game.soundManager = this;
	}
}

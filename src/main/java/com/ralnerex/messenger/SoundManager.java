package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio and playback library interface and vibration handler.
 */
public final class SoundManager {
	private static SoundManager instance = null;

	private final String extension;
	private final String mimeType;

	// True unless the device series is S40; players are then prefetched on load.
	private final boolean usePrefetch;

	// True if no sound extension is configured; the alert sound is used instead.
	private final boolean noExtension;

	private Player currentPlayer = null;

	private final PlayerListener playerListener;

	// Players and their ids, kept in parallel.
	private Player[] players = {};
	private String[] playerKeys = {};

	// Volume, 0-100.
	private int volume = 100;

	// Vibration support and request flag.
	private final boolean vibrateSupported;
	private boolean vibrateRequested = false;

	/**
	 * Creates a sound manager policy based on device caps.
	 */
	private SoundManager() {
		final AppSettings s = AppSettings.getInstance();
		extension = s.getProperty("soundext");
		mimeType = s.getProperty("soundmime");

		// With no extension, loadPlayer always returns null and play falls back to the alert
		// sound.
		noExtension = extension.equals("");

		// vibrate(0) stops any vibration and returns false when the device has no vibrator. This
		// makes it a capability probe.
		vibrateSupported = s.getProperty("vibrate").equals("1") &&
			Display.getDisplay(AppMIDlet.getInstance())
			.vibrate(0);

		// On S40 series devices players are not prefetched or cached, and a listener is attached
		// instead.
		usePrefetch = !s.getProperty("series").startsWith("S40");

		if (usePrefetch) {
			playerListener = null;
		} else {
			playerListener = new PlayerEventListener(this);
		}
	}

	/**
	 * Gets the singleton SoundManager for this MIDlet.
	 */
	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}

		return instance;
	}

	/**
	 * Vibrates the device if vibration has been requested.
	 */
	public final void vibrateIfRequested() {
		if (vibrateRequested) {
			// The duration is given in milliseconds.
			Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
		}
	}

	private synchronized Player findPlayer(String id) {
		for (int i = 0; i < playerKeys.length; i++) {
			if (id.compareTo(playerKeys[i]) == 0) {
				return players[i];
			}
		}

		return null;
	}

	private synchronized void storePlayer(String id, Player p) {
		// The arrays grow by one slot per stored player. Index i in players always pairs with
		// index i in playerKeys.
		Player[] ps = new Player[players.length + 1];
		String[] ks = new String[playerKeys.length + 1];

		System.arraycopy(players, 0, ps, 0, players.length);
		System.arraycopy(playerKeys, 0, ks, 0, playerKeys.length);

		players = ps;
		playerKeys = ks;

		players[players.length - 1] = p;
		playerKeys[playerKeys.length - 1] = id;
	}

	/**
	 * Loads a player object using the given file name and the configured extension.
	 */
	public final Object loadPlayer(String id) {
		// Opens an audio clip from extension.
		if (noExtension) return null;
		try {
			Player player;
			// Only prefetched players are ever stored, so on S40 every call creates a new player.
			if ((player = findPlayer(id)) == null) {
				player = Manager.createPlayer(getClass()
					.getResourceAsStream(id + "." + extension), mimeType);
				player.realize();
				if (usePrefetch) {
					player.prefetch(); // on a good device, always prefetch now
					storePlayer(id, player);
				} else {
					// not kept: such a device frees the clip once played
					player.addPlayerListener(playerListener);
				}
				return player;
			}
			return player;
		} catch (MediaException me) {
		} catch (IOException ioe) {
		}
		// A media or IO failure returns null, the same as having no extension.
		return null;
	}

	/**
	 * Plays a prefetched audio clip.
	 */
	public final synchronized void play(Object clip) {
		Player p;
		// Volume 0 returns before anything else, so even the alert sound is silenced.
		if (volume == 0) return;
		// Plays the clip.
		if (noExtension) {
			AlertType.INFO.playSound(Display.getDisplay(AppMIDlet
				.getInstance()));
			return;
		}

		try {
			// Only one clip plays at a time, so the previous one is stopped first.
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}

			if (clip == null) return;
			VolumeControl vc;
			// VolumeControl levels run 0-100, the same range as volume.
			if ((vc = (VolumeControl)((Player)clip).getControl("VolumeControl")) != null) {
				vc.setLevel(volume);
			}

			p = (Player)clip;

			// Players that were not prefetched on load are prefetched here, just before they
			// start.
			if (!usePrefetch) {
				p.prefetch();
			}

			p.start();
			currentPlayer = p;
		} catch (MediaException me) {
			// Do nothing.
		}
	}

	/**
	 * Sets the playback volume, from 0-100; 0 mutes playback. Volume starts at 100.
	 *
	 * @param volume the volume to set to, from 0-100 inclusive
	 */
	public final void setVolume(int volume) {
		// The value is stored as given. play treats only 0 specially.
		this.volume = volume;
	}

	/**
	 * Does this device support vibration?
	 */
	public final boolean isVibrateSupported() {
		return vibrateSupported;
	}

	/**
	 * Sets whether vibrateIfRequested should vibrate the device.
	 *
	 * @param vibrate true if the vibrator is enabled, false otherwise
	 * @see #vibrateIfRequested
	 */
	public final void setVibrateRequested(boolean vibrate) {
		this.vibrateRequested = vibrate;
	}
}

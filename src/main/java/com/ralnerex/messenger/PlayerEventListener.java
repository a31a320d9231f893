package com.ralnerex.messenger;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * On devices without prefetching, frees a clip's resources once it has played.
 */
final class PlayerEventListener implements PlayerListener {

	PlayerEventListener(SoundManager manager) {
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (END_OF_MEDIA.equals(event)) {
			try {
				player.stop();
			} catch (MediaException e) {
				// already stopped
			}
			player.deallocate();
		}
	}
}

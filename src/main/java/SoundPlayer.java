/*
 * Plays ResourceLoader resources as MIDI through a single Player: each play first closes the
 * previous player via stop, and playing holds the started id, or -1 after stop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the sound resources 80..89 (MIDI); a phone without sound just stays silent
public final class SoundPlayer {
	private Player player;
	private boolean enabled = true;
	int playing = -1;

	public final void play(int id, int loops) {
		stop();
		byte[] data = ResourceLoader.readResource(id);
		// Because stop has already run, being disabled or finding no resource still silences
		// whatever was playing.
		if (!this.enabled || data == null) {
			return;
		}
		this.playing = id;
		try {
			this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			this.player.realize();
			this.player.setLoopCount(loops);
			this.player.start();
		} catch (Throwable e) {
		}
	}

	public final void playEffect(int id, int loops) {
		// An id of -1 is skipped, so the current sound keeps playing instead of being stopped.
		if (id != -1) {
			play(id, loops);
		}
	}

	public final void stop() {
		this.playing = -1;
		try {
			if (this.player != null) {
				this.player.close();
			}
		} catch (Throwable e) {
		}
		this.player = null;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}
}

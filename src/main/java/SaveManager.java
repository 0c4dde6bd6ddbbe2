/*
 * Reads or writes every entry of GameState.settings as consecutive ints on the "settings" store;
 * an exception silently ends the loop, so load keeps entries already read and leaves the rest
 * unchanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Keeps the numbered settings in the record store "settings"
public final class SaveManager {
	public final void load() {
		try {
			DataInputStream stream = GameState.openInput("settings");
			for (int i = 0; i < GameState.settings.length; i++) {
				GameState.settings[i] = stream.readInt();
			}
		} catch (Exception e) {
		}
		// This sits outside the try so the store is closed even when reading failed.
		GameState.closeStore();
	}

	public final void flush() {
		try {
			DataOutputStream stream = GameState.openOutput("settings");
			for (int i = 0; i < GameState.settings.length; i++) {
				stream.writeInt(GameState.settings[i]);
			}
		} catch (Exception e) {
		}
		GameState.closeStore();
	}
}

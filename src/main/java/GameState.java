import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The state the screens share: numbered settings (kept by SaveManager), runtime flags, the current screen and mode,
// the list selection, and the record store helpers
public final class GameState {
	public static int selectedIndex;
	public static int[] savedSelections;
	public static boolean redrawBackground = true;
	/**
	 * Ids index the array directly; one outside 0..31 throws.
	 */
	static int[] settings = new int[32];
	private static int[] states = new int[16];
	private static int screen;
	private static int mode;
	/**
	 * Only id 0 exists.
	 */
	private static String[] inputTexts = new String[1];
	private static RecordStore store;
	private static ByteArrayOutputStream output;

	private GameState() {
	}

	public static final int getSetting(int id) {
		return settings[id];
	}

	public static final void setSetting(int id, int value) {
		settings[id] = value;
	}

	public static final int getState(int id) {
		return states[id];
	}

	public static final void setState(int id, int value) {
		states[id] = value;
	}

	public static final int getScreen() {
		return screen;
	}

	public static final void setScreen(int id) {
		screen = id;
	}

	public static final int getMode() {
		return mode;
	}

	public static final void setMode(int value) {
		mode = value;
	}

	// The style of a script menu item whose flag byte is set: 0 shown, 1 hidden, 2 shown locked
	public static final int getFlagFor(int itemId) {
		// Item 16 is shown only while state 9 is 1 and hidden otherwise. Every other flagged item
		// is locked while setting 9 is 1.
		if (itemId == 16) {
			return states[9] == 1 ? 0 : 1;
		}
		return settings[9] == 1 ? 2 : 0;
	}

	public static final void setInputText(int id, String text) {
		inputTexts[id] = text;
	}

	public static final String getInputText(int id) {
		return inputTexts[id];
	}

	public static final void performAction(int action) {
	}

	// The store's record, or null when it has none
	public static final DataInputStream openInput(String name) {
		try {
			// Closing first also writes any output still pending to the store opened before.
			closeStore();
			store = RecordStore.openRecordStore(name, true);
			// Only record 1 is used. Any failure gives null.
			if (store.getNumRecords() > 0) {
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
		} catch (Exception e) {
		}
		return null;
	}

	// Bytes written here go to the store's record at closeStore()
	public static final DataOutputStream openOutput(String name) {
		try {
			closeStore();
			// If opening fails, store stays null, and the bytes written are dropped at closeStore.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	public static final void closeStore() {
		try {
			// Bytes are written only when both a store and an output exist; record 1 is replaced,
			// or added if missing. Both are cleared afterwards, so a second close does nothing.
			if (store != null && output != null) {
				byte[] data = output.toByteArray();
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
		output = null;
	}
}

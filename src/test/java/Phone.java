import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet in MicroEmulator's headless mode and drives it as a player does
final class Phone {
	/**
	 * Set by start(); every key and field helper below reads it, so start() must run first.
	 */
	static Truck game;

	static {
		try {
			// a record store of its own for each test run
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Starts (or, from restart(), starts again) the MIDlet and waits for the main menu
	static Truck start() {
		// restart() leaves mode 4 behind, so the mode is put back to 0 before the MIDlet starts
		// again.
		GameState.setMode(0);
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Truck", "--propertiesjad", "Truck.jad" });
		waitForMainMenu();
		// The instance is only taken once the main menu is up, after the MIDlet has been created.
		game = (Truck) GameMIDlet.getInstance();
		pause(200);
		return game;
	}

	// Ends the MIDlet the way its exit does (mode 4: settings flushed, career saved), then starts it again
	// with the settings in memory cleared, as a new run has them
	static Truck restart() {
		GameState.setMode(4);
		pause(500);
		// Settings are cleared only after the 500 ms flush, so values read after start() come from
		// the record store.
		java.util.Arrays.fill(GameState.settings, 0);
		return start();
	}

	/**
	 * Each press takes 200 ms in all, so a run of presses is spaced out rather than sent together.
	 */
	static void press(int keyCode) {
		game.canvas.keyPressed(keyCode);
		pause(100);
		game.canvas.keyReleased(keyCode);
		pause(100);
	}

	static void keys(int... keyCodes) {
		for (int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	static void leftSoftKey() {
		game.canvas.keyPressed(-6);
		pause(150);
	}

	static void rightSoftKey() {
		game.canvas.keyPressed(-7);
		pause(150);
	}

	// Highlights item index of the current list (2 and 8 move) and selects it with 5
	static void choose(int index) {
		while (GameState.selectedIndex > index) press(50);
		while (GameState.selectedIndex < index) press(56);
		press(53);
	}

	// A field of the game's objects, as the screen shows it; target is an object, or a class for its static fields
	static Object get(Object target, String name) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A static field is read with a null receiver.
			return field.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int gameInt(String name) {
		// The field must be an int, which Field.get boxes to Integer; any other type throws
		// ClassCastException.
		return (Integer) get(game, name);
	}

	// The dialog's text lines, joined with the game's line break
	static String text() {
		// "\\n" is a backslash and an n, not a newline, matching the game's own line break.
		return String.join("\\n", (String[]) get(Dialog.class, "lines"));
	}

	static String[] items() {
		return (String[]) get(Dialog.class, "itemLabels");
	}

	static String item(int index) {
		String[] items = items();
		// Null past the end lets waitFor conditions poll before the list is filled.
		return index < items.length ? items[index] : null;
	}

	// Waits until the game's own screen (Truck.screenMode) is mode and settled
	static void waitGameMode(int mode) {
		// Mode 1 is the game running; requestedMode must match too, so a pending switch does not
		// count as settled.
		waitFor("game mode " + mode, () -> GameState.getMode() == 1 && gameInt("screenMode") == mode && gameInt("requestedMode") == mode);
		pause(100);
	}

	// Restarts with this saved career: unlocked bits, the 12 cargo scores, best level, the two career-end flags
	// (written once the running game has saved its own)
	static Truck restartWithCareer(byte... career) throws java.io.IOException {
		GameState.setMode(4);
		pause(500);
		// The 16 bytes overwrite the career the game has just saved under mode 4.
		GameState.openOutput("career").write(career);
		GameState.closeStore();
		return restart();
	}

	// From the main menu to the career menu
	static void toCareerMenu() {
		choose(0);
		waitFor("the career menu", () -> GameState.getScreen() == 14 && gameInt("screenMode") == 8 && "Career".equals(get(Dialog.class, "title")));
	}

	// From the main menu: the career menu, then a cargo (1..12), through its intro text to the crane
	static void toCrane(int cargo) {
		toCareerMenu();
		choose(cargo);
		waitGameMode(9);
		press(53);
		waitGameMode(1);
	}

	// Launches from the crane when its arm points at angle (0..65536 for a full turn; 32768 is 45 degrees)
	static void launchAt(int angle) {
		// The angle is polled every 20 ms, so an exact match could be missed; anything within 800
		// either side counts.
		waitFor("the crane's angle", () -> Math.abs(gameInt("craneAngle") - angle) < 800);
		press(53);
		waitGameMode(3);
	}

	// Waits for the flight's end: the grade text
	static void land() {
		waitFor("the end of the flight", () -> gameInt("screenMode") == 10);
		pause(100);
	}

	static void waitForMainMenu() {
		waitFor("the main menu", () -> GameState.getMode() == 0 && GameState.getScreen() == 5 && "Truck".equals(get(Dialog.class, "title")));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Any wait fails after 40 seconds, naming what it waited for.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

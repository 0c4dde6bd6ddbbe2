import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest {
	// Sound off stops the menu music at once, on starts it, and the choice is still there after a restart;
	// the language list comes from l0 and sets setting 2
	@Test
	public void soundAndLanguage() throws Exception {
		Truck game = Phone.start();
		// 80 is the menu music; -1 means nothing plays.
		assertEquals(80, game.soundPlayer.playing);
		Phone.choose(3);
		Phone.waitFor("the options", () -> GameState.getScreen() == 6 && "Options".equals(Phone.get(Dialog.class, "title")));
		assertEquals("Sound [On]", Phone.items()[0]);
		Phone.choose(0);
		assertEquals(1, GameState.getSetting(3));
		assertEquals("Sound [Off]", Phone.items()[0]);
		assertEquals(-1, game.soundPlayer.playing);
		// 53 on the still highlighted sound item toggles it again without moving.
		Phone.press(53);
		assertEquals(0, GameState.getSetting(3));
		assertEquals(80, game.soundPlayer.playing);
		Phone.press(53);
		assertEquals(1, GameState.getSetting(3));

		Phone.choose(1);
		Phone.waitFor("the language list", () -> GameState.getScreen() == 30 && "Language".equals(Phone.get(Dialog.class, "title")));
		assertEquals("English", Phone.items()[0]);
		// Setting 2 is forced to 5 so that picking English visibly sets it back to 0.
		GameState.setSetting(2, 5);
		Phone.press(53);
		Phone.waitFor("the options", () -> GameState.getScreen() == 6);
		assertEquals(0, GameState.getSetting(2));

		// restart() clears the settings in memory, so the 1 here was read back from the store.
		game = Phone.restart();
		assertEquals(1, GameState.getSetting(3));
		assertEquals(-1, game.soundPlayer.playing);
	}
}

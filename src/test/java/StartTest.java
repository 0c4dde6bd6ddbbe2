import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	// The splash, menu music, then the main menu from the script with its soft keys, over the backdrop;
	// the loop hands scene 4 to the game (mode 1), which hands on to the main menu (mode 0)
	@Test
	public void startsThroughTheSplashToTheMainMenu() throws Exception {
		Truck game = Phone.start();
		// 80 is the menu music; the title "Truck" is text 0.
		assertEquals(80, game.soundPlayer.playing);
		assertEquals("Truck", Phone.get(Dialog.class, "title"));
		assertEquals("Career", Phone.items()[0]);
		assertTrue(game.softKeysVisible);
	}
}

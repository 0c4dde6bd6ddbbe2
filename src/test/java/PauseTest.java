import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest {
	// The back soft key during the intro text, and the phone hiding the canvas during a flight, leave to the
	// menu; continue resumes the same flight, reopens the text box that was open, and resumes the level's music
	@Test
	public void continueResumesTheLevel() throws Exception {
		Truck game = Phone.start();
		Phone.toCareerMenu();
		Phone.choose(1);
		Phone.waitGameMode(9);
		String intro = Phone.text();
		// The back soft key leaves from the intro text, game mode 9.
		Phone.rightSoftKey();
		Phone.waitFor("the main menu with continue", () -> GameState.getScreen() == 5 && "Continue".equals(Phone.item(0)));
		Phone.choose(0);
		Phone.waitGameMode(9);
		assertEquals(intro, Phone.text());
		// 83 is the level's music, not the menu's 80.
		assertEquals(83, game.soundPlayer.playing);

		Phone.press(53);
		Phone.waitGameMode(1);
		Phone.launchAt(32768);
		Phone.pause(500);
		// As the phone does when something covers the canvas.
		game.canvas.hideNotify();
		Phone.waitFor("the main menu with continue", () -> GameState.getScreen() == 5 && "Continue".equals(Phone.item(0)));
		assertEquals(-1, game.soundPlayer.playing);
		Sprite truck = (Sprite) Phone.get(game, "truck");
		// The position is taken while paused; after continue it must not have jumped 100 pixels or
		// more.
		int x = truck.getPixelX();
		game.canvas.showNotify();
		Phone.choose(0);
		Phone.waitGameMode(3);
		assertEquals(83, game.soundPlayer.playing);
		assertTrue(truck.getPixelX() - x < 100);
		Phone.waitFor("the flight to go on", () -> truck.getPixelX() > x + 100);
	}
}

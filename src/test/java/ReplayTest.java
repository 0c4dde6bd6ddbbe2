import org.junit.Test;

import static org.junit.Assert.*;

public class ReplayTest {
	// Replay from the what-next menu flies the recorded path again with its label and timer; back ends it early
	@Test
	public void replaysTheLastFlight() throws Exception {
		Truck game = Phone.start();
		Phone.toCrane(1);
		Phone.launchAt(12000);
		Sprite truck = (Sprite) Phone.get(game, "truck");
		// The x where game mode 5 begins is the point the replay must reach again.
		Phone.waitGameMode(5);
		int bounceX = truck.getPixelX();
		Phone.land();
		Phone.press(53);
		Phone.waitFor("the results", () -> GameState.getScreen() == 17);
		Phone.press(53);
		// && binds tighter than ||: either screen 18 in mode 8, or screen 19 in mode 7.
		Phone.waitFor("the what-next menu", () -> GameState.getScreen() == 18 && Phone.gameInt("screenMode") == 8 || GameState.getScreen() == 19 && Phone.gameInt("screenMode") == 7);
		if (GameState.getScreen() == 19) {
			// a passed cargo shows its cargo info first, left by its OK soft key
			Phone.leftSoftKey();
			Phone.waitFor("the what-next menu", () -> GameState.getScreen() == 18 && Phone.gameInt("screenMode") == 8);
		}
		Phone.choose(2);
		Phone.waitFor("the replay", () -> (Boolean) Phone.get(game, "replayMode") && Phone.gameInt("screenMode") == 3);
		assertEquals("REPLAY", Phone.get(game, "timerLabel"));
		// Within 60 pixels of the recorded point either way.
		Phone.waitFor("the replayed bounce", () -> truck.getPixelX() >= bounceX - 20);
		assertEquals(bounceX, truck.getPixelX(), 60);
		assertTrue(Phone.gameInt("elapsedMillis") > 500);
		// Ending the replay early returns to the results (screen 17), not to the what-next menu.
		Phone.rightSoftKey();
		Phone.waitFor("the results", () -> GameState.getScreen() == 17 && Phone.gameInt("screenMode") == 8);
		assertFalse((Boolean) Phone.get(game, "replayMode"));
	}
}

/*
 * Checks the crane cheat through the Phone harness: the code 8 7 8 2 5 brings a confirmation
 * dialog, then in flight key 1 holds fuelLeft at 4000 while 5 is held, key 3 lets it fall again,
 * and key 0 delivers the cargo and records level 1 as the best.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
	// 8 7 8 2 5 on the crane enables the cheat; in flight 1 stops fuel use, 3 brings it back, 0 wins the cargo
	@Test
	public void cheatCodeOnTheCrane() throws Exception {
		Truck game = Phone.start();
		Phone.toCrane(1);
		Phone.keys(56, 55, 56, 50, 53);
		Phone.waitGameMode(9);
		assertTrue(Phone.text().matches("Cheat code ?\\\\n ?enabled"));
		Phone.press(53);
		Phone.waitGameMode(1);
		Phone.launchAt(8000);
		Phone.press(49);
		game.canvas.keyPressed(53);
		Phone.pause(300);
		assertEquals(1, ((Sprite) Phone.get(game, "truck")).state);
		assertEquals(4000, Phone.gameInt("fuelLeft"));
		Phone.press(51);
		game.canvas.keyPressed(53);
		Phone.pause(300);
		assertTrue(Phone.gameInt("fuelLeft") < 4000);
		game.canvas.keyReleased(53);
		Phone.press(48);
		Phone.land();
		assertTrue(Phone.text().replace("\\n", " ").contains("Cargo delivered!"));
		assertEquals(1, Phone.gameInt("bestCareerLevel"));
	}
}

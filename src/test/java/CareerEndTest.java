/*
 * Drives the phone harness through the final career cargo: a general record is stored, the game
 * restarts with a prepared career record, cargo 12 is flown with the cheat enabled and won by key
 * 0, and the test then steps through the results, both end panels and both pictures to the main
 * menu. Each wait checks screen ids, Dialog fields or game fields read through Phone.get.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CareerEndTest {
	// Passing the twelfth cargo gives the congratulation panel, then picture 75; a career score of 100
	// gives the other panel, then picture 76; then the main menu
	@Test
	public void lastCargoEndsTheCareer() throws Exception {
		Phone.start();
		GameState.openOutput("general").write(63);
		GameState.closeStore();
		Truck game = Phone.restartWithCareer(new byte[] { 63, 6, 8, 9, 10, 10, 10, 10, 10, 9, 8, 7, 0, 11, 0, 0 });
		Phone.toCrane(12);
		// The cheat code from CheatTest; its announcement (mode 9) is dismissed with 5 before the
		// flight.
		Phone.keys(56, 55, 56, 50, 53);
		Phone.waitGameMode(9);
		Phone.press(53);
		Phone.waitGameMode(1);
		Phone.press(53);
		Phone.waitGameMode(3);
		Phone.press(48);
		Phone.land();
		Phone.press(53);
		Phone.waitFor("the results", () -> GameState.getScreen() == 17 && Phone.gameInt("screenMode") == 8);
		Phone.press(53);
		Phone.waitFor("the career-end panel", () -> GameState.getScreen() == 20 && "Congratulations!".equals(Phone.get(Dialog.class, "title")));
		assertTrue(Phone.text().startsWith("All 12 cargos delivered!"));
		Phone.leftSoftKey();
		Phone.waitFor("picture 75", () -> Phone.get(game, "careerEndImage") != null && (Boolean) Phone.get(game, "pendingDialog"));
		Phone.leftSoftKey();
		Phone.waitFor("the full-score panel", () -> GameState.getScreen() == 21 && "Perfect career!".equals(Phone.get(Dialog.class, "title")));
		Phone.leftSoftKey();
		Phone.waitFor("picture 76", () -> Phone.get(game, "perfectCareerImage") != null);
		Phone.leftSoftKey();
		Phone.waitForMainMenu();
	}
}

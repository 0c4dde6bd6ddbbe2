import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoresTest {
	// A challenge score goes into the table ("HoF"), which the menu shows after a restart; back leads to the main menu
	@Test
	public void theTableIsKeptAndShownFromTheMenu() throws Exception {
		Truck game = Phone.start();
		// addScore returns the 1-based rank: 300 lands second and 900 then takes first.
		assertEquals(1, game.highScores.addScore(0, new int[] { 700 }, null));
		assertEquals(2, game.highScores.addScore(0, new int[] { 300 }, null));
		assertEquals(1, game.highScores.addScore(0, new int[] { 900 }, null));
		Phone.restart();
		Phone.choose(2);
		Phone.waitFor("the high scores", () -> GameState.getMode() == 2 && "Challenge".equals(Phone.get(Dialog.class, "title")));
		// The table shows five rows; rows never filled show 0.
		assertEquals("1.  900\\n2.  700\\n3.  300\\n4.  0\\n5.  0", Phone.text());
		Phone.rightSoftKey();
		Phone.waitForMainMenu();
	}
}

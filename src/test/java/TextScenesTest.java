/*
 * Opens help from the main menu and presses 56 until Dialog reports its end, checking that the
 * first shown line moves on at every press, then opens about and leaves it with the left soft key.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class TextScenesTest {
	// Help pages stepped through with down, leaving after the last; about as a panel that OK leaves
	@Test
	public void helpPagesAndAboutPanel() throws Exception {
		Phone.start();
		Phone.choose(4);
		Phone.waitFor("the help", () -> GameState.getScreen() == 7 && (Integer) Phone.get(Dialog.class, "kind") == 3);
		assertTrue(Phone.text().startsWith("HOW TO PLAY"));
		int pages = 0;
		while (!Dialog.isAtEnd()) {
			int first = (Integer) Phone.get(Dialog.class, "first");
			Phone.press(56);
			assertTrue((Integer) Phone.get(Dialog.class, "first") > first);
			pages++;
		}
		assertTrue(pages > 0);
		assertEquals(7, GameState.getScreen());
		// At the last page the screen is still 7, so only this extra press leaves help.
		Phone.press(56);
		Phone.waitForMainMenu();

		Phone.choose(5);
		Phone.waitFor("the about panel", () -> GameState.getScreen() == 8 && "About".equals(Phone.get(Dialog.class, "title")));
		assertTrue(Phone.text().contains("Version 1.0"));
		Phone.leftSoftKey();
		Phone.waitForMainMenu();
	}
}

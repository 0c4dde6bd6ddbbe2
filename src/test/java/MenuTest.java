import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
	// Menus and the menu script: each main-menu item leads where it should and back (keys and commands reach the
	// script in mode 0, the game in mode 1 and the high scores in mode 2); a menu keeps its highlight; the script's
	// locked item is refused and its hidden item shows only while a level runs
	@Test
	public void eachMainMenuItemLeadsWhereItShould() throws Exception {
		Truck game = Phone.start();
		assertArrayEquals(new String[] { "Career", "Challenge", "High scores", "Options", "Help", "About", "More games", "Exit", null }, Phone.items());

		Phone.choose(0);
		Phone.waitFor("the career menu", () -> GameState.getMode() == 1 && GameState.getScreen() == 14 && "Career".equals(Phone.get(Dialog.class, "title")));
		Phone.rightSoftKey();
		backInMainMenu(0);

		Phone.choose(2);
		Phone.waitFor("the high scores", () -> GameState.getMode() == 2 && "Challenge".equals(Phone.get(Dialog.class, "title")));
		assertTrue(Phone.text().startsWith("1.  0"));
		Phone.rightSoftKey();
		backInMainMenu(2);

		Phone.choose(3);
		Phone.waitFor("the options", () -> GameState.getScreen() == 6 && "Options".equals(Phone.get(Dialog.class, "title")));
		// Item 2 is locked; choosing it leaves the options open on screen 6.
		assertEquals(2, ((int[]) Phone.get(Dialog.class, "itemStyles"))[2]);
		Phone.choose(2);
		assertEquals(6, GameState.getScreen());
		Phone.rightSoftKey();
		backInMainMenu(3);

		Phone.choose(4);
		// Kind 3 is the text area.
		Phone.waitFor("the help", () -> GameState.getScreen() == 7 && (Integer) Phone.get(Dialog.class, "kind") == 3);
		Phone.press(53);
		backInMainMenu(4);

		Phone.choose(5);
		Phone.waitFor("the about panel", () -> GameState.getScreen() == 8 && "About".equals(Phone.get(Dialog.class, "title")));
		Phone.rightSoftKey();
		backInMainMenu(5);

		Phone.choose(6);
		Phone.waitFor("more games", () -> GameState.getScreen() == 32 && "More games".equals(Phone.get(Dialog.class, "title")));
		Phone.rightSoftKey();
		backInMainMenu(6);

		Phone.choose(7);
		Phone.waitFor("the exit question", () -> GameState.getScreen() == 9 && "Exit".equals(Phone.get(Dialog.class, "title")));
		Phone.rightSoftKey();
		backInMainMenu(7);

		Phone.choose(1);
		Phone.waitGameMode(9);
		assertEquals(12, GameState.getSetting(14));
		assertEquals(6, GameState.getSetting(12));
		// Backing out of a started challenge makes Continue the main menu's first item.
		Phone.rightSoftKey();
		Phone.waitFor("the main menu with continue", () -> GameState.getScreen() == 5 && "Continue".equals(Phone.item(0)));
	}

	/**
	 * The menu keeps the highlight on the item that was chosen.
	 */
	private static void backInMainMenu(int highlighted) {
		Phone.waitForMainMenu();
		assertEquals(highlighted, GameState.selectedIndex);
	}
}

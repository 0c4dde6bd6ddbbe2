import org.junit.Test;

import static org.junit.Assert.*;

public class CargoInfoTest {
	// Cargo info pages the career score and rank, then the cargo entries ("?" while locked), with the
	// arrows shown where there is more; back returns to the career menu
	@Test
	public void pagesThroughScoreAndCargos() throws Exception {
		Truck game = Phone.start();
		Phone.toCareerMenu();
		Phone.choose(0);
		Phone.waitGameMode(7);
		String[][] score = (String[][]) Phone.get(game, "cargoTexts");
		assertEquals("Career score: 0", score[0][0]);
		assertEquals("Rank: Rookie", score[0][1]);
		assertEquals("?", Phone.get(game, "emptyCargoText"));
		assertFalse((Boolean) Phone.get(game, "canPageBack"));
		assertTrue((Boolean) Phone.get(game, "canPageForward"));
		int pages = 0;
		// The 8 key pages forward until there is no more; the count of 10 stops an endless loop.
		while ((Boolean) Phone.get(game, "canPageForward")) {
			Phone.press(56);
			pages++;
			assertTrue(pages < 10);
		}
		assertEquals(1, Phone.gameInt("cargoPage"));
		assertEquals(Phone.gameInt("pageCount") - 1, Phone.gameInt("cargoIndex"));
		assertTrue((Boolean) Phone.get(game, "canPageBack"));
		// One page back makes forward possible again.
		Phone.press(50);
		assertTrue((Boolean) Phone.get(game, "canPageForward"));
		Phone.rightSoftKey();
		Phone.waitFor("the career menu", () -> GameState.getScreen() == 14 && Phone.gameInt("screenMode") == 8 && "Career".equals(Phone.get(Dialog.class, "title")));
	}
}

/*
 * Plays challenge mode through the Phone harness: each of three rounds waits for the attempt
 * announcement, launches with a value that grows with the attempt, lands, and checks the score
 * text against totalScore and attemptScores before choosing the first menu item. After the third
 * round it checks that the ranking names the best attempt and that the high-score table holds it
 * at the top.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ChallengeTest {
	// Three attempts, each announced, flown and scored into the high-score table, then the ranking with the best
	@Test
	public void threeAttemptsThenTheRanking() throws Exception {
		Truck game = Phone.start();
		Phone.choose(1);
		for (int attempt = 1; attempt <= 3; attempt++) {
			Phone.waitGameMode(9);
			assertEquals("CHALLENGE\\n\\nAttempt " + attempt, Phone.text());
			Phone.press(53);
			Phone.waitGameMode(1);
			// 4000, 8000 and 12000 give the three attempts different launches.
			Phone.launchAt(4000 * attempt);
			Phone.land();
			Phone.press(53);
			Phone.waitFor("the score", () -> GameState.getScreen() == 22 && Phone.gameInt("screenMode") == 8);
			int total = Phone.gameInt("totalScore");
			assertTrue(Phone.text().endsWith("Total: " + total));
			assertEquals(total, ((int[]) Phone.get(game, "attemptScores"))[attempt - 1]);
			Phone.press(53);
			Phone.waitFor("the menu", () -> GameState.getScreen() == 24 && Phone.gameInt("screenMode") == 8);
			assertEquals(attempt < 3 ? "Next attempt" : "Final ranking", Phone.item(0));
			Phone.choose(0);
		}
		Phone.waitFor("the ranking", () -> GameState.getScreen() == 23 && "Challenge".equals(Phone.get(Dialog.class, "title")));
		int[] scores = (int[]) Phone.get(game, "attemptScores");
		int best = Math.max(scores[0], Math.max(scores[1], scores[2]));
		assertTrue(Phone.text().startsWith("RANKING\\n"));
		assertTrue(Phone.text().replace("\\n", " ").contains("with " + best));
		int[][][] table = (int[][][]) Phone.get(game.highScores, "scores");
		assertEquals(best, table[0][0][0]);
		assertTrue(table[0][2][0] > 0);
	}
}

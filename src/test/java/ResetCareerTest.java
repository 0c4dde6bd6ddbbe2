/*
 * Starts once, then restarts from a written career, walks options to the reset question and
 * answers with the left soft key; it checks that setting 9, the item style, the in-memory scores
 * and the stored career bytes all show a cleared career.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ResetCareerTest {
	// With a saved career, options, reset career and yes clear it (scene 11) and save it as new
	@Test
	public void resetClearsTheSavedCareer() throws Exception {
		Phone.start();
		// Byte 0 holds unlocked bits, bytes 1 to 12 the cargo scores (5 and 7 here), byte 13 the
		// best level (2), bytes 14 and 15 the end flags.
		Truck game = Phone.restartWithCareer(new byte[] { 3, 5, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 });
		assertEquals(0, GameState.getSetting(9));
		Phone.choose(3);
		Phone.waitFor("the options", () -> GameState.getScreen() == 6 && "Options".equals(Phone.get(Dialog.class, "title")));
		assertEquals(0, ((int[]) Phone.get(Dialog.class, "itemStyles"))[2]);
		Phone.choose(2);
		Phone.waitFor("the question", () -> GameState.getScreen() == 10 && "Reset career".equals(Phone.get(Dialog.class, "title")));
		Phone.leftSoftKey();
		Phone.waitFor("the options", () -> GameState.getScreen() == 6 && "Options".equals(Phone.get(Dialog.class, "title")));
		assertEquals(1, GameState.getSetting(9));
		// Item 2's style moves from 0 to 2 once the career is cleared.
		assertEquals(2, ((int[]) Phone.get(Dialog.class, "itemStyles"))[2]);
		assertEquals(0, ((int[]) Phone.get(game, "careerScores"))[0]);
		DataInputStream in = GameState.openInput("career");
		byte[] saved = new byte[16];
		in.readFully(saved);
		GameState.closeStore();
		assertArrayEquals(new byte[16], saved);
	}
}

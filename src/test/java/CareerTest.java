import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order keeps stopSignAddsItsBonusOnce after the first test, as its comment expects.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	// A cargo from the career menu, its intro text, the crane, a 45-degree launch without boost that climbs,
	// first comes down near the first cargo's 1,500 px milestone, bounces and ends; the grade, the results, the what-next
	// menu, and the progress in the record store after a restart
	@Test
	public void fliesTheFirstCargoAndKeepsTheProgress() throws Exception {
		Truck game = Phone.start();
		Phone.toCareerMenu();
		// On a new career item 2 is drawn locked, and choosing it leaves the screen at 14.
		assertEquals(2, ((int[]) Phone.get(Dialog.class, "itemStyles"))[2]);
		Phone.choose(2);
		assertEquals(14, GameState.getScreen());
		Phone.choose(1);
		Phone.waitGameMode(9);
		assertTrue(Phone.text().startsWith("BRICKS\\n\\nGoal: fly 1500 m."));
		Phone.press(53);
		Phone.waitGameMode(1);
		Sprite truck = (Sprite) Phone.get(game, "truck");
		Phone.launchAt(32768);
		int top = 0;
		// Records the highest point until the truck reaches state 4 or the flight screen ends.
		while (truck.state != 4 && Phone.gameInt("screenMode") == 3) {
			top = Math.max(top, truck.getPixelY());
			Phone.pause(20);
		}
		assertTrue("climbs: " + top, top > 300);
		int bounceX = truck.getPixelX();
		assertTrue("first bounce at " + bounceX, bounceX > 1300 && bounceX < 1600);
		Phone.waitGameMode(5);
		Phone.land();
		assertTrue(truck.getPixelX() > bounceX);
		int distance = Phone.gameInt("distanceScore");
		String grade = Phone.text();
		// The Java string \\\\n is a regex for the two characters backslash and n that the texts
		// use as a break.
		assertTrue(grade, grade.matches("(Poor|Fair|Good|Excellent!)\\\\n.*"));
		Phone.press(53);
		Phone.waitFor("the results", () -> GameState.getScreen() == 17);
		assertTrue(Phone.text().startsWith("Distance: " + distance + "\\n"));
		Phone.press(53);
		Phone.waitFor("the what-next menu", () -> GameState.getScreen() == 18 || GameState.getScreen() == 19);
		int score = ((int[]) Phone.get(game, "careerScores"))[0];
		assertTrue(score > 0);
		game = Phone.restart();
		assertEquals(score, ((int[]) Phone.get(game, "careerScores"))[0]);
		DataInputStream career = GameState.openInput("career");
		// The first byte is skipped; the second holds the first cargo's score. read() gives
		// 0..255, so the score must fit one byte.
		career.read();
		assertEquals(score, career.read());
		GameState.closeStore();
	}

	// After the first (by name): a stop sign met in flight adds its bonus of 800 once (cargo 6 flies level 3, the first
	// with stop signs); the obstacles beside it are put out of the way
	@Test
	public void stopSignAddsItsBonusOnce() throws Exception {
		Truck game = Phone.restartWithCareer(new byte[] { 15, 5, 8, 9, 10, 10, 10, 0, 0, 0, 0, 0, 0, 6, 0, 0 });
		Phone.toCrane(6);
		Phone.launchAt(32768);
		Sprite sign = null;
		for (Sprite s : (Sprite[]) Phone.get(game, "obstacles")) {
			// Takes the first stop sign past x 5000.
			if (s.type == 15 && s.getPixelX() > 5000 && sign == null) sign = s;
		}
		for (Sprite s : (Sprite[]) Phone.get(game, "obstacles")) {
			// Obstacles within 200 px of the sign are switched off, so no other bonus mixes in.
			if (s != sign && Math.abs(s.getPixelX() - sign.getPixelX()) < 200) s.active = false;
		}
		Sprite truck = (Sprite) Phone.get(game, "truck");
		int before = Phone.gameInt("bonusScore");
		// The truck is held on the sign until the sign goes inactive. A difference of exactly 800
		// shows the bonus was counted once.
		while (sign.active) {
			truck.setPixelPosition(sign.getPixelX(), sign.getPixelY());
			Phone.pause(5);
		}
		assertEquals(800, Phone.gameInt("bonusScore") - before);
	}
}

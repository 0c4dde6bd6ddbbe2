import org.junit.Test;

import static org.junit.Assert.*;

public class TipsTest {
	// On the first cargos, three taps of 5 within a second show tip 123, and a boost cut short (held while
	// the truck climbs too steeply) shows tip 124; 5 closes each tip and the flight goes on
	@Test
	public void tapsAndShortBoostShowTips() throws Exception {
		Truck game = Phone.start();
		Phone.toCrane(1);
		Phone.launchAt(16000);
		// Three presses of 200 ms each take 600 ms, within the one second the tip needs.
		Phone.keys(53, 53, 53);
		Phone.waitGameMode(11);
		assertTrue(Phone.text().startsWith("TIP\\n\\nTapping 5 fast"));
		Phone.pause(1000);
		Phone.press(53);
		Phone.waitGameMode(3);

		// Held without release until the tip shows, so the boost is cut short while the key is
		// still down.
		game.canvas.keyPressed(53);
		Phone.waitGameMode(11);
		game.canvas.keyReleased(53);
		assertTrue(Phone.text().startsWith("TIP\\n\\nYour boost was cut short"));
		Phone.pause(1000);
		Phone.press(53);
		Phone.waitGameMode(3);
	}
}

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest {
	// The EXIT soft key, and the exit item answered yes, end the MIDlet with the settings saved
	@Test
	public void exitCommandAndExitItemEndTheGame() throws Exception {
		Phone.start();
		// Changed just before the EXIT key; still 1 after the restart means the exit saved it.
		GameState.setSetting(3, 1);
		Phone.rightSoftKey();
		Phone.waitFor("the end", () -> GameState.getMode() == 4);
		Phone.restart();
		assertEquals(1, GameState.getSetting(3));
		GameState.setSetting(3, 0);
		Phone.choose(7);
		Phone.waitFor("the exit question", () -> GameState.getScreen() == 9 && "Exit".equals(Phone.get(Dialog.class, "title")));
		Phone.leftSoftKey();
		Phone.waitFor("the end", () -> GameState.getMode() == 4);
		Phone.pause(300);
		// Set after the exit and before the restart, so reading 0 shows the restart reloaded the
		// saved value.
		GameState.setSetting(3, 1);
		Phone.restart();
		assertEquals(0, GameState.getSetting(3));
	}
}

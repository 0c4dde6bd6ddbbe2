import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameStateTest {
	// The record stores and the settings survive a new MIDlet; a store with no record gives null
	@Test
	public void storesAndSettingsSurviveARestart() throws Exception {
		Phone.start();
		assertNull(GameState.openInput("nothing"));
		GameState.closeStore();
		DataOutputStream out = GameState.openOutput("general");
		out.write(5);
		GameState.closeStore();
		GameState.setSetting(2, 0);
		GameState.setSetting(3, 1);
		Phone.restart();
		assertEquals(1, GameState.getSetting(3));
		assertEquals(5, GameState.openInput("general").read());
		GameState.closeStore();
	}
}

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

public class MoreGamesTest {
	// More games hands the jad's URL with the click, carrier and language to the phone, flushes the settings and ends
	@Test
	public void handsTheUrlOnAndEnds() throws Exception {
		List<String> messages = new ArrayList<>();
		// The emulator's messages show the request the phone was asked to open.
		Message.addListener((level, title, text, error) -> messages.add(title + text));
		Phone.start();
		Phone.choose(6);
		Phone.waitFor("more games", () -> GameState.getScreen() == 32 && "More games".equals(Phone.get(Dialog.class, "title")));
		GameState.setSetting(3, 1);
		Phone.leftSoftKey();
		Phone.waitFor("the end", () -> GameState.getMode() == 4);
		Phone.waitFor("the request", () -> messages.toString().contains("http://localhost:8080/more?game=truck&clk=0&car=local&lng=en"));
		java.io.DataInputStream settings = GameState.openInput("settings");
		// Skips three 4-byte ints, so the next int is setting 3, which the flush saved as 1.
		settings.skipBytes(12);
		assertEquals(1, settings.readInt());
		GameState.closeStore();
	}
}

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DialogTest {
	static Font font;

	@BeforeClass
	public static void start() {
		Phone.start();
		// Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, the font Dialog
		// wraps with.
		font = Font.getFont(0, 0, 8);
	}

	// Lines break at the width (long words between characters) and at the two characters backslash and n
	@Test
	public void wrapsAtWidthAndAtLineBreaks() {
		// The width fits "aaaa bbbb" exactly, so "cc" starts a new line, and the double break
		// leaves an empty line.
		int width = font.stringWidth("aaaa bbbb");
		assertArrayEquals(new String[] { "aaaa bbbb", "cc", "", "dd" }, Dialog.wrapText("aaaa bbbb cc\\n\\ndd", width, font));
		// 24 characters at three per line need at least 8 lines, none wider than the width.
		String[] lines = Dialog.wrapText("wwwwwwwwwwwwwwwwwwwwwwww", font.stringWidth("www"), font);
		assertTrue(lines.length >= 8);
		for (String line : lines) assertTrue(font.stringWidth(line) <= font.stringWidth("www"));
		// Two lines fit a page, so five lines need three pages and the last holds "e".
		String[][] pages = Dialog.wrapPages("a\\nb\\nc\\nd\\ne", font.getHeight() * 2, 100, font);
		assertEquals(3, pages.length);
		assertArrayEquals(new String[] { "e" }, pages[2]);
	}

	// A long text pages down to its end and back; a list longer than its box keeps the highlight in view;
	// the text area closed under a menu is kept for reopening, closed itself it is not
	@Test
	public void pagesScrollsAndKeepsTheArea() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) text.append("line ").append(i).append("\\n");
		// 40 lines, each ending in a break, wrap to 41; the box takes several pages.
		Dialog.setTextArea(15, 30, 146, 160, 255, 1, null);
		Dialog.setText(text.toString());
		int steps = 0;
		while (!Dialog.isAtEnd()) {
			Dialog.scroll(1);
			steps++;
		}
		assertTrue(steps >= 2);
		String[] lines = (String[]) Phone.get(Dialog.class, "lines");
		assertTrue((Integer) Phone.get(Dialog.class, "first") < lines.length);
		Dialog.scroll(-1);
		assertFalse(Dialog.isAtEnd());

		// -1 width and height fill to the screen edges. The menu opens over the text area.
		Dialog.createMenu(30, null, "List", 0, 0, 0, -1, -1, null);
		for (int i = 0; i < 30; i++) Dialog.setItem(i, null, "item " + i, 0);
		GameState.selectedIndex = 25;
		// A list ignores delta and scrolls to keep selection 25 visible.
		Dialog.scroll(1);
		int first = (Integer) Phone.get(Dialog.class, "first");
		assertTrue(first > 0 && first <= 25);
		GameState.selectedIndex = 0;
		Dialog.scroll(-1);
		assertEquals(0, Phone.get(Dialog.class, "first"));

		// Closing the menu keeps the area saved underneath it.
		Dialog.close();
		assertTrue(Dialog.hasSavedArea);
		assertEquals(text.toString(), Dialog.savedText);
		// Reopening from the saved fields gives the same lines as before.
		Dialog.setTextArea(Dialog.savedX, Dialog.savedY, Dialog.savedWidth, Dialog.savedHeight, Dialog.savedColor, Dialog.savedStyle, Dialog.savedExtra);
		Dialog.setText(Dialog.savedText);
		assertEquals(lines.length, ((String[]) Phone.get(Dialog.class, "lines")).length);
		Dialog.close();
		assertFalse(Dialog.hasSavedArea);
	}
}

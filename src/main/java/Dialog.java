// Dialog: the game's single on-screen box - a menu list, a titled text panel or a bare text area
// (the text area's arguments are kept so the game can reopen it after a pause).
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	/**
	 * The kind of box now open; NONE makes paint draw nothing and isAtEnd report true.
	 */
	private static final int NONE = 0, LIST = 1, PANEL = 2, AREA = 3;
	private static final int MARGIN = 6;
	private static final int WHITE = 16777215, GREY = 9868950, FILL = 7169638, BAR = 11291207;

	/**
	 * Arguments of the last setTextArea call, kept until that area itself is closed; closing a
	 * list or panel opened over it leaves hasSavedArea set, so the area can be rebuilt by passing
	 * these back to setTextArea and savedText to setText.
	 */
	public static int savedX, savedY, savedWidth, savedHeight, savedColor, savedStyle;
	public static int[] savedExtra;
	public static String savedText;
	public static boolean hasSavedArea;

	private static int kind = NONE;
	private static int boxX, boxY, boxW, boxH, frameColor;
	private static String title;
	private static Image image;
	private static Image[] itemImages = new Image[0];
	private static String[] itemLabels = new String[0];
	private static int[] itemStyles = new int[0];
	private static String[] lines = new String[0];
	private static int first; // first visible item or line

	private Dialog() {
	}

	private static Font font() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static Font boldFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Shared start of every box: records placement and frame colour, empties the text and scrolls
	 * back to the top; the item arrays are left for createMenu to set.
	 */
	private static void open(int k, Image img, String t, int x, int y, int w, int h, int color) {
		kind = k;
		image = img;
		title = t;
		boxX = x;
		boxY = y;
		// A negative size stretches the box to the screen edge, e.g. x 15 and width -1 on a 176 px
		// wide screen give a width of 161.
		boxW = w < 0 ? GameMIDlet.screenWidth - x : w;
		boxH = h < 0 ? GameMIDlet.screenHeight - y : h;
		frameColor = color;
		lines = new String[0];
		first = 0;
	}

	public static void createMenu(int count, Image image, String title, int background, int x, int y, int width, int height, String text) {
		open(LIST, image, title, x, y, width, height, WHITE);
		// A negative count gives an empty list, on which scroll does nothing and isAtEnd is true.
		if (count < 0)
			count = 0;
		// Items start null; paint skips a null image or label, so an unset item is a blank row
		// that still takes its place.
		itemImages = new Image[count];
		itemLabels = new String[count];
		itemStyles = new int[count];
	}

	public static void setItem(int index, Image image, String label, int style) {
		// Calls while no list is open, or with an index outside the count given to createMenu, are
		// ignored.
		if (kind != LIST || index < 0 || index >= itemLabels.length)
			return;
		itemImages[index] = image;
		itemLabels[index] = label;
		itemStyles[index] = style;
	}

	public static void createPanel(Image image, String title, int background, int x, int y, int width, int height, String text) {
		open(PANEL, image, title, x, y, width, height, WHITE);
	}

	public static void setTextArea(int x, int y, int width, int height, int color, int style, int[] extra) {
		open(AREA, null, null, x, y, width, height, color);
		savedX = x;
		savedY = y;
		savedWidth = width;
		savedHeight = height;
		savedColor = color;
		savedStyle = style;
		savedExtra = extra;
		hasSavedArea = true;
	}

	public static void setText(String text) {
		if (kind != PANEL && kind != AREA)
			return;
		// Only the area keeps its text for reopening; panel text is not saved.
		if (kind == AREA)
			savedText = text;
		// Lines wrap to the box width less a margin on each side, and the view returns to the
		// first line.
		lines = wrapText(text, boxW - 2 * MARGIN, font());
		first = 0;
	}

	public static void close() {
		// Only closing the area itself drops the saved area.
		if (kind == AREA)
			hasSavedArea = false;
		kind = NONE;
		image = null;
		itemImages = new Image[0];
		itemLabels = new String[0];
		itemStyles = new int[0];
		lines = new String[0];
		first = 0;
	}

	public static void scroll(int delta) {
		int page = pageSize();
		if (kind == LIST) {
			int count = itemLabels.length;
			if (count == 0)
				return;
			// A list ignores delta and follows GameState.selectedIndex, clamped into range, moving
			// the window just enough to show it; e.g. 30 items, 10 rows a page, selection 25 and
			// first 0 give first 16.
			int sel = Math.max(0, Math.min(count - 1, GameState.selectedIndex));
			if (sel < first)
				first = sel;
			if (sel >= first + page)
				first = sel - page + 1;
			// Keeps the window inside the list; with fewer items than a page, count - page is
			// negative and first becomes 0.
			first = Math.max(0, Math.min(first, count - page));
		} else if (kind == PANEL || kind == AREA) {
			// Text moves a whole page at a time, forward only while lines remain below the page,
			// and back no further than the top.
			if (delta > 0 && first + page < lines.length)
				first += page;
			else if (delta < 0)
				first = Math.max(0, first - page);
		}
	}

	public static boolean isAtEnd() {
		if (kind == LIST)
			return first + pageSize() >= itemLabels.length;
		if (kind == PANEL || kind == AREA)
			return first + pageSize() >= lines.length;
		return true;
	}

	// y of the first content row (below title and header image)
	private static int contentTop() {
		int y = boxY + 4;
		// The area has no title or image, so its content starts one margin down; a title and a
		// header image each add their height and a 4 px gap.
		if (kind == AREA)
			return boxY + MARGIN;
		if (title != null)
			y += boldFont().getHeight() + 4;
		if (image != null)
			y += image.getHeight() + 4;
		return y;
	}

	// y below the last content row; full-height boxes leave room for the soft-key labels
	private static int contentBottom() {
		int y = boxY + boxH - (kind == AREA ? MARGIN : 4);
		if (boxY + boxH >= GameMIDlet.screenHeight)
			y -= font().getHeight() + 6;
		return y;
	}

	private static int rowHeight() {
		int h = font().getHeight();
		if (kind != LIST)
			return h;
		// List rows are as tall as the tallest item image or the font, plus 4 px, so every row has
		// the same height; e.g. a 12 px font and a 16 px icon give 20 px rows.
		for (int i = 0; i < itemImages.length; i++)
			if (itemImages[i] != null && itemImages[i].getHeight() > h)
				h = itemImages[i].getHeight();
		return h + 4;
	}

	private static int pageSize() {
		// At least one row, so paging still moves and reaches the end in a box too small for any.
		return Math.max(1, (contentBottom() - contentTop()) / rowHeight());
	}

	public static void paint(Graphics g) {
		if (kind == NONE)
			return;
		Font f = font();
		// Drawing is clipped to the box, and the clip is reset to the whole screen at the end for
		// whatever paints next.
		g.setClip(boxX, boxY, boxW, boxH);
		// When the background must be redrawn, the game's backdrop is painted inside the clip
		// instead of the flat fill.
		if (GameState.redrawBackground) {
			GameMIDlet.getInstance().paintBackdrop(g);
		} else {
			g.setColor(FILL);
			g.fillRect(boxX, boxY, boxW, boxH);
		}
		g.setColor(frameColor);
		// The width and height less one keep the frame on the box's own edge pixels.
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		int cx = boxX + boxW / 2;
		int y = boxY + 4;
		if (kind != AREA && title != null) {
			g.setFont(boldFont());
			g.setColor(WHITE);
			g.drawString(title, cx, y, Graphics.TOP | Graphics.HCENTER);
			y += boldFont().getHeight() + 4;
		}
		if (kind != AREA && image != null)
			g.drawImage(image, cx, y, Graphics.TOP | Graphics.HCENTER);
		// Rows start where contentTop says, the same value pageSize uses, so what is drawn matches
		// what scroll and isAtEnd count.
		y = contentTop();
		int page = pageSize(), rh = rowHeight(), x = boxX + MARGIN;
		g.setFont(f);
		if (kind == LIST) {
			int end = Math.min(itemLabels.length, first + page);
			for (int i = first; i < end; i++, y += rh) {
				if (i == GameState.selectedIndex) {
					g.setColor(BAR);
					g.fillRect(boxX + 3, y, boxW - 6, rh);
				}
				int lx = x;
				if (itemImages[i] != null) {
					// An icon is centred on its row and pushes the label right by its width plus 4
					// px.
					g.drawImage(itemImages[i], x, y + rh / 2, Graphics.LEFT | Graphics.VCENTER);
					lx += itemImages[i].getWidth() + 4;
				}
				if (itemLabels[i] != null) {
					// Style 2 draws the label grey.
					g.setColor(itemStyles[i] == 2 ? GREY : WHITE);
					// The label is centred vertically within a row taller than the font.
					g.drawString(itemLabels[i], lx, y + (rh - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			g.setColor(WHITE);
			int end = Math.min(lines.length, first + page);
			for (int i = first; i < end; i++, y += rh)
				g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	// Splits text into lines no wider than width; "\\n" (backslash, n) and '\n' force a break.
	public static String[] wrapText(String text, int width, Font font) {
		Vector out = new Vector();
		// Null or empty text gives no lines at all, not one empty line.
		if (text != null && text.length() > 0) {
			int len = text.length(), start = 0, i = 0;
			while (true) {
				int skip = 0;
				if (i < len) {
					char c = text.charAt(i);
					if (c == '\n')
						skip = 1;
					else if (c == '\\' && i + 1 < len && text.charAt(i + 1) == 'n')
						skip = 2;
				}
				// At each break, and at the end, the text since the last break becomes one
				// paragraph; a break at the very end therefore adds a final empty line, so 40
				// lines each ending in a break wrap to 41.
				if (i >= len || skip > 0) {
					wrapParagraph(text.substring(start, i), width, font, out);
					if (i >= len)
						break;
					// The skip steps over the one or two characters of the break.
					start = i + skip;
					i = start;
				} else {
					i++;
				}
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	// Greedy word wrap of one paragraph (no forced breaks inside); an empty paragraph gives one empty line.
	private static void wrapParagraph(String p, int width, Font font, Vector out) {
		int len = p.length(), pos = 0;
		// Once set, any lets the loop stop when the text is used up; before that, an empty or
		// all-space paragraph still gives one empty line.
		boolean any = false;
		while (true) {
			// Spaces at the start of each line are dropped.
			while (pos < len && p.charAt(pos) == ' ')
				pos++;
			if (pos >= len && any)
				return;
			int end = pos, i = pos;
			// Takes whole words while the text from the line start to the end of the word, inner
			// spaces included, fits the width.
			while (i < len) {
				int we = i;
				while (we < len && p.charAt(we) == ' ')
					we++;
				while (we < len && p.charAt(we) != ' ')
					we++;
				if (font.stringWidth(p.substring(pos, we)) > width)
					break;
				end = i = we;
			}
			if (end == pos && pos < len) { // first word too wide: break it between characters
				// At least one character is taken, so a character wider than the width still gets
				// its own line and the loop moves on.
				end = pos + 1;
				while (end < len && p.charAt(end) != ' ' && font.stringWidth(p.substring(pos, end + 1)) <= width)
					end++;
			}
			out.addElement(p.substring(pos, end));
			any = true;
			pos = end;
		}
	}

	public static String[][] wrapPages(String text, int height, int width, Font font) {
		String[] all = wrapText(text, width, font);
		// Lines per page are the height over the font height, at least one; the page count rounds
		// up and is at least one, so empty text gives one empty page, and five lines with room for
		// two give pages of 2, 2 and 1.
		int per = Math.max(1, height / font.getHeight());
		int count = Math.max(1, (all.length + per - 1) / per);
		String[][] pages = new String[count][];
		for (int p = 0; p < count; p++) {
			int n = Math.max(0, Math.min(per, all.length - p * per));
			pages[p] = new String[n];
			System.arraycopy(all, p * per, pages[p], 0, n);
		}
		return pages;
	}
}

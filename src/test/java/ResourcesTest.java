import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResourcesTest {
	static Truck game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	// r0 and the files it names: every image the screens draw, at the size they are drawn at, and the sounds
	@Test
	public void imagesAndSoundsLoad() throws Exception {
		Image[] images = (Image[]) Phone.get(ResourceLoader.class, "images");
		for (int id = 0; id < 80; id++) {
			// Ids 1 and 4 must stay null; every other id below 80 must load.
			assertEquals("image " + id, id != 1 && id != 4, images[id] != null);
		}
		assertEquals(18, images[0].getWidth());
		assertEquals(36, images[0].getHeight());
		for (int id = 17; id <= 31; id++) {
			assertEquals(15, images[id].getWidth());
		}
		for (int id = 5; id <= 10; id++) {
			assertTrue(images[id].getWidth() <= 49 && images[id].getHeight() <= 49);
		}
		for (int id = 61; id <= 70; id++) {
			assertEquals(9, images[id].getHeight());
		}
		for (int id = 80; id < 90; id++) {
			// "MThd" opens every Standard MIDI File; ISO-8859-1 maps each byte to one char.
			assertEquals("MThd", new String(ResourceLoader.readResource(id), 0, 4, "ISO-8859-1"));
		}
	}

	// l0: the texts load, and a text with several arguments comes back filled
	@Test
	public void textsLoadAndTakeArguments() {
		assertEquals("Truck", ResourceLoader.getText(0));
		assertEquals("Distance: 1\\nBonus: 2\\nAir: 3\\nTotal: 6", ResourceLoader.getFormattedText(98, new String[] { "1", "2", "3", "6" }));
		assertEquals("Target: 2500", ResourceLoader.getFormattedText(99, new String[] { "2500" }));
		for (int id = 52; id <= 63; id++) {
			assertTrue(ResourceLoader.getText(id).length() > 0);
		}
	}

	// 90: each layout loads with the counts its header gives, and every
	// placed type and scenery kind can be met at the career stage that opens it (all of them in the challenge);
	// a flight meets its level's first obstacle
	@Test
	public void levelLayoutsLoad() throws Exception {
		Method load = Truck.class.getDeclaredMethod("loadLevelData", int.class, int.class);
		load.setAccessible(true);
		java.util.Arrays.fill((boolean[]) Phone.get(game, "cargoSeen"), true);
		Method loadImages = Truck.class.getDeclaredMethod("loadGameImages");
		loadImages.setAccessible(true);
		loadImages.invoke(game);
		// The stage each level is loaded at; level 0 uses stage 12, the challenge.
		int[] stages = { 12, 0, 3, 5, 8, 11 };
		int[][] types = { { 11, 12, 13, 14, 15, 16 }, { 12 }, { 11, 12 }, { 11, 12, 13, 15 }, { 11, 12, 13, 15, 16 }, { 11, 12, 13, 14, 15, 16 } };
		for (int level = 0; level < 6; level++) {
			load.invoke(game, level, stages[level]);
			// -2147483558 is Integer.MIN_VALUE + 90.
			DataInputStream data = ResourceLoader.openStream(-2147483558);
			// The short at 1 + 2 * level is an offset counted from just after it, so level 2 skips
			// 5 bytes and then reads its short.
			data.skip(1 + 2 * level);
			data.skip(data.readShort() + 14);
			// Header order: the generated count, 2 skipped bytes, the placed count, 4 bytes per
			// placed obstacle, then the scenery count.
			int generated = data.read();
			data.skip(2);
			int placed = data.read();
			data.skip(placed * 4);
			int scenery = data.read();
			Sprite[] obstacles = (Sprite[]) Phone.get(game, "obstacles");
			Sprite[] things = (Sprite[]) Phone.get(game, "scenery");
			assertEquals(generated + placed, obstacles.length);
			assertEquals(scenery, things.length);
			java.util.Set<Integer> met = new java.util.HashSet<>();
			for (int i = 0; i < obstacles.length; i++) {
				met.add(obstacles[i].type);
			}
			for (int type : types[level]) assertTrue("level " + level + " type " + type, met.contains(type));
			// met already holds the obstacle types, so a kind from 21..26 counts whether an
			// obstacle or the scenery carries it.
			for (Sprite thing : things) met.add(thing.type);
			for (int kind = 21; kind <= 26; kind++) assertTrue("level " + level + " kind " + kind, met.contains(kind));
		}

		// cargo 6 flies level 4, whose first scenery is a cargo strip on the ground: a low launch lands on it
		game = Phone.restartWithCareer(new byte[] { 15, 5, 8, 9, 10, 10, 10, 0, 0, 0, 0, 0, 0, 6, 0, 0 });
		Phone.toCrane(7);
		Sprite strip = ((Sprite[]) Phone.get(game, "scenery"))[0];
		assertEquals(24, strip.type);
		// A low angle, so the truck comes down early and reaches the first scenery.
		Phone.launchAt(2000);
		Phone.waitFor("the truck to meet the strip", () -> strip.state != 0);
	}
}

/*
 * Loads images, raw data blocks and localised strings from the application's resources. A resource
 * id packs a slot in its low 15 bits, a packed-file number from bit 16 up, and a sign-bit flag for
 * standalone files. The offset table read from "r0" gives each slot's position, or its negated
 * length when the slot is standalone. loadResources reads that table, decodes every image and data
 * block up front, and loads the locale texts. Packed reads share one open stream whose position is
 * tracked, so reads in rising offset order only skip forward; text reads share a second stream
 * tracked the same way, and closeStreams drops both.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	/**
	 * Exists only as the receiver for getClass().getResourceAsStream; loadResources creates it,
	 * and every method that opens a file relies on it.
	 */
	private static ResourceLoader instance;

	private ResourceLoader() {
	}

	/**
	 * The 92 ints at the head of "r0": slots 0-79 are images, 80-90 are data blocks, and end
	 * bounds start at 91. A 0 marks the first slot of the next packed file, and a negative value
	 * is a standalone resource's negated length.
	 */
	private static int[] offsets;

	/**
	 * Byte position that currentStream has reached in currentResource; -2 means the position is
	 * unknown, so the next read reopens the file.
	 */
	private static int streamPosition = -2;

	private static DataInputStream currentStream;

	private static String currentResource;

	private static int[] textOffsets;

	/**
	 * Id of the text at which textStream is positioned; -2 means the next lazy text read reopens
	 * the locale file.
	 */
	private static int nextTextIndex = -2;

	private static DataInputStream textStream;

	private static Image[] images;

	private static String[] texts;

	/**
	 * Data blocks for slots 80-90, indexed by slot minus 80; readResource and openStream serve
	 * them from memory.
	 */
	private static byte[][] embeddedData;

	private static String[] localeNames;

	private static String[] localeCodes;

	/**
	 * Returns the stored copy for slots 80 and up when there is one; otherwise it reads sizeOf(id)
	 * bytes. A packed id in the file already open, at or past the tracked position, is reached by
	 * skipping forward: from position 400 to offset 520 it skips 120 bytes, and after reading 60
	 * bytes the position becomes 580. Any other id is reopened through openStream. Standalone
	 * reads close their stream, while packed reads leave it open for the next call. Exceptions are
	 * swallowed.
	 */
	public static final byte[] readResource(int id) {
		byte[] data = null;

		if (id != -1) {
			if ((id & 32767) >= 80) {
				data = ResourceLoader.embeddedData[(id & 32767) - 80];
			}

			if (data == null) {
				try {
					int fileIndex = (id & Integer.MAX_VALUE) >> 16;
					DataInputStream stream;

					if (ResourceLoader.streamPosition != -2
							&& ResourceLoader.offsets[(id & 32767)] >= ResourceLoader.streamPosition
							&& ResourceLoader.currentResource
									.equals(new StringBuffer().append("r")
											.append(fileIndex).toString())
							&& (id & Integer.MIN_VALUE) == 0) {
						ResourceLoader.currentStream.skipBytes(ResourceLoader.offsets[id & 32767]
								- ResourceLoader.streamPosition);
						stream = ResourceLoader.currentStream;
					} else {
						if (ResourceLoader.currentStream != null) {
							ResourceLoader.currentStream.close();
							ResourceLoader.currentStream = null;
						}

						// Set before openStream so that a later call can match the open file by
						// name.
						ResourceLoader.currentResource = new StringBuffer()
								.append("r").append(fileIndex).toString();
						stream = ResourceLoader.openStream(id);
					}

					data = new byte[ResourceLoader.sizeOf(id)];
					stream.readFully(data);

					if ((id & Integer.MIN_VALUE) == 0) {
						ResourceLoader.streamPosition = ResourceLoader.offsets[(id & 32767)]
								+ data.length;
						ResourceLoader.currentStream = stream;
					} else {
						ResourceLoader.streamPosition = -2;
						stream.close();
					}
				} catch (Exception e) {
				}
			}
		}

		return data;
	}

	/**
	 * Returns a stream placed at the start of the resource. A stored data block is read from
	 * memory, a standalone id opens the file named by its decimal slot, and a packed id opens "r"
	 * plus its file number and skips to the slot's offset; id 5 | 1 << 16 opens "r1" at
	 * offsets[5]. streamPosition is reset because a new stream's position is not tracked here;
	 * readResource records it after reading.
	 */
	public static final DataInputStream openStream(int id) {
		DataInputStream stream = null;

		if (id != -1) {
			try {
				if ((id & 32767) >= 80) {
					int slot = (id & 32767) - 80;

					if (ResourceLoader.embeddedData[slot] != null) {
						stream = new DataInputStream(new ByteArrayInputStream(
								ResourceLoader.embeddedData[slot]));
					}
				}

				if (stream == null) {
					String name;
					if ((id & Integer.MIN_VALUE) != 0) {
						name = new StringBuffer().append("").append(
								id & 32767).toString();
					} else {
						name = new StringBuffer()
								.append("r")
								.append((id & Integer.MAX_VALUE) >> 16)
								.toString();
					}

					InputStream resource = ResourceLoader.instance.getClass()
							.getResourceAsStream(name);
					stream = new DataInputStream(resource);

					if ((id & Integer.MIN_VALUE) == 0) {
						stream.skipBytes(ResourceLoader.offsets[id & 32767]);
					}
				}
			} catch (Exception e) {
			}
		}

		ResourceLoader.streamPosition = -2;
		return stream;
	}

	/**
	 * Returns the image kept by loadResources if there is one; otherwise it decodes the bytes from
	 * readResource without keeping the result. A failed read or decode gives null.
	 */
	public static final Image loadImage(int id) {
		byte[] data;
		Image image = null;

		if (id != -1) {
			image = ResourceLoader.images[id & 32767];
			if (image == null) {
				data = ResourceLoader.readResource(id);

				try {
					image = Image.createImage(data, 0, data.length);
				} catch (Exception e) {

				}
			}
		}

		return image;
	}

	/**
	 * A packed slot ends where the next non-negative offset begins, skipping standalone slots;
	 * offsets 100, -50, 260 give the first slot 160 bytes. If that next offset is not larger (a
	 * new file starting at 0), or it lies at or past 91, the bound offsets[91 + file number] is
	 * used. A standalone slot's size is its negated offset, so -50 means 50 bytes.
	 */
	public static final int sizeOf(int id) {
		int size = 0;

		if (id != -1) {
			int slot = id & 32767;

			if ((id & Integer.MIN_VALUE) == 0) {
				int next;
				for (next = slot + 1; ResourceLoader.offsets[next] < 0; ++next) {
				}

				if (next < 91 && ResourceLoader.offsets[next] > ResourceLoader.offsets[slot]) {
					size = ResourceLoader.offsets[next] - ResourceLoader.offsets[slot];
				} else {
					size = ResourceLoader.offsets[91
							+ ((id & Integer.MAX_VALUE) >> 16)]
							- ResourceLoader.offsets[slot];
				}
			} else {
				size = -ResourceLoader.offsets[slot];
			}
		}

		return size;
	}

	/**
	 * Resets both position markers as well as closing the streams, so the next read reopens its
	 * file instead of skipping on a closed stream.
	 */
	public static final void closeStreams() {
		try {
			if (ResourceLoader.currentStream != null) {
				ResourceLoader.streamPosition = -2;
				ResourceLoader.currentStream.close();
				ResourceLoader.currentStream = null;
			}

			if (ResourceLoader.textStream != null) {
				ResourceLoader.nextTextIndex = -2;
				ResourceLoader.textStream.close();
				ResourceLoader.textStream = null;
			}
		} catch (Exception e) {
		}
	}

	private static int localeIndex = 0;

	/**
	 * Reads the offset table, then loads the packed images and packed data blocks in slot order so
	 * that each read moves forward on the shared stream. It then loads the standalone ones, and
	 * finally the strings for the locale stored in setting 2.
	 */
	public static final void loadResources() {
		if (ResourceLoader.instance == null) {
			ResourceLoader.instance = new ResourceLoader();
		}

		try {
			ResourceLoader.currentResource = "r0";

			InputStream resource = ResourceLoader.instance.getClass()
					.getResourceAsStream(ResourceLoader.currentResource);
			ResourceLoader.currentStream = new DataInputStream(resource);
			ResourceLoader.offsets = new int[92];

			for (int index = 0; index < ResourceLoader.offsets.length; ++index) {
				ResourceLoader.offsets[index] = ResourceLoader.currentStream
						.readInt();
			}

			// The header is 92 four-byte ints, so the stream now sits at byte 368, and offsets
			// count from the start of the file.
			ResourceLoader.streamPosition = ResourceLoader.offsets.length * 4;
			int fileIndex = 0;

			ResourceLoader.images = new Image[80];

			int index;

			for (index = 0; index < 80; ++index) {
				if (ResourceLoader.offsets[index] >= 0) {
					// An offset of 0 marks the first slot of the next packed file, so the file
					// number put into the id moves on.
					if (ResourceLoader.offsets[index] == 0) {
						++fileIndex;
					}

					ResourceLoader.images[index] = ResourceLoader.loadImage(index | fileIndex << 16);
				}
			}

			// Allocated before the data loop because readResource and openStream index it for
			// slots 80 and up.
			ResourceLoader.embeddedData = new byte[11][];

			for (index = 80; index < 91; ++index) {
				if (ResourceLoader.offsets[index] >= 0) {
					if (ResourceLoader.offsets[index] == 0) {
						++fileIndex;
					}

					ResourceLoader.embeddedData[index - 80] = ResourceLoader
							.readResource(index | fileIndex << 16);
				}
			}

			for (index = 0; index < 80; ++index) {
				if (ResourceLoader.offsets[index] < 0) {
					ResourceLoader.images[index] = ResourceLoader.loadImage(index | Integer.MIN_VALUE);
				}
			}

			for (index = 80; index < 91; ++index) {
				if (ResourceLoader.offsets[index] < 0) {
					ResourceLoader.embeddedData[index - 80] = ResourceLoader
							.readResource(index | Integer.MIN_VALUE);
				}
			}

			ResourceLoader.nextTextIndex = -2;
			ResourceLoader.texts = new String[148];
			ResourceLoader.textOffsets = new int[148];
			ResourceLoader.loadLocale(GameState.getSetting(2));
			GameState.setSetting(4, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * On first use, scans "l0", "l1" and so on until a file is missing, reading a code string and
	 * a display name from the start of each; codes keep only their first two characters.
	 * textStream is borrowed for this, so nextTextIndex is reset to make the next text read reopen
	 * its file.
	 */
	public static final String[] getLocaleNames() {
		int  index = 0;

		if (ResourceLoader.localeNames == null) {
			Vector codes = new Vector();
			Vector names = new Vector();

			try {
				InputStream resource;

				if (ResourceLoader.textStream != null) {
					ResourceLoader.textStream.close();
					ResourceLoader.textStream = null;
				}

				while ((resource = ResourceLoader.instance.getClass()
						.getResourceAsStream("l" + index)) != null) {
					++index;
					ResourceLoader.textStream = new DataInputStream(resource);
					codes.addElement(ResourceLoader.textStream.readUTF());
					names.addElement(ResourceLoader.textStream.readUTF());
					ResourceLoader.textStream.close();
					ResourceLoader.textStream = null;
				}
			} catch (IOException e) {
			}

			ResourceLoader.localeNames = new String[names.size()];

			for (index = 0; index < ResourceLoader.localeNames.length; ++index) {
				ResourceLoader.localeNames[index] = (String) names.elementAt(index);
			}

			ResourceLoader.localeCodes = new String[codes.size()];

			for (index = 0; index < ResourceLoader.localeCodes.length; ++index) {
				ResourceLoader.localeCodes[index] = codes.elementAt(index)
						.toString().substring(0, 2);
			}

			ResourceLoader.nextTextIndex = -2;
		}

		return ResourceLoader.localeNames;
	}

	/**
	 * Returns the index of the first locale file whose code matches the first two characters of
	 * the microedition.locale property, or -1 when the property is absent or nothing matches.
	 */
	public static final int findLocaleIndex() {
		int found = -1;
		int index = 0;

		try {
			String locale;

			if ((locale = System.getProperty("microedition.locale")) != null) {
				InputStream resource;

				if (ResourceLoader.textStream != null) {
					ResourceLoader.textStream.close();
					ResourceLoader.textStream = null;
				}

				while ((resource = ResourceLoader.instance.getClass()
						.getResourceAsStream("l" + index)) != null) {
					ResourceLoader.textStream = new DataInputStream(resource);
					String code = ResourceLoader.textStream.readUTF();
					ResourceLoader.textStream.close();
					ResourceLoader.textStream = null;

					if (code.substring(0, 2).equals(
							locale.substring(0, 2))) {
						found = index;
						break;
					}

					++index;
				}
			}

			ResourceLoader.nextTextIndex = -2;
		} catch (Exception e) {
		}

		return found;
	}

	/**
	 * Switches the text tables to the file "l" plus locale; a missing file returns with nothing
	 * changed. After skipping 7 bytes and one string, the file gives 148 offsets and then 148
	 * strings, all read into texts. The stream has then passed every text, so nextTextIndex is
	 * cleared.
	 */
	public static final void loadLocale(int locale) {
		try {
			InputStream resource;
			if ((resource = ResourceLoader.instance.getClass()
					.getResourceAsStream(new StringBuffer().append("l")
							.append(locale).toString())) == null) {
				return;
			}

			if (ResourceLoader.textStream != null) {
				ResourceLoader.textStream.close();
			}

			ResourceLoader.textStream = new DataInputStream(resource);
			ResourceLoader.textStream.skipBytes(7);
			ResourceLoader.textStream.readUTF();

			for (int index = 0; index < ResourceLoader.textOffsets.length; ++index) {
				ResourceLoader.textOffsets[index] = ResourceLoader.textStream.readInt();
			}

			for (int index = 0; index < ResourceLoader.texts.length; ++index) {
				ResourceLoader.texts[index] = ResourceLoader.textStream.readUTF();
			}

			ResourceLoader.nextTextIndex = -2;
			ResourceLoader.localeIndex = locale;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces only the first occurrence; text without the pattern comes back unchanged.
	 */
	private static String replaceFirst(String text, String pattern, String replacement) {
		int position;

		if ((position = text.indexOf(pattern)) >= 0) {
			return new StringBuffer().append(text.substring(0, position)).append(
					replacement).append(
					text.substring(position + pattern.length())).toString();
		} else {
			return text;
		}
	}

	/**
	 * Same as getFormattedText without substitution; both are synchronized on the class because
	 * they share textStream.
	 */
	public static final synchronized String getText(int id) {
		return ResourceLoader.getFormattedText(id, null);
	}

	/**
	 * Normally returns the cached string. An uncached id is read from the locale file: when the id
	 * is not earlier than the text the stream is positioned at, the read skips forward (after
	 * reading id 10, a request for id 14 skips textOffsets[14] - textOffsets[11] bytes); otherwise
	 * the file is reopened at textOffsets[id]. A single argument replaces the first "%U", and
	 * several replace "%0U", "%1U" and so on in turn. Id -1 gives null, and exceptions are
	 * swallowed.
	 */
	public static final synchronized String getFormattedText(int id,
			String[] args) {
		String text = null;

		if (id != -1) {
			try {
				if ((text = ResourceLoader.texts[id]) == null) {
					InputStream resource;

					if (ResourceLoader.nextTextIndex != -2 && id >= ResourceLoader.nextTextIndex) {
						ResourceLoader.textStream.skipBytes(ResourceLoader.textOffsets[id]
								- ResourceLoader.textOffsets[ResourceLoader.nextTextIndex]);
					} else {
						if (ResourceLoader.textStream != null) {
							ResourceLoader.textStream.close();
							ResourceLoader.textStream = null;
						}

						resource = ResourceLoader.instance.getClass()
								.getResourceAsStream(
										new StringBuffer().append("l").append(
												ResourceLoader.localeIndex)
												.toString());
						ResourceLoader.textStream = new DataInputStream(resource);
						ResourceLoader.textStream.skipBytes(ResourceLoader.textOffsets[id]);
					}

					text = ResourceLoader.textStream.readUTF();

					// Id 147 is the last text, so no following position is tracked after it.
					if (id < 147) {
						ResourceLoader.nextTextIndex = id + 1;
					} else {
						ResourceLoader.nextTextIndex = -2;
					}

					ResourceLoader.texts[id] = text;
				}

				if (args != null) {
					int index;
					if (args.length == 1) {
						text = ResourceLoader.replaceFirst(text, "%U",
								args[0]);
					} else {
						for (index = 0; index < args.length; ++index) {
							text = ResourceLoader.replaceFirst(text, new StringBuffer()
									.append("%")
									.append(index)
									.append("U")
									.toString(), args[index]);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return text;
	}

	/**
	 * Filled by getLocaleNames on first use.
	 */
	public static final String[] getLocaleCodes() {
		if (ResourceLoader.localeCodes == null) {
			ResourceLoader.getLocaleNames();
		}

		return ResourceLoader.localeCodes;
	}
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Global utilities
 */
public final class Util {

	// Product information, checked against the checksums below
	private static final String[] infoStrings =
		{
			"Hex*Board",
			"Jane Example",
			"Example Games (Australia)",
			"www.examplegames.example",
			"contact@examplegames.example" };
	// Checksums of the product information
	private static final int[] infoChecksums ={839, 1517, 2152, 1789, 1995};

	// Commands

	public static final Command exitCommand = new Command("Exit", Command.BACK, 12);
	public static final Command quitCommand = new Command("Quit", Command.CANCEL, 12);
	public static final Command closeCommand = new Command("Close", Command.BACK, 12);

	public static final Command cancelCommand = new Command("Cancel", Command.BACK, 18);
	public static final Command breakCommand = new Command("Break", Command.STOP, 18);
	public static final Command pauseCommand = new Command("Pause", Command.BACK, 18);
	public static final Command resignCommand = new Command("Resign", Command.BACK, 18);
	public static final Command selectCommand = new Command("Select", Command.OK, 15);
	public static final Command acceptCommand = new Command("Accept", Command.OK, 15);
	public static final Command resumeCommand = new Command("Resume", Command.SCREEN, 50);
	public static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 30);

	public static final Command acceptAltCommand = new Command("Accept", Command.OK, 15);
	public static final Command manuallyCommand = new Command("Manually", Command.SCREEN, 50);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 50);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 20);
	public static final Command replayCommand = new Command("Replay", Command.SCREEN, 20);
	public static final Command redoAllCommand = new Command("Redo All", Command.SCREEN, 20);
	public static final Command playReverseCommand = new Command("Play Reverse", Command.SCREEN, 20);
	public static final Command undoCommand = new Command("Undo", Command.SCREEN, 18);
	public static final Command redoCommand = new Command("Redo", Command.SCREEN, 19);
	public static final Command stepCommand = new Command("Step", Command.SCREEN, 20);

	// Help command
	public static final Command helpCommand = new Command("Help", Command.HELP, 70);

	/**
	 * The set of commands for in-game screen menus.
	 */
	public static final Command[] menuCommands ={ closeCommand, resignCommand, pauseCommand, breakCommand, resumeCommand, saveCommand, quitCommand, replayCommand, stepCommand, undoCommand, redoCommand, playReverseCommand, redoAllCommand };

	/**
	 * RGB colors for drawing
	 */
	private static final int[] colors ={ 0X0000FF, 0X40B0D0, 0X35CC35, 0XFF8000, 0XFF0080, 0XC020F0 };

	/**
	 * Property prefixes for getting IMEI from a java property
	 */
	private static final String[] imeiPrefixes ={ "com.samsung.", "com.nokia.mid.", "com.nokia.", "com.siemens.", "com.sonyericsson.", "com.motorola.", "phone.", "" };

	// An instance cannot be constructed.
	private Util() {
	}

	/**
	 * Retrieve one of the color constants
	 * @param which the color index
	 * @return the RGB color
	 */
	public static int getColor(int which) {
		// Index must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
		return colors[which];
	}

	/**
	 * @param imageName the filename prefix
	 * @return the loaded image in PNG format
	 * @exception	ImageLoadException
	 */
	public static Image loadImage(String imageName) throws ImageLoadException {
		try {
			// The name gets a leading slash and a .png suffix, so "board" loads /board.png from
			// the resource root.
			return Image.createImage("/" + imageName + ".png");
		} catch (Exception e) {
			// Every failure, including a missing resource, becomes the same ImageLoadException and
			// the cause is not kept.
			throw new ImageLoadException();
		}
	}

	// Game actions for the number keys 1 to 9
	static private final int[] keyMap ={ Canvas.GAME_A, Canvas.UP, Canvas.GAME_B, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.GAME_C, Canvas.DOWN, Canvas.GAME_D };

	/**
	 * Map a key code to a game action; number keys use the fixed key map
	 */
	public static int mapKey(Canvas canvas, int key) {
		// Relies on KEY_NUM1 to KEY_NUM9 being consecutive codes, so key 1 maps to GAME_A, 5 to
		// FIRE and 9 to GAME_D; 0, * and # go to the device mapping.
		if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
			return keyMap[key - Canvas.KEY_NUM1];
		} else {
			return canvas.getGameAction(key);
		}
	}

	/**
	 * Convert a boolean to a 1 or 0
	 */
	public static int boolToInt(boolean b) {
		if (b) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Convert a number to a boolean (0/nonzero)
	 */
	public static boolean intToBool(int i) {
		if (i == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Pad a string with leading zeros as needed, and return it
	 * @param i the number to pad
	 */
	public static String padTwoDigits(int i) {
		// Pads only up to two characters: 7 gives "07", 123 stays "123" and -5 stays "-5".
		String s = String.valueOf(i);
		while (s.length() < 2) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Produce a byte array from an array of 16-bit values
	 * @param shorts
	 */
	public static byte[] shortsToBytes(short[] shorts) {
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		byte[] result = null;

		// A null array gives null, while an empty array gives an empty byte array.
		if (null != shorts) {
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				for (short s : shorts) {
					// Each value is written big-endian as two bytes, so the result is twice the
					// input length.
					dos.writeShort(s);
				}
				result = baos.toByteArray();
				dos.close();
			} catch (IOException ignore) {
			}
		}

		return result;
	}

	/**
	 * Convert a byte array to a short array
	 * @param bytes the byte array
	 * @param shorts the destination array
	 * @return the number of values read
	 */
	public static int bytesToShorts(byte[] bytes, short[] shorts) {
		int i = 0;

		if (null != bytes) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
				// An odd trailing byte makes readShort throw, which ends the loop with the count
				// of whole values already read. The destination needs at least half as many slots
				// as there are bytes, or this throws ArrayIndexOutOfBoundsException.
				while (dis.available() > 0) {
					shorts[i] = dis.readShort();
					i++;
				}
				dis.close();
			} catch (IOException ignore) {
			}
		}

		return i;
	}

	/**
	 * Produce a byte array from a string
	 * @param str the string
	 */
	public static byte[] stringToBytes(String str) {
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		byte[] result = null;

		if (null != str) {
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// writeUTF adds a two-byte length prefix, so strings that encode to more than
				// 65535 bytes throw and the method returns null.
				dos.writeUTF(str);
				result = baos.toByteArray();
				dos.close();
			} catch (IOException ignore) {
			}
		}

		return result;
	}

	/**
	 * Convert a byte array to a string
	 * @param bytes the byte array
	 * @return the string
	 */
	public static String bytesToString(byte[] bytes) {
		String result = null;

		if (null != bytes) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Expects the layout written by stringToBytes; truncated input returns null.
				result = dis.readUTF();
				dis.close();
			} catch (IOException ignore) {
			}
		}

		return result;
	}

	/**
	 * Convert elapsed time in seconds to a string
	 * @param secs
	 */
	public static String formatTime(int secs) {
		StringBuffer sb = new StringBuffer();

		// Hours appear only from 3600 seconds up and are not padded: 59 gives "00:59" and 3725
		// gives "1:02:05".
		if (secs >= 3600) {
			sb.append(secs / 3600).append(':');
			secs %= 3600;
		}

		sb.append(padTwoDigits(secs / 60)).append(':');
		secs %= 60;

		sb.append(padTwoDigits(secs));

		return sb.toString();
	}

	public static int clamp(int value, int lowerBound, int upperBound) {
		// If lowerBound exceeds upperBound, the result is always upperBound.
		return Math.min(upperBound, Math.max(lowerBound, value));
	}

	/**
	 * Get a phone IMEI from the system properties
	 * @return the IMEI, or null if not found
	 */
	public static String getImei() {
		String imei = null;

		// The prefixes are tried from the last entry back to the first, and the first value that
		// passes wins.
		int i = imeiPrefixes.length;
		while (--i >= 0) {
			String prop = imeiPrefixes[i];

			// try upper and lower case property names
			if (null == (imei = System.getProperty(prop + "IMEI"))) {
				imei = System.getProperty(prop + "imei");
			}

			int len;
			if (imei != null && (len = imei.length()) > 0) {

				// skip leading non digits
				int start = 0;
				// Only leading non-digits are dropped. Characters after the first digit stay and
				// count toward the 15-character test.
				while (start < len && !Character.isDigit(imei.charAt(start))) {
					++start;
				}

				if (start < len) {
					imei = imei.substring(start);
				} else {
					imei = null;
				}

				// IMEI means 15 or more characters
				if (imei == null || imei.length() < 15) {
					imei = null;
				} else {
					break;
				}
			} else {
				imei = null;
			}
		}

		return imei;
	}

	/**
	 * Filter a string to leave only digits
	 * @param str
	 */
	public static String digitsOnly(String str) {
		StringBuffer sb = new StringBuffer();
		char ch;
		int stringLength;
		int i;

		// A null string throws NullPointerException; an empty one returns an empty string.
		stringLength = str.length();
		for (i = 0; i < stringLength; ++i) {
			ch = str.charAt(i);
			if (Character.isDigit(ch)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Filter a string to leave only alphanumeric characters
	 * @param str
	 */
	public static String alphanumericOnly(String str) {
		StringBuffer sb = new StringBuffer();
		char ch;
		int stringLength;
		int i;

		stringLength = str.length();
		for (i = 0; i < stringLength; ++i) {
			ch = str.charAt(i);
			// Only ASCII letters and digits pass, so accented letters are removed.
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Produce a single string where each item is a paragraph (separated by blank lines)
	 * @param paras
	 */
	public static String joinParagraphs(String[] paras) {
		int i;
		StringBuffer sb;
		int imax;

		imax = paras.length;
		// The 50 characters per item is only an initial capacity. An empty array gives an empty
		// string.
		sb = new StringBuffer(50 * imax);
		for (i = 0; i < imax; ++i) {
			if (i > 0) {
				sb.append("\n\n");
			}
			sb.append(paras[i]);
		}

		return sb.toString();
	}

	/**
	 * Shorten text longer than 20 characters to its first 16 and last 3 characters
	 * @param text
	 * @return the text, or null if empty
	 */
	public static String shortenText(String text) {
		final int maxChars = 20;
		int textLength;

		// Null and empty text both return null. Text of 21 or more characters becomes 16 + 3 + 3 =
		// 22 characters: a 30-character text keeps characters 0-15 and 27-29.
		if (null != text && (textLength = text.length()) > 0) {
			if (textLength <= maxChars) {
				return text; // short text
			} else {
				// first 16 + "..." + last 3
				return text.substring(0, maxChars - 4) + "..." + text.substring(textLength - 3, textLength);
			}
		}

		return null;
	}

	/**
	 * Attempt to make a canvas full screen if not already, then find its height
	 * @param canvas
	 * @param origHeight
	 */
	public static int fullScreenHeight(Canvas canvas, int origHeight) {
		// If the reported height has not changed yet, 33 pixels (for heights over 200) or 22 are
		// added as an estimate.
		canvas.setFullScreenMode(true);

		int height = canvas.getHeight();
		if (height == origHeight) {
			// height unchanged: add an estimate of the space gained
			height += (origHeight > 200 ? 33 : 22);
		}

		return height;
	}

	/**
	 * Fill a triangle
	 */
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Check all product information strings against their checksums
	 *
	 * @return true if all values match
	 */
	public static boolean verifyIntegrity() {
		boolean matches = true;

		int imax = infoStrings.length;
		// Every pair is checked, even after a mismatch. Strings and checksums are paired by index,
		// so editing a string needs its checksum recomputed.
		for (int i = 0; i < imax; ++i) {
			if (!checksumMatches(infoStrings[i], infoChecksums[i])) {
				matches = false;
			}
		}
		return matches;
	}

	/**
	 * Compute the hash then check if it matches the test value
	 * @param text the string
	 * @param checksum the test value
	 * @return true if a match
	 */
	private static boolean checksumMatches(String text, int checksum) {
		int sum = 0;
		int imax = text.length();
		for (int i = 0; i < imax; ++i) {
			// Each character code is XORed with its position before summing: "AB" gives (0^65) +
			// (1^66) = 65 + 67 = 132.
			sum += i ^ text.charAt(i);
		}

		if (sum == checksum) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the standard base32 alphabet case-insensitively, A-Z to 0-25 and 2-7 to 26-31. Any
	 * other character gives -1 so callers can reject the code.
	 */
	private static int base32Value(char c) {

		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}

		if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}

		if (c >= '2' && c <= '7') {
			return 26 + (c - '2');
		}

		return -1;
	}

	/**
	 * Extract an activation code with interleaved check characters.
	 * @param code the activation code string
	 * @return the array {x, flags}, or null if invalid
	 */
	public static int[] parseActivationCode(String code) {
		// The code must be exactly 12 characters; a null code throws NullPointerException.
		if (12 != code.length()) {
			return null;
		}

		short xi = 0;
		short ci = 0;
		char[] xChars = new char[8];
		char[] cChars = new char[4];

		// separate activation code
		short i;
		// Indexes 1, 4, 7 and 10 are check characters and the other eight carry x: "ABCDEFGHIJKL"
		// gives check characters B, E, H, K.
		for (i = 0; i < 12; ++i) {
			char c = code.charAt(i);
			if (i % 3 == 1) {
				cChars[ci++] = c;
			} else {
				xChars[xi++] = c;
			}
		}

		int cOffset;
		int cSum;

		// check 0: and get flags word
		short flags = 0;
		// All four check values count toward the sum, but only the first three build flags, with
		// character 0 in the low five bits, giving 15 bits.
		for (cOffset = 3, cSum = 0; cOffset >= 0; --cOffset) {
			int value = base32Value(cChars[cOffset]);
			if (value < 0) {
				return null;
			}
			cSum += value;
			if (cOffset < 3) {
				flags = (short) ((flags << 5) | value);
			}
		}

		// The four values must add up to a multiple of 32.
		if ((cSum & 31) != 0) {
			return null;
		}

		// check 1: and get x
		int xOrd = 0;
		int xSum = 0;
		// The last x character only feeds the checksum. Character 6 is read first, so six more
		// 5-bit shifts keep only its low two bits, at bits 30-31. Its bit 2 would be lost, so it
		// moves to bit 15 of flags.
		for (cOffset = 7; cOffset >= 0; --cOffset) {
			int value = base32Value(xChars[cOffset]);
			if (value < 0) {
				return null;
			}

			xSum += value;
			if (cOffset < 7) {
				if (cOffset == 6 && (value & 0X04) != 0) {
					flags |= (1 << 15);
					value &= 0X03;
				}
				xOrd = (xOrd << 5) | value;
			}
		}

		if ((xSum & 31) != 0) {
			return null;
		}

		int[] ro = new int[2];
		ro[0] = xOrd;
		// With bit 15 set the short is negative, so ro[1] is sign-extended.
		ro[1] = flags;

		return ro;

	}

	/**
	 * Each call to checkCode that gets past the length test overwrites this.
	 */
	public static boolean licensed = false;

	/**
	 * Check the activation code against the device ID
	 *
	 * @param bt1DeviceID the device ID
	 * @param check expected hash value
	 * @param flags flags word from activation code, seeds the generator
	 * @return true if OK
	 */
	public static boolean checkCode(String bt1DeviceID, int check, int flags) {

		int len = bt1DeviceID.length();

		// IDs shorter than 15 characters are rejected without changing licensed.
		if (len < 15) {
			return false;
		}

		// init random seed
		int fi = ~flags & 0xFFFF;
		long seed = (((long) flags) << 16) | fi;
		seed ^= 0X48782A42;
		seed <<= 32;
		seed |= (((long) fi) << 16) | flags;
		seed ^= 0X6F617644;

		Random rnd = new Random(seed);

		int count = 0;
		for (int i = 0; i < len; ++i) {
			// Rotates left by two bits, adds the character, then XORs in the next random value.
			// Character order matters and overflow wraps.
			count = ((count << 2) | (count >>> 30 & 3)) + bt1DeviceID.charAt(i);
			count ^= rnd.nextInt();
		}

		licensed = (check == count);

		return licensed;
	}
}

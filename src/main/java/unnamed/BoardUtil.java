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
 * Helper class for common static methods and constants.
 */
public final class BoardUtil {
    /** About strings checked by isLicensed(). */
    private static final String[] infoStrings = {
        "Hex*Board", "Jane Example", 
        "Sample Software (Country)", "www.sample-software.example", "support@sample-software.example"};
    /** Corresponding checksums of the about strings. */
    private static final int[] infoChecksums = {839, 1517, 2152, 1789, 1995};
    /** Command to exit a screen. */
    public static final Command exitCommand = new Command("Exit", Command.BACK, 12);
    /** Command to quit the application. */
    public static final Command quitCommand = new Command("Quit", Command.CANCEL, 12);
    /** Command to close the current screen. */
    public static final Command closeCommand = new Command("Close", Command.BACK, 12);
    /** Command to cancel some kind of action. */
    public static final Command cancelCommand = new Command("Cancel", Command.BACK, 18);
    /** Command to break the flow of an action. */
    public static final Command breakCommand = new Command("Break", Command.STOP, 18);
    /** Command to pause an action. */
    public static final Command pauseCommand = new Command("Pause", Command.BACK, 18);
    /** Command to resign a game. */
    public static final Command resignCommand = new Command("Resign", Command.BACK, 18);
    /** Command to select something or to move on to the next screen. */
    public static final Command selectCommand = new Command("Select", Command.OK, 15);
    /** Command to accept a proposal. */
    public static final Command acceptCommand = new Command("Accept", Command.OK, 15);
    /** Command to resume something. */
    public static final Command resumeCommand = new Command("Resume", Command.SCREEN, 50);
    static {
        // These commands are constructed but never kept.
        new Command("Refresh", Command.SCREEN, 30);
        new Command("Manually", Command.SCREEN, 50);
    }
    /** Command to save the current state. */
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 50);
    /** Command to delete a saved item. */
    public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 20);
    /** Command to replay a game. */
    public static final Command replayCommand = new Command("Replay", Command.SCREEN, 20);
    /** Command to redo all moves. */
    public static final Command redoAllCommand = new Command("Redo All", Command.SCREEN, 20);
    /** Command to play the game in reverse. */
    public static final Command playReverseCommand = new Command("Play Reverse", Command.SCREEN, 20);
    /** Command to take back a move. */
    public static final Command undoCommand = new Command("Undo", Command.SCREEN, 18);
    /** Command to retake an undone move. */
    public static final Command redoCommand = new Command("Redo", Command.SCREEN, 19);
    /** Command to take a step in a game sequence. */
    public static final Command stepCommand = new Command("Step", Command.SCREEN, 20);
    /** Command to select some kind of help. */
    public static final Command helpCommand = new Command("Help", Command.HELP, 70);
    /** All commands to be used globally. */
    public static final Command[] allCommands = {
        closeCommand, resignCommand, pauseCommand, breakCommand, 
        resumeCommand, saveCommand, quitCommand, replayCommand, stepCommand,
        undoCommand, redoCommand, playReverseCommand, redoAllCommand
    };
    /** Colors selectable by index. */
    private static final int[] colors = {
        0x0000FF,
        0x40B0D0,
        0x35CC35,
        0xFF8000,
        0xFF0080,
        0xC020F0,
    };
    /** Prefixes of the system properties that may hold the IMEI. */
    private static final String[] phonePrefixes = { 
        "com.samsung.", "com.nokia.mid.", "com.nokia.", "com.siemens.", "com.sonyericsson.", "com.motorola.", "phone.", "" };

    /** Set by verifyCode(). */
    public static boolean licensed = false;
    
    /** Can't instantiate. */
    private BoardUtil() {
    }
    
    /**
     * Returns the color value for the given color index.
     */
    public static int colorOf(final int colorIndex) {
        return colors[colorIndex];
    }
    
    /**
     * Creates an image using the given file name (with the extension 
     * ".png" appended), taken from the root of the resources.
     * @throws GameException If the image was not found or cannot be 
     * loaded for any reason.
     */
    public static Image loadImage(final String imageName) throws GameException {
        try {
            return Image.createImage("/" + imageName + ".png");
        } catch (Exception e) {
            throw new GameException();
        }
    }
    
    /** Game actions for the number keys 1 to 9. */
    private static final int[] keyMap = { Canvas.GAME_A, Canvas.UP, Canvas.GAME_B, Canvas.LEFT, 
        Canvas.FIRE, Canvas.RIGHT, Canvas.GAME_C, Canvas.DOWN, Canvas.GAME_D };
    
    /**
     * Maps a key code to a game action; the number keys 1 to 9 use keyMap.
     */
    public static int mapKey(final Canvas canvas, final int key) {
        if (key < Canvas.KEY_NUM1 || key > Canvas.KEY_NUM9) {
            return canvas.getGameAction(key);
        }
        return keyMap[key - Canvas.KEY_NUM1];
    }
    
    public static int boolToInt(final boolean theBoolean) {
        return theBoolean? 1: 0;
    }

    public static boolean intToBool(final int theInt) {
        return (theInt == 0)? false: true;
    }

    public static String twoDigits(final int aNumber) {
        String str = String.valueOf(aNumber);
        while (str.length() < 2) str = '0' + str;
        return str;
    }

    public static byte[] shortsToBytes(final short[] shorts) {
        byte[] bytes = null;
        if (shorts != null) try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(baos);
            for (short some: shorts) {
                os.writeShort(some);
            }
            bytes = baos.toByteArray();
            os.close();
        } catch (IOException ex) {
        }
        return bytes;
    }

    public static int bytesToShorts(final byte[] bytes, final short[] shorts) {
        int count = 0;
        if (bytes != null) try {
            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));
            while (is.available() > 0) {
                shorts[count] = is.readShort();
                count++;
            }
            is.close();
        } catch (IOException ex) { 
        }
        return count;
    }

    public static String formatTime(final int timeSecs) {
        final StringBuffer text = new StringBuffer();
        int remaining = timeSecs;
        if (remaining >= 3600) {
            text.append(remaining / 3600);
            text.append(':');
            remaining %= 3600;
        }
        text.append(twoDigits(remaining / 60));
        text.append(':');
        text.append(twoDigits(remaining % 60));
        return text.toString();
    }
    
    /**
     * Clamps a value into a given range.
     * If the given min > max, max is returned.
     */
    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** 
     * Returns either the IMEI of the phone, or <tt>null</tt> if no system
     * property holds one of at least 15 digits. */
    public static String findImei() {
        String imei = null;
        for (int index = phonePrefixes.length; --index >= 0;) {
            final String prefix = phonePrefixes[index];
            if ((imei = System.getProperty(prefix + "IMEI")) == null) {
                imei = System.getProperty(prefix + "imei");
            }
            int len;
            if (imei != null && (len = imei.length()) > 0) {
                int i = 0;
                while (i < len && !Character.isDigit(imei.charAt(i))) i++;
                if (i < len && (imei = imei.substring(i)).length() >= 15) {
                    return imei;
                }
            }
        }
        return null;
    }
    
    /** Returns only the digits contained in the given text. */
    public static String digitsOnly(final String text) {
        final StringBuffer digitsOnly = new StringBuffer();
        final int len = text.length();
        char one;
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(one = text.charAt(i))) {
                digitsOnly.append(one);
            }
        }
        return digitsOnly.toString();
    }
    
    /** Returns only the ASCII letters and digits; handy to check number of letters in names. */
    public static String alnumOnly(final String text) {
        final StringBuffer letsOnly = new StringBuffer();
        final int len = text.length();
        char curr;
        for (int i = 0; i < len; i++) {
            if ((curr = text.charAt(i)) >= '0' && curr <= '9'
                || curr >= 'A' && curr <= 'Z' || curr >= 'a' && curr <= 'z') {
                letsOnly.append(curr);
            }
        }
        return letsOnly.toString();
    }
    
    /** Joins paragraphs to a single string. */
    public static String joinParagraphs(final String[] paragraphs) {
        final int count = paragraphs.length;
        final StringBuffer joined = new StringBuffer(count * 50);
        for (int i = 0; i < count; i++) {
            if (i > 0) joined.append("\n\n");
            joined.append(paragraphs[i]);
        }
        return joined.toString();
    }
    
    /**
     * Fills a triangle using horizontal lines only.
     * @throws IllegalArgumentException If the triangle has no height.
     */
    public static void fillTriangle(final Graphics graphics,
        int x1, int y1, int x2, int y2, int x3, int y3) throws IllegalArgumentException {
        // order-by-y swapping
        if (y2 < y1) {
            x1 ^= x2; x2 ^= x1; x1 ^= x2;
            y1 ^= y2; y2 ^= y1; y1 ^= y2;
        }
        if (y3 < y1) {
            x1 ^= x3; x3 ^= x1; x1 ^= x3;
            y1 ^= y3; y3 ^= y1; y1 ^= y3;
        }
        if (y3 < y2) {
            x2 ^= x3; x3 ^= x2; x2 ^= x3;
            y2 ^= y3; y3 ^= y2; y2 ^= y3;
        }

        // fx walks the long edge from the top vertex to the bottom vertex
        int fx;
        if (y1 >= y2) {
            // flat top: the short edge runs from the first to the third vertex
            fx = x2;
            x2 = x3;
            y2 = y3;
        } else {
            fx = x1;
        }
        int edgeHeight;
        if ((edgeHeight = y2 - y1) <= 0) throw new IllegalArgumentException();
        int tx = x2 - x1;
        final int fullHeight = y3 - y1;
        int tcx = x3 - fx;
        int sx = 1, scx = 1;
        int t = 0, ft = 0;

        if (tx < 0) {tx = -tx; sx = -1;} 
        if (tcx < 0) {tcx = -tcx; scx = -1;}

        while (y1 < y3) {
            graphics.drawLine(x1, y1, fx, y1);
            final int sum = t + tx;
            x1 += sx * (sum / edgeHeight);
            t = sum % edgeHeight;
            final int fsum = ft + tcx;
            fx += scx * (fsum / fullHeight);
            ft = fsum % fullHeight;
            if (++y1 == y2) {
                // continue along the lower short edge
                t = 0;
                edgeHeight = y3 - y2;
                tx = x3 - x1;
                sx = 1;
                if (tx < 0) {
                    tx = -tx;
                    sx = -1;
                }
            }
        }
        graphics.drawLine(x1, y3, fx, y3);
    }
    
    /**
     * Checks that all about strings match their checksums.
     */
    public static boolean isLicensed() {
        boolean ok = true;
        for (int i = infoStrings.length; --i >= 0;) {
            if (!checksumMatches(infoStrings[i], infoChecksums[i])) {
                ok = false;
            }
        }
        return ok;
    }

    private static boolean checksumMatches(
    final String key, final int checksum) {
        int len = key.length() -1;
        int ord = 0;
        for (int i = len + 1; --i >= 0;) {
            ord += key.charAt(i) ^ i;
        }
        return (ord == checksum);
    }
    
    private static int base32Value(final char letter) {
        int value = -1;
        if (letter >= 'A' && letter <= 'Z') {
            value = letter - 'A';
        }
        else if (letter >= 'a' && letter <= 'z') {
            value = letter - 'a';
        }
        else if (letter >= '2' && letter <= '7') {
            value = 26 + (letter - '2');
        }
        return value;
    }
    
    /**
     * Decodes a 12 character base-32 registration code into two values,
     * or returns <tt>null</tt> if it is malformed.
     */
    public static int[] parseCode(final String code) {
        if (code.length() != 12) return null;
        // every third character, starting with the second, goes to setUp
        final char[] after = new char[8];
        final char[] setUp = new char[4];
        short afterNum = 0, setupNum = 0;
        for (short i = 0; i < 12; i++) {
            final char ch = code.charAt(i);
            if (i % 3 == 1) {
                setUp[setupNum++] = ch;
            } else {
                after[afterNum++] = ch;
            }
        }
        // first do setUp value
        short code2 = 0;
        int checksum = 0;
        for (short i = 3; i >= 0; i--) {
            int setupValue = base32Value(setUp[i]);
            if (setupValue < 0) return null;
            checksum += setupValue;
            if (i < 3) {
                code2 = (short) (code2 << 5 | setupValue);
            }
        }
        // checksum must be divisible by 32
        if ((checksum & 0x1f) != 0) return null;
        int value = 0;
        checksum = 0;
        // then do after value
        for (short j = 7; j >= 0; j--) {
            int afterValue = base32Value(after[j]);
            if (afterValue < 0) return null;
            checksum += afterValue;
            if (j < 7) {
                if (j == 6 && (afterValue & 4) != 0) {
                    code2 |= 0x8000;
                    afterValue &= 3;
                }
                value = value << 5 | afterValue;
            }
        }
        // also checksum must be divisible by 32
        if ((checksum & 0x1f) != 0) return null;
        // both ok
        return new int[] { value, code2 };
    }

    /**
     * Checks the given name against the code value and key, and 
     * remembers the result in <tt>licensed</tt>.
     */
    public static boolean verifyCode(final String name, final int code1, final int key) {
        int len;
        if ((len = name.length()) < 15) return false;
        final int inverted = ~key & 0xffff;
        final Random dummy = new Random((((long) key << 16 | inverted) ^ 0x48782A42L) << 32
            | ((long) inverted << 16 | key) ^ 0x6F617644L);
        int trial = 0;
        for (int k = 0; k < len; k++) {
            trial = (trial << 2 | (trial >>> 30 & 3)) + name.charAt(k) ^ dummy.nextInt();
        }
        return licensed = (code1 == trial);
    }
}

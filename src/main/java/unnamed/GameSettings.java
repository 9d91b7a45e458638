package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameSettings {


	public GameSettings(HSBoard board) {
		this.board = board;
		soundEnabled = true;
		vibrationEnabled = false;
		speed = DEFAULT_PENALTY;
		// useKeys is the inverse of pointer support: keys are on by default only when the canvas
		// reports no pointer events.
		useKeys = !(pointerSupported = board.boardCanvas.hasPointerEvents());
		comment = playerName = "";
		hintsOn = board.boardCanvas.maxNormalBoardSize < 1;
		ruleset = board.supportsAlpha ? 1 : 0;
        extraFlags = ruleset;
		players = 2;
		difficulty = 1;
		lives = 1;
		autoSave = true;
		flipped = false;
		// setLevel reads hintsOn and the board limits, so it must run after hintsOn is assigned.
		setLevel(2, 4);
		// setSlots writes into the existing array, so it has to be allocated first.
		slots = new byte[6];
		setSlots(new byte[]{1, 0, 10, 11});
	}


	/**
	 * Copies at most six entries and zero-fills the rest. For example, {1, 0, 10, 11} becomes {1,
	 * 0, 10, 11, 0, 0}.
	 */
	public final void setSlots(byte[] slots) {
		final int len = slots.length;
		for (int i = 0; i < 6; ++i)
			this.slots[i] = (byte)(i < len ? slots[i] : 0);
	}



	public final void setHintsOn(boolean hintsOn) {
		// Hints can be turned off only when maxNormalBoardSize is at least 0. Otherwise the request is
		// ignored. The level is re-clamped because its cap depends on hintsOn.
		if (hintsOn || (board.boardCanvas.maxNormalBoardSize >= 0)) {
			this.hintsOn = hintsOn;
			setLevel(level, levelCode);
		}
	}


	/**
	 * Caps level at the limit for the current hint mode. The code is clamped between 3 and
	 * maxBaseRows of the capped level. There is no lower bound on level.
	 */
	public final void setLevel(int level, int code) {
		final int maxSize = hintsOn ? board.boardCanvas.maxBoardSize : board.boardCanvas.maxNormalBoardSize;
		this.level = Math.min(level, maxSize);
		this.levelCode = Util.clamp(code, 3, PuzzleController.maxBaseRows(this.level));
	}


	public final int getSlot(int index) {return slots[index];}


	public final void setSlot(int index, int record) {slots[index] = (byte)record;}


	/**
	 * Copies everything except autoSave, ruleset, extraFlags, the note strings and the author
	 * fields, which keep their field defaults.
	 */
	public GameSettings(GameSettings other) {
		board = other.board;
		pointerSupported = other.pointerSupported;
		copyFrom(other);
        copyPreferences(other);
		copySlots(other);
	}


	/**
	 * Values are copied as they are, without re-clamping through setLevel.
	 */
	public final void copyFrom(GameSettings gs) {
		level = gs.level;
		levelCode = gs.levelCode;
		soundEnabled = gs.soundEnabled;
		vibrationEnabled = gs.vibrationEnabled;
		speed = gs.speed;
		hintsOn = gs.hintsOn;
	}


    private final void copyPreferences(GameSettings gs) {
        autoRepeat = gs.autoRepeat;
        useKeys = gs.useKeys;
        players = gs.players;
        difficulty = gs.difficulty;
		flipped = gs.flipped;
		lives = gs.lives;
    }


	/**
	 * A fresh array keeps the copy from sharing slot storage with gs.
	 */
	public final void copySlots(GameSettings gs) {
		slots = new byte[6];
		setSlots(gs.slots);
	}


	/**
	 * Record IDs are handed out in sequence. If id is the next one, addRecord creates it;
	 * otherwise the existing record is overwritten. An id above the next ID is not valid for
	 * setRecord.
	 */
	public static void writeRecord(RecordStore rs, int id, byte[] data)
	throws RecordStoreException {
		if (rs.getNextRecordID() == id) rs.addRecord(data, 0, data.length);
		else rs.setRecord(id, data, 0, data.length);
	}


	/**
	 * Scope bits: 1 settings, 2 preferences, 4 slots, 8 registration, 0x10 last server. A record that does not
	 * exist yet is written whatever the scope, so IDs 1 to 5 are always created in order. On an
	 * empty store, scope 4 still writes all five.
	 */
	public final void save(int scope) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SBSet.dat", true);
			rs.setMode(RecordStore.AUTHMODE_PRIVATE, false);
			if (((scope & 1) != 0) || (rs.getNextRecordID() <= 1))
				writeRecord(rs, 1, encodeSettings());
			if (((scope & 2) != 0) || (rs.getNextRecordID() <= 2))
				writeRecord(rs, 2, encodePreferences());
			if (((scope & 4) != 0) || (rs.getNextRecordID() <= 3))
				writeRecord(rs, 3, encodeSlots());
			if (((scope & 8) != 0) || (rs.getNextRecordID() <= 4))
				writeRecord(rs, 4, encodeRegistration());
			if (((scope & 0x10) != 0) || (rs.getNextRecordID() <= 5))
				writeRecord(rs, 5, encodeLastServer());
		} catch (Exception e) {
			// Failures are shown for three seconds instead of being thrown to the caller.
			AlertForm a = new AlertForm(board, "I/O Error", "Error saving data: " + e.toString());
			board.setScreen(a);
			a.startTimer(3000);
		} finally {
			if (rs != null) try {rs.closeRecordStore();} catch (Exception e) {}
		}
	}


	public final void load() {
		RecordStore rs = null;
		try {
			// With create set to false, a missing store raises RecordStoreNotFoundException and
			// defaults are kept.
			rs = RecordStore.openRecordStore("SBSet.dat", false);
			// Records are decoded in ID order. A failure stops the rest, and fields decoded before
			// it keep their new values.
			decodeSettings(rs.getRecord(1));
			decodePreferences(rs.getRecord(2));
			decodeSlots(rs.getRecord(3));
			decodeRegistration(rs.getRecord(4));
			decodeLastServer(rs.getRecord(5));
		} catch (RecordStoreNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			AlertForm a = new AlertForm(board, "I/O Error", "Error reading data: " + e.toString());
			board.setScreen(a);
			a.startTimer(3000);
		} finally {
			if (rs != null) try {rs.closeRecordStore();} catch (Exception e) {}
		}
	}


	public final byte[] encodeSettings()
	throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Eight bytes: version, reserved, hintsOn, level, levelCode, sound, vibration, speed.
		// write keeps only the low 8 bits.
		os.write(0);
		os.write(0); // RESERVED
		os.write(Util.boolToInt(hintsOn));
		os.write(level);
		os.write(levelCode);
		os.write(Util.boolToInt(soundEnabled));
		os.write(Util.boolToInt(vibrationEnabled));
		os.write(speed);
		final byte[] data = os.toByteArray();
		os.close();
		return data;
	}


	/**
	 * Hints are forced on when the saved level fits only with hints. If maxNormalBoardSize is 5,
	 * maxBoardSize is 10 and 8 is saved, the level becomes 5, then 8. Returns false when even maxBoardSize
	 * is below it.
	 */
	public final boolean decodeSettings(byte[] data)
	throws IOException {
		boolean decodedFully = true;
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(2L); // VERSION + RESERVED
		hintsOn = Util.intToBool(is.read());
		final int savedSize = is.read();
		final int savedRows = is.read();
		setLevel(savedSize, savedRows);
		if ((level < savedSize) && !hintsOn) {
			hintsOn = true;
			setLevel(savedSize, savedRows);
		}
		if (level < savedSize) decodedFully = false;
		soundEnabled = Util.intToBool(is.read());
		vibrationEnabled = Util.intToBool(is.read());
		speed = Util.clamp(is.read(), MIN_PENALTY, MAX_PENALTY);
		is.close();	
		return decodedFully;
	}


    private final byte[] encodePreferences()
    throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Eleven bytes: version, reserved, players, difficulty, autoRepeat, useKeys, flipped,
        // lives, autoSave, ruleset, extraFlags.
        os.write(0);
        os.write(0); // RESERVED
        os.write(players);
        os.write(difficulty);
        os.write(Util.boolToInt(autoRepeat));
        os.write(Util.boolToInt(useKeys));
		os.write(Util.boolToInt(flipped));
		os.write(lives);
		os.write(Util.boolToInt(autoSave));
		os.write(ruleset);
		os.write(extraFlags);
        final byte[] data = os.toByteArray();
        os.close();
        return data;
    }


	private final void decodePreferences(byte[] data)
	throws IOException {
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(2L); // VERSION + RESERVED
		// Only upper caps are applied here: 2 players and difficulty 1.
		players = Math.min(is.read(), MAX_ANIMATION_TYPE);
		difficulty = Math.min(is.read(), 1);
		autoRepeat = Util.intToBool(is.read());
		// The useKeys byte is always consumed so later offsets stay aligned. Without a pointer,
		// the constructor value is kept.
		if (pointerSupported) {
			useKeys = Util.intToBool(is.read());
		} else {
			is.skip(1L); // ignore
		}
		flipped = Util.intToBool(is.read());
		lives = is.read();
		autoSave = Util.intToBool(is.read());
		ruleset = is.read();
		// A record shorter than eleven bytes leaves extraFlags at its current value.
		if (is.available() > 0) {
			extraFlags = is.read();
		}
		is.close();
	}


    private final byte[] encodeRegistration()
    throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(os);
        // Version, reserved, then three modified-UTF strings, with null written as empty.
        dos.write(0);
        dos.write(0); // RESERVED
        writeString(dos, authorName);
        writeString(dos, authorUrl);
        writeString(dos, authorEmail);
        final byte[] data = os.toByteArray();
        dos.close();
        return data;
    }


    private final void decodeRegistration(byte[] data)
    throws IOException {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.skip(2L); // skip version and reserved field
        authorName = readString(dis, null);
        authorUrl = readString(dis, Util.getImei());
        authorEmail = readString(dis, null);
        dis.close();
    }


	private final byte[] encodeLastServer()
	throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(os);
        dos.write(0);
        dos.write(0); // RESERVED
        // Null is written as empty; writeUTF takes at most 65535 encoded bytes.
        writeString(dos, playerName);
        writeString(dos, comment);
        final byte[] data = os.toByteArray();
        dos.close();
        return data;
	}


	private final void decodeLastServer(byte[] data)
	throws IOException {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.skip(2L); // skip version and reserved field
        playerName = dis.readUTF();
        comment = dis.readUTF();
		dis.close();
	}


    private static void writeString(DataOutputStream dos, String string)
    throws IOException {
        dos.writeUTF(string != null ? string : "");
    }


    /**
     * Returns otherwise whenever it is non-null or the stored string is empty. With null
     * otherwise, an empty string reads back as null.
     */
    private static String readString(DataInputStream dis, String otherwise)
    throws IOException {
        final String value = dis.readUTF();
        if ((otherwise != null) || (value.length() == 0)) return otherwise;
        return value;
    }


	/**
	 * Nine bytes: version, two reserved bytes, then the six slots.
	 */
	public final byte[] encodeSlots()
	throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(0);
		os.write(0); // RESERVED
		os.write(0); // RESERVED
		for (int i = 0; i < 6; ++i) {
			os.write(slots[i]);
		}
		final byte[] data = os.toByteArray();
		os.close();
		return data;
	}


	public final void decodeSlots(byte[] data)
	throws IOException {
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(3L); // VERSION + 2 x RESERVED
		for (int i = 0; i < 6; ++i) {
			slots[i] = (byte)is.read();
		}
		is.close();
	}


	private static final int MIN_PENALTY = 1;
    private static final int DEFAULT_PENALTY = 2;
	private static final int MAX_PENALTY = 3;

    private static final int MAX_ANIMATION_TYPE = 2;


	public HSBoard board;
	public boolean pointerSupported;

	public int level, levelCode;
    public boolean useKeys;
	public int speed;
	public boolean soundEnabled, vibrationEnabled;
	public boolean hintsOn;
    public boolean autoRepeat;
    public int players, difficulty;
	public boolean flipped;
	public byte[] slots;
	public String playerName, comment;
	public int lives;
	public boolean autoSave;
	public int ruleset, extraFlags;

    public String authorName = null;
    public String authorUrl = null;
    public String authorEmail = null;

}

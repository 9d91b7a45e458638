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
		showHints = true;
		fastPace = false;
		penalty = DEFAULT_PENALTY;
		// useKeys is the inverse of pointer support: keys are on by default only when the canvas
		// reports no pointer events.
		useKeys = !(pointerSupported = board.boardCanvas.hasPointerEvents());
		lastPort = lastAddress = "";
		fullScreen = board.boardCanvas.maxNormalBoardSize < 1;
		messageEffect = board.supportsAlpha ? 1 : 0;
        menuHighlight = messageEffect;
		animationType = 2;
		animationSpeed = 1;
		substitute = 1;
		discoverable = true;
		autoSave = false;
		// setBoardSize reads fullScreen and the board limits, so it must run after fullScreen is assigned.
		setBoardSize(2, 4);
		// setPlayerTypes writes into the existing array, so it has to be allocated first.
		playerTypes = new byte[6];
		setPlayerTypes(new byte[]{1, 0, 10, 11});
	}


	/**
	 * Copies at most six entries and zero-fills the rest. For example, {1, 0, 10, 11} becomes {1,
	 * 0, 10, 11, 0, 0}.
	 */
	public final void setPlayerTypes(byte[] types) {
		final int len = types.length;
		for (int i = 0; i < 6; ++i)
			this.playerTypes[i] = (byte)(i < len ? types[i] : 0);
	}



	public final void setFullScreen(boolean fullScreen) {
		// Full screen can be turned off only when maxNormalBoardSize is at least 0. Otherwise the
		// request is ignored. The board size is re-clamped because its cap depends on fullScreen.
		if (fullScreen || (board.boardCanvas.maxNormalBoardSize >= 0)) {
			this.fullScreen = fullScreen;
			setBoardSize(boardSize, baseRows);
		}
	}


	/**
	 * Caps size at the limit for the current screen mode. The rows are clamped between 3 and
	 * maxBaseRows of the capped size. There is no lower bound on size.
	 */
	public final void setBoardSize(int size, int rows) {
		final int maxSize = fullScreen ? board.boardCanvas.maxBoardSize : board.boardCanvas.maxNormalBoardSize;
		this.boardSize = Math.min(size, maxSize);
		this.baseRows = Util.clamp(rows, 3, PuzzleController.maxBaseRows(this.boardSize));
	}


	public final int getPlayerType(int index) {return playerTypes[index];}


	public final void setPlayerType(int index, int record) {playerTypes[index] = (byte)record;}


	/**
	 * Copies everything except discoverable, messageEffect, menuHighlight, the note strings and the author
	 * fields, which keep their field defaults.
	 */
	public GameSettings(GameSettings other) {
		board = other.board;
		pointerSupported = other.pointerSupported;
		copyFrom(other);
        copyPreferences(other);
		copyPlayerTypes(other);
	}


	/**
	 * Values are copied as they are, without re-clamping through setBoardSize.
	 */
	public final void copyFrom(GameSettings gs) {
		boardSize = gs.boardSize;
		baseRows = gs.baseRows;
		showHints = gs.showHints;
		fastPace = gs.fastPace;
		penalty = gs.penalty;
		fullScreen = gs.fullScreen;
	}


    private final void copyPreferences(GameSettings gs) {
        showPaths = gs.showPaths;
        useKeys = gs.useKeys;
        animationType = gs.animationType;
        animationSpeed = gs.animationSpeed;
		autoSave = gs.autoSave;
		substitute = gs.substitute;
    }


	/**
	 * A fresh array keeps the copy from sharing slot storage with gs.
	 */
	public final void copyPlayerTypes(GameSettings gs) {
		playerTypes = new byte[6];
		setPlayerTypes(gs.playerTypes);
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
	 * Scope bits: 1 settings, 2 preferences, 4 player types, 8 registration, 0x10 last server. A
	 * record that does not exist yet is written whatever the scope, so IDs 1 to 5 are always
	 * created in order. On an empty store, scope 4 still writes all five.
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
				writeRecord(rs, 3, encodePlayerTypes());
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
			decodePlayerTypes(rs.getRecord(3));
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
		// Eight bytes: version, reserved, fullScreen, boardSize, baseRows, showHints, fastPace,
		// penalty.
		// write keeps only the low 8 bits.
		os.write(0);
		os.write(0); // RESERVED
		os.write(Util.boolToInt(fullScreen));
		os.write(boardSize);
		os.write(baseRows);
		os.write(Util.boolToInt(showHints));
		os.write(Util.boolToInt(fastPace));
		os.write(penalty);
		final byte[] data = os.toByteArray();
		os.close();
		return data;
	}


	/**
	 * Full screen is forced on when the saved size fits only in full screen. If maxNormalBoardSize
	 * is 5, maxBoardSize is 10 and 8 is saved, the size becomes 5, then 8. Returns false when even
	 * maxBoardSize is below it.
	 */
	public final boolean decodeSettings(byte[] data)
	throws IOException {
		boolean decodedFully = true;
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(2L); // VERSION + RESERVED
		fullScreen = Util.intToBool(is.read());
		final int savedSize = is.read();
		final int savedRows = is.read();
		setBoardSize(savedSize, savedRows);
		if ((boardSize < savedSize) && !fullScreen) {
			fullScreen = true;
			setBoardSize(savedSize, savedRows);
		}
		if (boardSize < savedSize) decodedFully = false;
		showHints = Util.intToBool(is.read());
		fastPace = Util.intToBool(is.read());
		penalty = Util.clamp(is.read(), MIN_PENALTY, MAX_PENALTY);
		is.close();	
		return decodedFully;
	}


    private final byte[] encodePreferences()
    throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Eleven bytes: version, reserved, animationType, animationSpeed, showPaths, useKeys,
        // autoSave, substitute, discoverable, messageEffect, menuHighlight.
        os.write(0);
        os.write(0); // RESERVED
        os.write(animationType);
        os.write(animationSpeed);
        os.write(Util.boolToInt(showPaths));
        os.write(Util.boolToInt(useKeys));
		os.write(Util.boolToInt(autoSave));
		os.write(substitute);
		os.write(Util.boolToInt(discoverable));
		os.write(messageEffect);
		os.write(menuHighlight);
        final byte[] data = os.toByteArray();
        os.close();
        return data;
    }


	private final void decodePreferences(byte[] data)
	throws IOException {
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(2L); // VERSION + RESERVED
		// Only upper caps are applied here: animationType 2 and animationSpeed 1.
		animationType = Math.min(is.read(), MAX_ANIMATION_TYPE);
		animationSpeed = Math.min(is.read(), 1);
		showPaths = Util.intToBool(is.read());
		// The useKeys byte is always consumed so later offsets stay aligned. Without a pointer,
		// the constructor value is kept.
		if (pointerSupported) {
			useKeys = Util.intToBool(is.read());
		} else {
			is.skip(1L); // ignore
		}
		autoSave = Util.intToBool(is.read());
		substitute = is.read();
		discoverable = Util.intToBool(is.read());
		messageEffect = is.read();
		// A record shorter than eleven bytes leaves menuHighlight at its current value.
		if (is.available() > 0) {
			menuHighlight = is.read();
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
        writeString(dos, lastAddress);
        writeString(dos, lastPort);
        final byte[] data = os.toByteArray();
        dos.close();
        return data;
	}


	private final void decodeLastServer(byte[] data)
	throws IOException {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.skip(2L); // skip version and reserved field
        lastAddress = dis.readUTF();
        lastPort = dis.readUTF();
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
	 * Nine bytes: version, two reserved bytes, then the six player types.
	 */
	public final byte[] encodePlayerTypes()
	throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(0);
		os.write(0); // RESERVED
		os.write(0); // RESERVED
		for (int i = 0; i < 6; ++i) {
			os.write(playerTypes[i]);
		}
		final byte[] data = os.toByteArray();
		os.close();
		return data;
	}


	public final void decodePlayerTypes(byte[] data)
	throws IOException {
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(3L); // VERSION + 2 x RESERVED
		for (int i = 0; i < 6; ++i) {
			playerTypes[i] = (byte)is.read();
		}
		is.close();
	}


	private static final int MIN_PENALTY = 1;
    private static final int DEFAULT_PENALTY = 2;
	private static final int MAX_PENALTY = 3;

    private static final int MAX_ANIMATION_TYPE = 2;


	public HSBoard board;
	public boolean pointerSupported;

	public int boardSize, baseRows;
    public boolean useKeys;
	public int penalty;
	public boolean showHints, fastPace;
	public boolean fullScreen;
    public boolean showPaths;
    public int animationType, animationSpeed;
	public boolean autoSave;
	public byte[] playerTypes;
	public String lastAddress, lastPort;
	public int substitute;
	public boolean discoverable;
	public int messageEffect, menuHighlight;

    public String authorName = null;
    public String authorUrl = null;
    public String authorEmail = null;

}

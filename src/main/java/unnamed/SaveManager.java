package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages game persistence and the undo/redo move history stack.
 *
 * <h3>Undo/redo</h3>
 * Each call to {@link #snapshot(int, short[])} serialises a move path
 * into a byte array and pushes it onto the history stack.
 * Calling {@link #undo()} steps backwards one entry and re-decodes the
 * snapshot; {@link #redo()} steps forward again. Taking a new snapshot
 * while redo history exists truncates the forward history.
 *
 * <h3>Persistence</h3>
 * A save file is a {@link RecordStore} named {@code <slot>.sav}.
 * Record layout:
 * <pre>
 *   record 1       : 4 bytes, game phase at offset 1
 *   record 2       : game settings blob
 *   record 3       : player-type blob
 *   records 4+     : player records, then snapshot records
 *   final record   : header (encoded short array)
 * </pre>
 * The header short-array layout is:
 * <pre>
 *   [0]  record index of game settings blob
 *   [1]  record index of first player record
 *   [2]  record index of first snapshot
 *   [3]  unused (0)
 *   [4]  player count
 *   [5]  snapshot count
 *   [6]  history cursor (undo depth)
 *   [7]  unused (0)
 * </pre>
 */
public final class SaveManager
{
	/** Maximum length of a display name, leaving room for the ".sav" suffix. */
	public static final int MAX_NAME_LENGTH = 32 - ".sav".length();

	public Game game;

	/** History stack of board snapshots. */
	public Vector history;

	/** Current undo/redo cursor (== index of the next snapshot to redo). */
	public int cursor;

	/** Phase byte read from the last loaded save, or -1 if none has been loaded. */
	public int loadedState;

	/** Creates a SaveManager for the given game state. */
	public SaveManager(Game g) {
		this.game = g;
		history = new Vector();
		cursor = 0;
		loadedState = -1;
	}

	/* -------------------------------------------------------------- */
	/* history / undo-redo stack                                       */
	/* -------------------------------------------------------------- */

	/** Resets the undo cursor to the beginning of the history. */
	public final void resetCursor() {
		cursor = 0;
	}

	/**
	 * Encodes {@code path} for {@code side} as a path record and pushes the
	 * result as a new snapshot. The forward history (redo entries) is
	 * discarded.
	 *
	 * @return the encoded byte array, or {@code null} on I/O error
	 */
	public final byte[] snapshot(int side, short[] path) {
		try {
			byte[] encoded = PathRecord.encode(game, side, path);
			pushSnapshot(encoded);
			return encoded;
		} catch (IOException ioe) {
			return null;
		}
	}

	/** Pushes a raw snapshot byte array and discards any forward history. */
	private void pushSnapshot(byte[] snapshot) {
		/* kill rerecord */
		for (int i = history.size() - 1; i >= cursor; i--) {
			history.removeElementAt(i);
		}
		/* store and move forward */
		history.addElement(snapshot);
		cursor++;
	}

	/**
	 * Steps the cursor back one snapshot and returns the snapshot decoded
	 * as a {@link PathRecord}, or {@code null} if the cursor is at the start.
	 */
	public final PathRecord undo() {
		if (cursor > 0) {
			try {
				/* --- decode snapshot --- */
				byte[] data = (byte[]) history.elementAt(--cursor);
				return PathRecord.decode(game, data);
			} catch (IOException ioe) {
				return null;
			}
		} else return null; /* up against beginning of history */
	}

	/**
	 * Steps the cursor forward one snapshot and returns the snapshot decoded
	 * as a {@link PathRecord}, or {@code null} if the cursor is at the end.
	 */
	public final PathRecord redo() {
		if (cursor < historySize()) {
			try {
				/* --- decode snapshot --- */
				PathRecord rec = PathRecord.decode(game, (byte[]) history
						.elementAt(cursor++));
				return rec;
			} catch (IOException ioe) {
				return null;
			}
		} else return null; /* up against end of history */
	}

	/**
	 * Returns the snapshot at the current cursor position and advances the
	 * cursor, like a forward iterator. Returns {@code null} at end of
	 * history.
	 */
	public final byte[] nextSnapshot() {
		if (cursor < history.size()) {
			return (byte[]) history.elementAt(cursor++);
		}
		return null;
	}

	/**
	 * Returns the snapshot at the given index decoded as a {@link PathRecord},
	 * or {@code null} if the index is out of range.
	 */
	public final PathRecord snapshotAt(int slot) {
		if ((slot >= 0) && (slot < history.size())) {
			try {
				PathRecord rec = PathRecord.decode(game, (byte[]) history
						.elementAt(slot));
				return rec;
			} catch (IOException ioe) {
				return null;
			}
		} else return null;
	}

	/** Returns true if an undo step is available. */
	public final boolean canUndo() {
		return (cursor > 0);
	}

	/** Returns true if a redo step is available. */
	public final boolean canRedo() {
		return (cursor < history.size());
	}

	/* -------------------------------------------------------------- */
	/* save / load                                                      */
	/* -------------------------------------------------------------- */

	/**
	 * Saves the complete session (phase, settings, player states, and
	 * history) to the RecordStore identified by {@code slot} plus the
	 * {@code .sav} suffix.
	 *
	 * @param dialogHost
	 *            board used to show an error dialog on failure
	 * @param slot
	 *            record-store name; {@code null} uses {@code "__Autosave__"}
	 * @return {@code true} on success
	 */
	public final boolean save(HSBoard dialogHost, String slot,
			SettingsStore settings) {
		RecordStore rs = null;
		/* --- normalize slot name --- */
		boolean ok = true;
		if (slot == null) {
			slot = "__Autosave__";
		}
		slot = slot + ".sav";
		int i = 0;
		/* --- open/create the record store --- */
		try {
			rs = RecordStore.openRecordStore(slot, true);
			/* --- gather counts and allocate header buffer --- */
			int playerCount = game.playerCount;
			int snapshotCount = historySize();
			short[] header = new short[8];
			/* blank it to start */
			for (i = 0; i < header.length; i++)
				header[i] = 0;
			/* --- write phase record (record 1) --- */
			byte[] record = new byte[4];
			record[0] = 0;
			record[1] = (byte) game.phase;
			record[2] = record[3] = 0;
			int recId = 1;
			SettingsStore.writeRecord(rs, recId++, record);
			header[0] = (short) recId;
			/* --- write game settings record (record 2) --- */
			record = settings.encodeGame();
			SettingsStore.writeRecord(rs, recId++, record);
			/* --- write player-type blob (record 3) --- */
			record = settings.encodePlayerTypes();
			SettingsStore.writeRecord(rs, recId++, record);
			header[1] = (short) recId;
			/* --- write player records --- */
			for (i = 0; i < playerCount; i++) {
				/* write player info */
				record = encodePlayer(game.getPlayer(i));
				SettingsStore.writeRecord(rs, recId++, record);
			}
			header[2] = (short) recId;
			/* --- write snapshot records --- */
			for (i = 0; i < snapshotCount; i++) {
				record = (byte[]) history.elementAt(i);
				SettingsStore.writeRecord(rs, recId++, record);
			}
			header[4] = (short) playerCount;
			header[5] = (short) snapshotCount;
			header[6] = (short) cursor;
			/* --- encode and write header record --- */
			record = BoardUtil.shortsToBytes(header);
			recId = Math.max(recId, rs.getNextRecordID() - 1);
			SettingsStore.writeRecord(rs, recId, record);
		} /* end: outer try block */
		catch (Exception ioe) {
			/* --- show error --- */
			MessageForm dlg = new MessageForm(dialogHost, "I/O Error",
					"Error saving data: " + ioe.toString());
			dialogHost.replaceScreen(dlg);
			dlg.startTimer(3000);
			ok = false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					;
				}
			}
		}
		return ok;
	}

	/**
	 * Loads the save identified by {@code slot}, applies its settings and
	 * replaces the snapshot history with the saved one.
	 *
	 * @param slot
	 *            record-store name; {@code null} uses {@code "__Autosave__"}
	 * @return {@code true} on success
	 */
	public final boolean load(String slot, SettingsStore settings) {
		RecordStore rs = null;
		/* --- normalize slot name --- */
		boolean ok = true;
		if (slot == null) {
			slot = "__Autosave__";
		}
		/* --- open the record store --- */
		try {
			rs = RecordStore.openRecordStore(slot + ".sav", false);
			/* --- read the header record (the last record) --- */
			short header[] = readHeader(rs);
			loadedState = rs.getRecord(1)[1];
			short startRec = header[0];
			short startHistory = header[2];
			int historyEnd = startHistory + header[5];
			settings.decodeGame(rs.getRecord(startRec));
			settings.decodePlayerTypes(rs.getRecord(startRec + 1));
			/* --- reconstruct the snapshot history --- */
			history.removeAllElements();
			int recId = startHistory;
			while (recId < historyEnd) {
				history.addElement(rs.getRecord(recId++));
			}
		} /* end: try to read record store */
		catch (Exception ioe) {
			ok = false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}
		}
		return ok;
	}

	/**
	 * Serialises the side, last-move, name, and timestamp fields of
	 * {@code player} into a byte array for storage in player records.
	 *
	 * @param player
	 *            the player state to serialise
	 * @return the encoded byte array, or {@code null} on I/O error
	 */
	private static byte[] encodePlayer(GameState player) {
		try {
			byte[] returnval;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(player.seat);
			out.writeByte(player.replacedKind);
			out.writeUTF(player.name);
			out.writeLong(player.timestamp);
			returnval = bos.toByteArray();
			out.close();
			return returnval;
		} catch (IOException ioe) {
			return null;
		}
	}

	private static short[] readHeader(RecordStore rs) throws Exception {
		short[] header = new short[8];
		/* --- read the header record (the last record) --- */
		int recId = rs.getNextRecordID();
		if (recId < 4) {
			throw new IOException();
		}
		byte[] headerRecord = rs.getRecord(recId - 1);
		/* --- decode the header --- */
		BoardUtil.bytesToShorts(headerRecord, header);
		return header;
	}

	/* -------------------------------------------------------------- */
	/* list, delete, etc                                                     */
	/* -------------------------------------------------------------- */

	/**
	 * Re-creates the player information saved in {@code slot} onto
	 * {@code g}.
	 *
	 * @param slot
	 *            the save slot to read from, without {@code ".sav"};
	 *            {@code null} uses {@code "__Autosave__"}
	 * @return {@code true} on success
	 */
	public static boolean restoreSession(Game g, String slot) {
		short[] header;
		RecordStore rs = null;
		boolean returnval = true;
		if (slot == null) {
			slot = "__Autosave__";
		}
		/* --- open the record store --- */
		try {
			rs = RecordStore.openRecordStore(slot + ".sav", false);
			/* --- read the header record --- */
			header = readHeader(rs);
			int recId = header[1], players = header[4];
			for (int k = 0; k < players; k++) {
				applyRecord(g, rs.getRecord(recId + k));
			}
		} catch (Exception e) {
			returnval = false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				;
			}
		}
		return returnval;
	}

	/**
	 * Applies one saved player record to the matching player of {@code g}.
	 *
	 * @param bs
	 *            the byte array to decode
	 * @return {@code false} on I/O error
	 */
	private static boolean applyRecord(Game g, byte[] bs) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					bs));
			/* --- populate player fields from decoded data --- */
			int index;
			index = g.indexOfSeat(in.readByte());
			if (index >= 0) {
				GameState player = g.getPlayer(index);
				byte replacedType;
				if (((replacedType = in.readByte()) >= 0) && (player.replacedKind < 0)) {
					g.replacePlayerWithAi(index);
				}
				player.name = in.readUTF();
				if (in.available() >= 4) {
					player.timestamp = in.readLong();
				}
			}
			in.close();
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes the record store {@code name} plus the {@code .sav} suffix.
	 *
	 * @param name
	 *            the save name
	 * @return {@code true} if the record store was successfully deleted
	 */
	public static boolean deleteSave(String name) {
		try {
			RecordStore.deleteRecordStore(name + ".sav");
		} catch (RecordStoreException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a list of all save files in the application database, sorted
	 * alphabetically ignoring case.
	 *
	 * @param showAutosave true if the autosave file should be in the list
	 * @return the list in sorted order, or {@code null} if there is none
	 */
	public static String[] listSaves(boolean showAutosave) {
		String[] recordStores;
		if ((recordStores = RecordStore.listRecordStores()) == null) {
			return null;
		}
		/* --- filter names with .sav extension and sort them --- */
		String name;
		Vector names = new Vector();
		int count = 0;
		int suffixLength = ".sav".length();
		int storeCount = recordStores.length;
		for (int k = 0; k < storeCount; k++) {
			alpha: {
				int l = (name = recordStores[k]).length();
				if ((l <= suffixLength) || (name.substring(l - suffixLength, l).
						compareTo(".sav") != 0))
					break alpha;
				name = name.substring(0, l - suffixLength);
				String nameUp = name.toUpperCase();
				if (!showAutosave) {
					if (name.compareTo("__Autosave__") == 0) {
						continue;
					}
				}
				l = 0;
				while ((l < count)
						&& (((String) names.elementAt(l)).toUpperCase().
						compareTo(nameUp) < 0)) {
					l++;
				}
				names.insertElementAt(name, l);
				count++;
			}
		}
		/* --- transfer to array in proper order --- */
		if ((count = names.size()) == 0) {
			return null;
		}
		String[] returnval = new String[count];
		for (int k = 0; k < count; k++) {
			returnval[k] = (String) names.elementAt(k);
		}
		return returnval;
	}

	private int historySize() {
		return history.size();
	}
}

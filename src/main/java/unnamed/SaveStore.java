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
 * Undo/redo history of encoded game states, plus the save, load and list operations on ".sav"
 * record stores.
 */
public final class SaveStore {
  /**
   * Maximum length of a saved-game name.
   *
   * Record-store names are limited to 32 characters.
   * Four of them are reserved for the file extension,
   * which leaves 28 for the game name itself.
   */
  public static final int MAX_NAME_LENGTH = 32 - ".sav".length();

  // Back-pointer
  public PuzzleController owner;

  // History of saved states; each Vector entry is a byte array representing one state.
  // They are kept as byte arrays, so that they can be stored directly as RMS records.
  public Vector records;

  // Current position in the history.
  public int position;

  // Outcome read from the first record of the last loaded save.
  public int loadedOutcome;

  // Constructor. Creates a storage manager bound to a parent puzzle controller.
  public SaveStore(PuzzleController parent) {
    owner = parent;
    records = new Vector();
    position = 0;
    // -1 until a save has been loaded.
    loadedOutcome = -1;
  }

  // Reset the record pointer.
  public final void resetPosition() {
    position = 0;
  }

  // Encode the given data, push it as a record in this history,
  // and return the encoded byte array.
  public final byte[] snapshot(int origin, short[] path) {
    try {
      // Encode the data to a record
      byte[] data = CodedRoute.encode(owner, origin, path);

      // Only reached when encoding succeeded, so a failed snapshot leaves the history and position
      // unchanged.
      pushRecord(data);
      return data;
    } catch (IOException exception) {
      return null;
    }
  } // end snapshot()

  // Push a byte-array record onto the history.
  public final void pushRecord(byte[] data) {
    // Remove records following the current position.
    for (int i = count() - 1; i >= position; --i)
      records.removeElementAt(i);

    // Insert the new record, and update the position.
    records.addElement(data);
    // After a push the position always equals the record count, so canRedo() is false until an
    // undo.
    position++;
  }

  // Undo and return the previous record; return null if there is none.
  public final CodedRoute undo() {
    // Position 0 means the history is empty or fully undone.
    if (position <= 0)
      return null;

    try {
      // Steps back first, then decodes the record at the new position, so the first undo after a
      // push returns the record just pushed. The position stays moved even if decoding fails.
      return CodedRoute.decode(owner, (byte[])records.elementAt(--position));
    } catch (IOException exception) {
      return null;
    }
  }

  // Redo and return the next record; return null if there isn't any.
  public final CodedRoute redo() {
    if (position >= count())
      return null;

    try {
      // The position advances even when decoding fails.
      return CodedRoute.decode(owner, (byte[])records.elementAt(position++));
    } catch (IOException exception) {
      return null;
    }
  }

  // Return the raw bytes of the next record and advance the position;
  // return null if there isn't any.
  public final byte[] nextBytes() {
    if (position >= count())
      return null;
    // Returned undecoded, ready to be written or sent as-is.
    return (byte[])records.elementAt(position++);
  }

  // Decode the record at the given index, and return it.
  public final CodedRoute getSnapshot(int index) {
    // Random access that leaves the position untouched.
    if (index < 0 || index >= count())
      return null;

    try {
      return CodedRoute.decode(owner, (byte[])records.elementAt(index));
    } catch (IOException exception) {
      return null;
    }
  } // end getSnapshot()

  // Return true if there is a record before the current position.
  public final boolean canUndo() {
    return (position > 0);
  }

  // Return true if there is a record after the current position.
  public final boolean canRedo() {
    return (position < count());
  }

  // Save this storage manager.
  public final boolean save(HSBoard board, String name, GameSettings settings) {
    // Stays null if opening fails, so the finally block only closes a store that was opened.
    RecordStore store = null;

    // Substitute default name
    if (name == null)
      name = "__Autosave__";
    // MAX_NAME_LENGTH leaves room for this suffix within the 32-character store-name limit.
    String fileName = name + ".sav";

    // Open the file
    try {
      store = RecordStore.openRecordStore(fileName, true);
      int numSlots = owner.slotCount;
      int numRecords = count();

      // Prepare the index block and the first record.
      short[] info = new short[8];
      for (int i = 0; i < 8; ++i)
        info[i] = 0;
      byte[] stateRecord = new byte[4];
      stateRecord[0] = 0;
      // Stored as one byte, so levels outside -128..127 wrap. load() reads it back sign-extended,
      // so 200 comes back as -56.
      stateRecord[1] = (byte)owner.outcome;
      stateRecord[2] = stateRecord[3] = 0;

      /*
       * Records are written in this order:
       *
       *   1. Alert level
       *   2. Game settings
       *   3. Game slots
       *   4. One record per cell
       *   5. History records
       *   6. Index of the above, as shorts
       */

      int recordNumber = 1;

      // Record 1: alert level.
      info[0] = 2;
      // Fixed layout: record 1 is the outcome, records 2-3 hold settings and slots, cells
      // start at 4. load() reads info[0] and restoreRecords() reads info[1].
      info[1] = 4;
      GameSettings.writeRecord(store, recordNumber++, stateRecord);

      // Records 2-3: game settings and slots
      byte[] settingBuffer = settings.encodeSettings();
      GameSettings.writeRecord(store, recordNumber++, settingBuffer);
      settingBuffer = settings.encodePlayerTypes();
      GameSettings.writeRecord(store, recordNumber++, settingBuffer);

      // Cell records
      for (int i = 0; i < numSlots; ++i) {
        byte[] buffer = encodePlayer(owner.getPlayer(i));
        GameSettings.writeRecord(store, recordNumber++, buffer);
      }
      // The first history record comes right after the cells. With 6 slots the cells use records
      // 4-9 and history starts at 10.
      info[2] = (short)recordNumber;

      // History records
      for (int i = 0; i < numRecords; ++i) {
        byte[] entry = (byte [])records.elementAt(i);
        GameSettings.writeRecord(store, recordNumber++, entry);
      }

      // One last record with the counts
      info[4] = (short)numSlots;
      info[5] = (short)numRecords;
      info[6] = (short)position;
      byte[] indexRecord = Util.shortsToBytes(info);
      // readHeader() reads record getNextRecordID() - 1, so the index must have the highest ID.
      // With 6 slots and 5 history entries in a new store, records 1-15 hold data and the index
      // goes to 16.
      GameSettings.writeRecord(store, Math.max(recordNumber, store.getNextRecordID() - 1), indexRecord);
    } catch (Exception exception) {
      // Any failure shows a 3-second alert and returns false. Records already written stay in the
      // store.
      AlertForm alert = new AlertForm(board, "I/O Error", "Error saving data: " + exception.toString());
      board.setScreen(alert);
      alert.startTimer(3000);
      return false;
    } finally {
      // Close files, allowing exceptions to be ignored.
      try {
        // Runs on both success and failure.
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception exception) { }
    }
    return true;
  } // end save(HSBoard, String, GameSettings)

  // Load this storage manager.
  public final boolean load(String fileName, GameSettings settings) {
    RecordStore store = null;

    // Substitute default name
    if (fileName == null)
      fileName = "__Autosave__";
    boolean success = false;

    // Open the file
    try {
      // Read the index data.
      store = RecordStore.openRecordStore(fileName + ".sav", false);
      // Throws if the store has fewer than three records.
      short[] controlData = readHeader(store);

      // Prepare to read in the records.
      loadedOutcome = store.getRecord(1)[1];
      short       settingsStart = controlData[0];
      short       snapshotsStart = controlData[2];
      int         snapshotsEnd = snapshotsStart + controlData[5];

      // Settings at info[0], slots right after them.
      settings.decodeSettings(store.getRecord(settingsStart));
      settings.decodePlayerTypes(store.getRecord(settingsStart + 1));
      // The old history is cleared only once settings and slots are decoded. A later read failure
      // leaves it partly refilled and returns false.
      records.removeAllElements();
      for (int i = snapshotsStart; i < snapshotsEnd; ++i)
        records.addElement(store.getRecord(i));
      // Every exception above is swallowed, so false is the only sign of failure.
      success = true;
    } catch (Exception exception) {
    }

    // Close files, allowing exceptions to be ignored.
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception exception) { }

    return success;
  } // end load(String, GameSettings)

  // Encode a player to a byte array.
  public static byte[] encodePlayer(Mode cell) {
    // Layout: seat byte, replaced-type byte, UTF title, long playTime. applyRecord() reads the
    // fields in this same order.
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(byteStream);
      writer.writeByte(cell.seat);
      writer.writeByte(cell.replacedType);
      writer.writeUTF(cell.title);
      writer.writeLong(cell.playTime);
      // The array is taken before close().
      byte[] result = byteStream.toByteArray();
      writer.close();
      return result;
    } catch (IOException exception) {
      return null;
    }
  } // end encodePlayer(Mode)

  // Read the index data from the last record of an open record store.
  private static short[] readHeader(RecordStore store)
  throws Exception {
    // A complete save has at least records 1-3 plus the index, so a lower next ID cannot hold one.
    int nextID = store.getNextRecordID();
    if (nextID < 4)
      throw new IOException();
    short[] controlData = new short[8];
    byte[] controlRecord = store.getRecord(nextID - 1);
    // Fills all eight shorts written by save().
    Util.bytesToShorts(controlRecord, controlData);
    return controlData;
  }

  // Read board configuration from the contents of a record store.
  public static boolean restoreRecords(PuzzleController controller, String fileName) {
    boolean success = false;

    // Open the file
    RecordStore store = null;
    if (fileName == null)
      fileName = "__Autosave__";
    try {
      // Read the index data.
      store = RecordStore.openRecordStore(fileName + ".sav", false);
      short[] controlData = readHeader(store);

      // Get the cell records, and read them in.
      short cellsStart = controlData[1];
      // The cell count comes from the file, not from the controller's current slot count.
      short numSlots = controlData[4];

      for (int i = 0; i < numSlots; ++i) {
        byte[] blockData = store.getRecord(cellsStart + i);
        // A record that fails to apply does not stop the loop, and success stays true.
        applyRecord(controller, blockData);
      }

      success = true;
    } catch (Exception exception) { }

    // Close files, allowing exceptions to be ignored.
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception exception) { }

    return success;
  }

  // Apply content stored in a record.
  public static boolean applyRecord(PuzzleController controller, byte[] blockData) {
    try {
      DataInputStream blockReader = new DataInputStream(new ByteArrayInputStream(blockData));

      // Cells are matched by their stored index. An unknown index skips the rest of the record but
      // still returns true.
      int index = controller.indexOfSeat(blockReader.readByte());
      if (index >= 0) {
        Mode cell = controller.getPlayer(index);
        byte replacedType = blockReader.readByte();
        if (replacedType >= 0 && cell.replacedType < 0) {
          if (!(controller.hosting))
            controller.makeRemote(index);
          else
            controller.replaceWithComputer(index);
        }
        cell.title = blockReader.readUTF();
        // A record that ends after the title leaves the cell's playTime unchanged.
        if (blockReader.available() >= 4)
          cell.playTime = blockReader.readLong();
      }
      blockReader.close();
      return true;
    } catch (IOException exception) {
    }

    return false;
  }

  // Delete a save file, returning true if successful.
  public static boolean delete(String fileName) {
    try {
      // true also tells saveNamed() that a file of that name existed.
      RecordStore.deleteRecordStore(fileName + ".sav");
      return true;
    } catch (RecordStoreException exception) {
      return false;
    }
  }

  // List saved games.
  public static String[] listSaves(boolean allFiles) {
    // null when the MIDlet has no record stores.
    String[] rawArray = RecordStore.listRecordStores();
    if (rawArray == null) return null;

    // Save the result array to a Vector, where it's easier to insert elements.
    // Unless all files are requested, ignore the autosave file.
    Vector resultVector = new Vector();
    String fileName, fileTitle;
    int numElements = 0;
    int rawLength = rawArray.length;
    int suffixLength = ".sav".length();

    for (int i = 0; i < rawLength; ++i) {
      // Check the extension.
      fileName = rawArray[i];
      int nameLength = fileName.length();
      // A name that is only ".sav" or shorter is skipped.
      if (nameLength <= suffixLength)
        continue;
      if (fileName.substring(nameLength - suffixLength, nameLength).compareTo(".sav") != 0)
        continue;

      // Skip the autosave file.
      fileName = fileName.substring(0, nameLength - suffixLength);
      // The uppercased title is the sort key, so the list is ordered case-insensitively.
      fileTitle = fileName.toUpperCase();
      if (!allFiles && (fileName.compareTo("__Autosave__") == 0))
        continue;

      // Find the insertion point.
      int ins = 0;
      // Insertion sort: the scan stops at the first title not less than the new one, so an equal
      // title is placed before existing equal ones.
      while ((ins < numElements)
        && (((String)resultVector.elementAt(ins)).toUpperCase().compareTo(fileTitle) < 0))
        ins++;

      // Insert the element.
      resultVector.insertElementAt(fileName, ins);
      numElements++;
    } // for

    // Convert the Vector back to a String array.
    if (resultVector.size() == 0) return null;
    String[] resultArray = new String[resultVector.size()];
    for (int i = 0; i < resultArray.length; ++i)
      resultArray[i] = (String)resultVector.elementAt(i);
    return resultArray;
  } // end listSaves(boolean)

  // Count saved states.
  private int count() { return records.size(); }
} // end SaveStore class

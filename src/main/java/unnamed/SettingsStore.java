/*
 * Keeps the application's settings in memory and stores them in the record store SBSet.dat as five
 * fixed records: 1 game options, 2 preferences, 3 player types, 4 registration strings and 5 a
 * placeholder. The constructor sets defaults, some of which depend on whether the canvas has
 * pointer events. load overwrites them from records 1 to 4 and keeps them when no store exists
 * yet. Each record begins with a short header, and each encode method must match its decode method
 * byte for byte. A copy constructor gives a separate snapshot.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore {

    public HSBoard app;

    public int boardSize;
    public int baseRows;
    public boolean showHints;
    public int animationType;
    public int animationSpeed;
    public boolean fastPace;
    public int penalty;

    public int substitute;
    
    public boolean pointerSupported;
	public boolean keyInput;
	public boolean showPaths;
	public boolean autoSave;
	
    /**
     * The array always has six entries. The index is a slot number, not a seat number.
     */
    public byte[] playerTypes;

   // Registration:
    
    public String registeredName= null;
    public String registrationCode= null;
    public String registrationKey= null;

    public SettingsStore(HSBoard hsb)
    {
        this.app= hsb;
        this.showHints= true;
        this.animationType= 2;
        this.animationSpeed= 1;
        // Touch devices default to pointer input, and all others to key input.
        this.pointerSupported= ((Canvas) this.app.board).hasPointerEvents();
        this.keyInput= !pointerSupported;
        this.penalty= 2;
        this.substitute= 1;
        this.fastPace= false;
        this.autoSave= false;
       
        this.playerTypes= new byte[6];
        // This runs after playerTypes exists. The default of size 2 with 4 base rows is still
        // capped by the device limit and the row range.
        this.setBoardSize(2, 4);
        // Four values are given, so slots 4 and 5 are padded with 0.
        this.setPlayerTypes(new byte[] { 
                                           1, 0, 10, 11
                                    });
    }
    
    public final void setPlayerTypes(byte[] newTypes)
    {
        byte val;
        int len, i;
        
        len= newTypes.length;
        // At most six values are copied and the rest are padded with 0. A shorter array therefore
        // clears the remaining slots, and a longer one is cut off.
        for (i= 0; i < 6; ++i) {
            val= (i < len) ? newTypes[i] : 0;
            this.playerTypes[i]= val;
        }
    }

    public final void setBoardSize(int newSize, int newRows)
    {
    	this.boardSize= Math.min(newSize, this.app.board.maxBoardSize);
    	// Rows are clamped against the already capped size, so they always fit the board actually
    	// used.
    	this.baseRows= BoardUtil.clamp(newRows, 3, Game.maxBaseRows(boardSize));
    }

    public final int getPlayerType(int index)
    {
        return this.playerTypes[index];
    }
    
    public final void setPlayerType(int index, int typeValue)
    {
        this.playerTypes[index]= (byte) typeValue;
    }
    
    /**
     * Registration fields are not copied and keep their null initial values.
     */
    public SettingsStore(SettingsStore other)
    {
        this.app= other.app;
        this.pointerSupported= other.pointerSupported;
        this.copyBoardFields(other);
        this.copyPrefFields(other);
        this.copyPlayerTypes(other);
    }
    private void copyBoardFields(SettingsStore other)
    {
        this.boardSize= other.boardSize;
        this.baseRows= other.baseRows;
        this.showHints= other.showHints;
        this.fastPace= other.fastPace;
        this.penalty= other.penalty;
    }
    private void copyPrefFields(SettingsStore other)
    {
        this.showPaths= other.showPaths;
        this.keyInput= other.keyInput;
        this.animationType= other.animationType;
        this.animationSpeed= other.animationSpeed;
        this.autoSave= other.autoSave;
        this.substitute= other.substitute;
    }
    private void copyPlayerTypes(SettingsStore other)
    {
        // A fresh array is made so the copy never shares player types with the source.
        this.playerTypes= new byte[6];
        this.setPlayerTypes(other.playerTypes);
    }

    // flags: OR of record bits to store (1 game, 2 preferences, 4 player types,
    // 8 registration, 16 spare record); records not yet present are always written:
    
    public final void save(int flags)
    {
        RecordStore rs= null;
        MessageForm alert;
        
        try {
            rs= RecordStore.openRecordStore("SBSet.dat", true);
            
            // RMS hands out record IDs from 1 upward. A next ID of at most n therefore means
            // record n does not exist yet and is written whatever the flags say. On a new store,
            // all five records are created in ID order.
            if ((flags & 0x01) != 0 || rs.getNextRecordID() <= 1) {
                writeRecord(rs, 1, this.encodeGame());
            }
            if ((flags & 0x02) != 0 || rs.getNextRecordID() <= 2) {
                writeRecord(rs, 2, this.encodePreferences());
            }
            if ((flags & 0x04) != 0 || rs.getNextRecordID() <= 3) {
                writeRecord(rs, 3, this.encodePlayerTypes());
            }
            if ((flags & 0x08) != 0 || rs.getNextRecordID() <= 4) {
                writeRecord(rs, 4, this.encodeRegistration());
            }
          	if ((flags & 0x10) != 0 || rs.getNextRecordID() <= 5) {
                writeRecord(rs, 5, encodeEmptyRecord());
            }
        }
        catch (Exception e) {
            // Failures are shown in a message form that replaces the current screen, with a 3000
            // ms timer. The store is still closed in finally.
            alert= new MessageForm(this.app, "I/O Error", "Error saving data: " + e.toString());
            this.app.replaceScreen(alert);
            alert.startTimer(3000);
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            
        }
    }
    
    public static void writeRecord(RecordStore rs, int id, byte[] data) throws RecordStoreException
    {
        // A record is added only when it would receive exactly the wanted ID, which relies on
        // records being created in ID order. Otherwise the existing record is overwritten in
        // place.
        if (rs.getNextRecordID() == id) { 
            rs.addRecord(data, 0, data.length);
        }
        else rs.setRecord(id, data, 0, data.length);
    }
    
    public final void load()
    {
        RecordStore rs= null;
        MessageForm alert;
        
        try {
            // The store is opened without create, so a missing store raises
            // RecordStoreNotFoundException and the defaults stay.
            rs= RecordStore.openRecordStore("SBSet.dat", false);
            // Records are read in a fixed order, and the first failure stops the rest, leaving
            // later fields unchanged. Record 5 is never read.
            decodeGame(rs.getRecord(1));
            this.decodePreferences(rs.getRecord(2));
            this.decodePlayerTypes(rs.getRecord(3));
            this.decodeRegistration(rs.getRecord(4));
        }
        catch (RecordStoreNotFoundException e) { // nothing saved yet, keep defaults
        }
        catch (Exception e) {
            alert= new MessageForm(this.app, "I/O Error", "Error reading data: " + e.toString());
            this.app.replaceScreen(alert);
            alert.startTimer(3000);
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
        }
    }
    
    public final byte[] encodeGame() throws IOException
    {
        ByteArrayOutputStream bos;
        byte[] ret;
        
        bos= new ByteArrayOutputStream();
        // header: two zero bytes and format 1
        bos.write(0x00);
        bos.write(0x00);

        bos.write(0x01);
        // Each value is written as a single byte, so only 0 to 255 survive the round trip.
        bos.write(this.boardSize);
        bos.write(this.baseRows);
        bos.write(BoardUtil.boolToInt(this.showHints));
        bos.write(BoardUtil.boolToInt(this.fastPace));
        bos.write(this.penalty);
        ret= bos.toByteArray();
        bos.close();
        return ret;        
    }
    public final boolean decodeGame(byte[] data) throws IOException
    {
      boolean sameSize= true;
      ByteArrayInputStream bis;
      int savedSize;
      
      bis= new ByteArrayInputStream(data);
      // This skips the three header bytes written by encodeGame.
      bis.skip(3);
      savedSize= bis.read(); // saved board size
      this.setBoardSize(savedSize, bis.read());
      // setBoardSize lowered a saved size above this device's maximum, and false reports that.
      if (this.boardSize < savedSize) sameSize= false;
      this.showHints = BoardUtil.intToBool(bis.read());
      this.fastPace= BoardUtil.intToBool(bis.read());
      // Penalty is forced into 1 to 3.
      this.penalty= BoardUtil.clamp(bis.read(), 1, 3);
      bis.close();
      return sameSize;
    }
    private byte[] encodePreferences() throws IOException
    {
        ByteArrayOutputStream bos;
        byte[] ret;
        
        bos= new ByteArrayOutputStream();
        // version:
        bos.write(0x00);
        bos.write(0x00);
        bos.write(this.animationType);
        bos.write(this.animationSpeed);
        bos.write(BoardUtil.boolToInt(this.showPaths));
        bos.write(BoardUtil.boolToInt(this.keyInput));
        bos.write(BoardUtil.boolToInt(this.autoSave));
        bos.write(this.substitute);
        bos.write(0x00);
        bos.write(0x00);
        bos.write(0x00);
        ret= bos.toByteArray();
        bos.close();
        return ret;        
    }
    private void decodePreferences(byte[] data) throws IOException
    {
      ByteArrayInputStream bis;
      
      bis= new ByteArrayInputStream(data);
      bis.skip(2);
      // Math.min caps only the upper end: a stored 3 becomes animation type 2, and speed is capped
      // at 1.
      this.animationType= Math.min(bis.read(), 2);
      this.animationSpeed= Math.min(bis.read(), 1);
      this.showPaths= BoardUtil.intToBool(bis.read());
      // The stored key-input flag is used only on pointer devices. Elsewhere the byte is skipped
      // and keyInput keeps its value, which the default constructor sets to true.
      if (this.pointerSupported) {
    	  this.keyInput= BoardUtil.intToBool(bis.read());
      }
      else {
    	  bis.skip(1);
      }
      this.autoSave= BoardUtil.intToBool(bis.read());
      this.substitute= bis.read();
      // This skips the three trailing zero bytes written after substitute.
      bis.skip(1);
      bis.skip(2);
      bis.close();
    }
    private byte[] encodeRegistration() throws IOException
    {
        ByteArrayOutputStream bos;
        DataOutputStream dos;
        byte[] ret;
        
        bos= new ByteArrayOutputStream();
        dos= new DataOutputStream(bos);
        // version:
        dos.write(0x00);
        dos.write(0x00);
        // writeUTF puts a two-byte length before the modified UTF-8 bytes, and a null string is
        // stored as the empty string.
        writeOptionalUTF(dos, this.registeredName);
        writeOptionalUTF(dos, this.registrationCode);
        writeOptionalUTF(dos, this.registrationKey);
        ret= bos.toByteArray();
        dos.close();
        return ret;
    }
    private void decodeRegistration(byte[] data) throws IOException
    {
      DataInputStream dis;
      
      dis= new DataInputStream(new ByteArrayInputStream(data));
      dis.skip(2); // version
      this.registeredName= readOptionalUTF(dis, null);
      // A non-null result from BoardUtil.findImei overrides the stored code.
      this.registrationCode= readOptionalUTF(dis, BoardUtil.findImei());
      this.registrationKey= readOptionalUTF(dis, null);
      dis.close();
    }
    private static byte[] encodeEmptyRecord() throws IOException
    {
      ByteArrayOutputStream bos;
      DataOutputStream dos;
      
      bos= new ByteArrayOutputStream();
      dos= new DataOutputStream(bos);
      // The record is two header bytes and two empty UTF strings, six bytes in all.
      dos.write(0x00);
      dos.write(0x00);
      dos.writeUTF("");
      dos.writeUTF("");
      byte[] data= bos.toByteArray();
      dos.close();
      return data;         
    }
    private static void writeOptionalUTF(DataOutputStream dos, String str) throws IOException
    {
        if (str == null) str= "";
        dos.writeUTF(str);
    }
    
    // a non-null preferred value wins over the stored string;
    // otherwise an empty stored string yields null
    private static String readOptionalUTF(DataInputStream dis, String preferred) throws IOException
    {
        String val= dis.readUTF();
        return (preferred == null && val.length() != 0) ? val : preferred;
    }

    public final byte[] encodePlayerTypes() throws IOException
    {
        ByteArrayOutputStream bos;
        byte[] ret;
        
        bos= new ByteArrayOutputStream();
        // header: three zero bytes
        bos.write(0x00);

        bos.write(0x00);
        bos.write(0x00);
        for (int i= 0; i < 6; ++i) {
            // write keeps only the low eight bits. decodePlayerTypes reads back 0 to 255, and its
            // byte cast restores negative values.
            bos.write(this.playerTypes[i]);
        }
        ret= bos.toByteArray();
        bos.close();
        return ret;        
    }
    public final void decodePlayerTypes(byte[] data) throws IOException
    {
      ByteArrayInputStream bis;
      
      bis= new ByteArrayInputStream(data);
      bis.skip(3); // header
      for (int i= 0; i < 6; ++i) {
          // read returns -1 past the end of a record shorter than nine bytes, and that is stored
          // as type -1.
          this.playerTypes[i]= (byte) bis.read();
      }
      bis.close();
    }
}

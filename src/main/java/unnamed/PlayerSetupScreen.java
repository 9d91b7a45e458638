/*
 * Lets the user pick a player type for each seat of the configured board, and on accept stores the
 * choices and starts a game. Each seat is a CyclicChoice whose value indexes
 * GameState.playerTypes. How seats map to the six stored slots depends on the seat count.
 * Accepting needs at least two seats with a nonzero type; otherwise a message popup appears, and
 * the next key or pointer input dismisses it before being handled as usual.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PlayerSetupScreen extends MenuCanvas implements CommandListener {

    public HSBoard board;
    public SettingsStore settings;
    public int seatCount;
    public MessagePopup popup;
    
    public PlayerSetupScreen(HSBoard board)
    {
        super("Players", 0);
        this.setMargins(6, 0);
        
        this.board= board;
        this.settings= this.board.settings;
        this.backColor= 0x100040;
        this.popup= null;
        
        this.buildPlayerItems();
        this.addCommands();
    }
    private void buildPlayerItems()
    {
        int step, i, slot;
        String[] seatNames;
        CyclicChoice item;
        
        this.seatCount= BoardCoords.playerCountFor(this.settings.boardSize, this.settings.baseRows);
        // More than three seats fill consecutive slots. With three or fewer, seats use every
        // second slot (0, 2, 4), and confirmPlayers saves with the same spacing.
        if (this.seatCount > 3) {
            seatNames= Labels.seatNames;
            step= 1;
        }
        else {
            seatNames= Labels.threeSeatNames;
            step= 2;
        }
        slot= 0;
        for (i= 0; i < this.seatCount; ++i) {
            // The stored type is turned back into a choice index, and the choice clamps it into
            // the label range.
            item= new CyclicChoice(seatNames[i], Labels.playerTypeNames, indexFor(this.settings.getPlayerType(slot)));
            // The colour follows the slot, not the seat number, so three-seat boards show the
            // colours of slots 0, 2 and 4.
            item.valueColor= BoardUtil.colorOf(slot);
            slot+= step;
            super.addItem(item);
        }
    }

    private void addCommands()
    {
        this.addCommand(BoardUtil.closeCommand);
        this.addCommand(BoardUtil.acceptCommand);
        
        this.setCommandListener(this);
    }

    private static int indexFor(int typeValue)
    {
        int i;
        
        // The loop scans from the end for the last entry below typeValue and returns the index
        // after it. For an ascending table this is the first entry not below typeValue: with
        // entries 0, 1, 10 and a value of 10, the scan stops at index 1 and gives 2. A value not
        // above the first entry gives 0.
        for (i= GameState.playerTypes.length; --i >= 0; ) {
        	if (GameState.playerTypes[i] < typeValue) {
        		break;
        	}
        }
        return i + 1;
    }
    
    private static int typeAt(int index)
    {
    	return GameState.playerTypes[index];
    }
    
    public final void keyRepeated(int keyCode)
    {
        // Any input first dismisses an open popup and then goes on to the normal menu handling.
        if (this.popup != null) {
            this.popup.cancel();
            this.popup= null;
        }
        super.keyRepeated(keyCode);
    }
    
    public final void keyPressed(int keyCode)
    {
        if (this.popup != null) {
            this.popup.cancel();
            this.popup= null;
        }
        super.keyPressed(keyCode);
    }
    
    public final void pointerPressed(int x, int y)
    {
        if (this.popup != null) {
            this.popup.cancel();
            this.popup= null;
        }
        super.pointerPressed(x, y);
    }
    
    public final boolean onItemAction(int itemIndex)
    {
        Command cmnd;
        
        // Negative item indices count as cancel, and any other index counts as accept.
        cmnd= (itemIndex >= 0) ? BoardUtil.acceptCommand : BoardUtil.cancelCommand;
        this.commandAction(cmnd, this);
        return true;
    }
    
    public final void commandAction(Command command, Displayable d)
    {
        if (popup != null) {
            popup.cancel();
        }
        if (command == BoardUtil.acceptCommand) {
            confirmPlayers();
        }
        else {
            board.popScreen();
        }  
    }    

    public final void paint(Graphics g)
    {
        super.paint(g);
        if (this.popup != null) {
            // The popup reports false once it has finished, after which it is dropped and no
            // longer painted.
            if (!this.popup.paint(g, super.canvasWidth, super.canvasHeight)) {
                this.popup= null;
            }
        }
    }
    
    private void confirmPlayers()
    {
        byte[] types;
        int i, type;
        int playerCount;
        
        playerCount= 0;
        types= new byte[this.seatCount];
        for (i= 0; i < this.seatCount; ++i) {
            type= typeAt(super.getItemId(i));
            types[i]= (byte) type;
            // Type 0 counts as an empty seat.
            if (type != 0) {
                ++playerCount;
            }
        }
        // With fewer than two active players, the settings stay unchanged and a message popup is
        // shown instead of a game starting.
        if (playerCount < 2) {
            popup= new MessagePopup(board, this);
            popup.show(super.titleFont, Labels.minPlayersMessage);
        }
        else {
            if (this.seatCount > 3) {
                settings.setPlayerTypes(types);
            }
            else {
                for (i= 0; i < this.seatCount; ++i) {
                    // Seat i goes back to slot i*2, mirroring the step of 2 used when the items
                    // were built, so odd slots keep their earlier values.
                    settings.setPlayerType(i << 1, types[i]);
                }
            }
            // store the player types record
            settings.save(4);
            // The game is created only after record 3 has been written, so it starts from the
            // saved types.
            new Game(board, null).loadGame(null);
        }
    }
}

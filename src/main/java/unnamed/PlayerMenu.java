/*
 * Menu where the user picks a player type for each seat, then starts a new game. buildItems takes
 * the seat count from PathFinder.seatCount and shows one choice item per seat, turning stored type
 * ids into list indexes with indexFor. confirmPlayers turns them back with typeAt, requires at
 * least two seats in play and writes the types to GameSettings. Any key or pointer input closes a
 * shown MessageBox overlay before normal handling.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PlayerMenu extends MenuCanvas implements CommandListener {
   public HSBoard board;
   public GameSettings settings;
   public int seatCount;
   public MessageBox overlay;


   public PlayerMenu(HSBoard b) {
      super("Players", b.supportsAlpha && b.settings.menuHighlight == 1?8:0);
      super.setMargins(6, 0);
      this.board = b;
      this.settings = this.board.settings;
      super.bgColor = 1048640;
      this.overlay = null;
      this.buildItems();
      this.addCommands();
   }

   private void buildItems() {
      int slot = 0;
      this.seatCount = PathFinder.seatCount(this.settings.boardSize, this.settings.baseRows);
      String[] seatNames;
      int slotStep;
      // Six seats use settings slots 0 to 5. Three seats use slots 0, 2 and 4, the same slots that
      // confirmPlayers writes back.
      if(this.seatCount > 3) {
         seatNames = Labels.COMPASS_NAMES;
         slotStep = 1;
      } else {
         seatNames = Labels.SIDE_NAMES;
         slotStep = 2;
      }

      int maxChoice = Labels.PLAYER_TYPE_NAMES.length - 2;

      for(int i = 0; i < this.seatCount; ++i) {
         IndexCursor item = new IndexCursor(seatNames[i], Labels.PLAYER_TYPE_NAMES, indexFor(this.settings.getPlayerType(slot)));
         if(!this.board.hasBluetooth) {
            // Without Bluetooth the last player type cannot be chosen.
            item.setRange(0, maxChoice);
         }

         item.valueColor = Util.getColor(slot);
         slot += slotStep;
         super.addItem(item);
      }

   }

   private void addCommands() {
      this.addCommand(Util.closeCommand);
      this.addCommand(Util.acceptCommand);
      this.setCommandListener(this);
   }

   /**
    * With playerTypes ascending, gives the index of the first entry not below id. Gives 0 if every
    * entry is at least id.
    */
   private static int indexFor(int id) {
      int i = Mode.playerTypes.length;

      while(--i >= 0 && Mode.playerTypes[i] >= id) {
         ;
      }

      return i + 1;
   }

   private static int typeAt(int idx) {
      return Mode.playerTypes[idx];
   }

   public final void keyRepeated(int keyCode) {
      if(this.overlay != null) {
         this.overlay.cancel();
         this.overlay = null;
      }

      super.keyRepeated(keyCode);
   }

   public final void keyPressed(int keyCode) {
      if(this.overlay != null) {
         this.overlay.cancel();
         this.overlay = null;
      }

      super.keyPressed(keyCode);
   }

   public final void pointerPressed(int x, int y) {
      if(this.overlay != null) {
         this.overlay.cancel();
         this.overlay = null;
      }

      super.pointerPressed(x, y);
   }

   public final boolean handleCommand(int command) {
      // Non-negative command codes accept and negative ones cancel.
      this.commandAction(command >= 0?Util.acceptCommand:Util.cancelCommand, this);
      return true;
   }

   public final void commandAction(Command c, Displayable d) {
      if(this.overlay != null) {
         this.overlay.cancel();
      }

      if(c == Util.acceptCommand) {
         this.confirmPlayers();
      } else {
         // Any other command, close included, leaves the menu.
         this.board.popScreen();
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);
      // overlay.paint returns false once the message has finished, so the overlay is dropped.
      if(this.overlay != null && !this.overlay.paint(g, super.width, super.height)) {
         this.overlay = null;
      }

   }

   private void confirmPlayers() {
      int count = 0;
      byte[] types = new byte[this.seatCount];

      for(int i = 0; i < this.seatCount; ++i) {
         int type = typeAt(super.getItemValue(i));
         types[i] = (byte)type;
         // Type 0 counts as an empty seat.
         if(type != 0) {
            ++count;
         }
      }

      // At least two seats must be taken.
      if(count < 2) {
         this.overlay = new MessageBox(this.board, this);
         this.overlay.showMessages(super.titleFont, Labels.MIN_PLAYERS_MESSAGE);
      } else {
         if(this.seatCount > 3) {
            this.settings.setPlayerTypes(types);
         } else {
            // Seat j goes to slot 2j, matching the slot steps used by buildItems.
            for(int j = 0; j < this.seatCount; ++j) {
               this.settings.setPlayerType(j << 1, types[j]);
            }
         }

         this.settings.save(4);
         (new PuzzleController(this.board, null)).newGame(null);
      }

   }
}

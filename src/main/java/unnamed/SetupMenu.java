package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Edits a copy of the settings in cursors and writes them back only on Accept.
 */
public final class SetupMenu extends MenuCanvas implements CommandListener {
   private HSBoard board;
   private GameSettings settings;
   private MessageBox overlay;

   public SetupMenu(HSBoard board) {
      // Unlike the other menus, this one passes no 3 or 4 flags, only the optional 8.
      super(Labels.SUBMENU_ITEMS[0], board.supportsAlpha && board.settings.extraFlags == 1 ? 8 : 0);
      this.board = board;
      this.settings = this.board.settings;
      this.bgColor = 1589248;
      if (board.supportsAlpha) {
         this.highlight = this.settings.extraFlags == 1;
      }

      this.buildFields();
      this.addCommands();
      this.overlay = null;
   }

   private void buildFields() {
      String[] labels;
      int fieldCount = (labels = Labels.CONFIG_LABELS).length;
      int currentLevel = this.settings.level;
      // The level cap depends on hintsOn, which the "Full Screen" row edits; hints are forced on
      // below when maxNormalBoardSize is negative.
      int maxSize = this.settings.hintsOn || this.board.boardCanvas.maxNormalBoardSize < 0 ? this.board.boardCanvas.maxBoardSize : this.board.boardCanvas.maxNormalBoardSize;
      this.setMargins(10, 0);

      for(int i = 0; i < fieldCount; ++i) {
         String[] values = Labels.CONFIG_VALUES[i];
         int initialValue = 0;
         int maxValue = values.length - 1;
         switch (i) {
            case 0:
               initialValue = currentLevel;
               maxValue = maxSize;
               break;
            case 1:
               // Stored offset by 3, so levelCode 5 shows as index 2. applySettings() adds the 3
               // back.
               initialValue = this.settings.levelCode - 3;
               maxValue = PuzzleController.maxBaseRows(currentLevel) - 3;
               break;
            case 2:
               initialValue = Util.boolToInt(this.settings.vibrationEnabled);
               break;
            case 3:
               // Speed is 1-based in the settings and 0-based in the cursor.
               initialValue = this.settings.speed - 1;
               break;
            case 4:
               initialValue = Util.boolToInt(this.settings.soundEnabled);
         }

         IndexCursor item = new IndexCursor(labels[i], values, initialValue);
         item.setRange(0, maxValue);
         this.addItem(item);
      }

      // The "Full Screen" row exists only when maxNormalBoardSize is 0 or more. Otherwise hintsOn is forced
      // on, and with only 5 items applySettings() skips row 5.
      if (this.board.boardCanvas.maxNormalBoardSize >= 0) {
         int fullScreenValue = Util.boolToInt(this.settings.hintsOn);
         this.addItem(new IndexCursor("Full Screen:", Labels.OFF_ON, fullScreenValue));
      } else {
         this.settings.hintsOn = true;
      }

   }

   private void addCommands() {
      this.addCommand(Util.cancelCommand);
      this.addCommand(Util.acceptCommand);
      this.addCommand(Util.helpCommand);
      this.setCommandListener(this);
   }

   public final boolean handleCommand(int code) {
      // Negative codes cancel, and all others accept.
      this.commandAction(code < 0 ? Util.cancelCommand : Util.acceptCommand, this);
      return true;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == Util.acceptCommand) {
         // Accepting saves the settings and then leaves only Close, so the same edits cannot be
         // accepted again.
         this.applySettings();
         this.removeCommand(Util.acceptCommand);
         this.removeCommand(Util.cancelCommand);
         this.addCommand(Util.closeCommand);
      } else if (command == Util.helpCommand) {
         this.board.pushScreen(new InfoForm(this.board, Labels.HELP_MENU_ITEMS[1], TextResources.preferenceHelp, TextResources.helpWithHowToConfigure[1]));
      } else {
         // Stops any showing message before leaving.
         if (this.overlay != null) {
            this.overlay.cancel();
         }

         // Pops only when this is the top screen, so another screen is never removed by mistake.
         if (this.board.currentScreen == this) {
            this.board.popScreen();
         }

      }
   }

   public final void onValueChanged() {
      boolean updateLevels = this.selected == 0;
      if (this.selected == 5) {
         // Row value 0 selects maxNormalBoardSize, and any other value selects maxBoardSize.
         int newLevelsMax = this.getItemValue(this.selected) == 0 ? this.board.boardCanvas.maxNormalBoardSize : this.board.boardCanvas.maxBoardSize;
         IndexCursor selector = this.getItem(0);
         int oldLevel = selector.value;
         selector.setRange(0, newLevelsMax);
         // If setRange clamped the level, the level-code range below must follow.
         if (selector.value != oldLevel) {
            updateLevels = true;
         }
      }

      if (updateLevels) {
         int level = this.getItemValue(0);
         IndexCursor levelCodeSelector = this.getItem(1);
         // The level-code range depends on the chosen level and uses the same offset of 3 as
         // buildFields().
         levelCodeSelector.setRange(0, PuzzleController.maxBaseRows(level) - 3);
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);
      // The message is drawn over the menu and dropped once its paint reports it has finished.
      if (this.overlay != null && !this.overlay.paint(g, this.width, this.height)) {
         this.overlay = null;
      }

   }

   /**
    * Rows map by position (0 level, 1 level code, 2 vibration, 3 speed, 4 sound, 5 hints), so
    * reordering CONFIG_LABELS breaks this mapping.
    */
   private void applySettings() {
      this.settings.setLevel(this.getItemValue(0), this.getItemValue(1) + 3);
      this.settings.soundEnabled = Util.intToBool(this.getItemValue(4));
      this.settings.vibrationEnabled = Util.intToBool(this.getItemValue(2));
      this.settings.speed = this.getItemValue(3) + 1;
      if (this.itemCount() > 5) {
         this.settings.setHintsOn(Util.intToBool(this.getItemValue(5)));
      }

      // Saved before the confirmation is shown, so closing during the message keeps the changes.
      this.settings.save(1);
      this.overlay = new MessageBox(this.board, this);
      this.overlay.setHoldTime(500);
      this.overlay.setCloseWhenDone(true);
      this.overlay.setFadeLevel(0);
      this.overlay.showMessages(this.titleFont, Labels.RULES_ACCEPTED_MESSAGE);
   }
}

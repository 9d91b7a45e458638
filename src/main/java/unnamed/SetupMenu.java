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
      super(Labels.SUBMENU_ITEMS[0], board.supportsAlpha && board.settings.menuHighlight == 1 ? 8 : 0);
      this.board = board;
      this.settings = this.board.settings;
      this.bgColor = 1589248;
      if (board.supportsAlpha) {
         this.highlight = this.settings.menuHighlight == 1;
      }

      this.buildFields();
      this.addCommands();
      this.overlay = null;
   }

   private void buildFields() {
      String[] labels;
      int fieldCount = (labels = Labels.CONFIG_LABELS).length;
      int currentLevel = this.settings.boardSize;
      // The board size cap depends on fullScreen, which the "Full Screen" row edits; full screen is
      // forced on below when maxNormalBoardSize is negative.
      int maxSize = this.settings.fullScreen || this.board.boardCanvas.maxNormalBoardSize < 0 ? this.board.boardCanvas.maxBoardSize : this.board.boardCanvas.maxNormalBoardSize;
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
               // Stored offset by 3, so baseRows 5 shows as index 2. applySettings() adds the 3
               // back.
               initialValue = this.settings.baseRows - 3;
               maxValue = PuzzleController.maxBaseRows(currentLevel) - 3;
               break;
            case 2:
               initialValue = Util.boolToInt(this.settings.fastPace);
               break;
            case 3:
               // Speed is 1-based in the settings and 0-based in the cursor.
               initialValue = this.settings.penalty - 1;
               break;
            case 4:
               initialValue = Util.boolToInt(this.settings.showHints);
         }

         IndexCursor item = new IndexCursor(labels[i], values, initialValue);
         item.setRange(0, maxValue);
         this.addItem(item);
      }

      // The "Full Screen" row exists only when maxNormalBoardSize is 0 or more. Otherwise fullScreen is forced
      // on, and with only 5 items applySettings() skips row 5.
      if (this.board.boardCanvas.maxNormalBoardSize >= 0) {
         int fullScreenValue = Util.boolToInt(this.settings.fullScreen);
         this.addItem(new IndexCursor("Full Screen:", Labels.OFF_ON, fullScreenValue));
      } else {
         this.settings.fullScreen = true;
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
         IndexCursor baseRowsSelector = this.getItem(1);
         // The base rows range depends on the chosen board size and uses the same offset of 3 as
         // buildFields().
         baseRowsSelector.setRange(0, PuzzleController.maxBaseRows(level) - 3);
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
    * Rows map by position (0 board size, 1 base rows, 2 fast pace, 3 penalty, 4 hints, 5 full screen), so
    * reordering CONFIG_LABELS breaks this mapping.
    */
   private void applySettings() {
      this.settings.setBoardSize(this.getItemValue(0), this.getItemValue(1) + 3);
      this.settings.showHints = Util.intToBool(this.getItemValue(4));
      this.settings.fastPace = Util.intToBool(this.getItemValue(2));
      this.settings.penalty = this.getItemValue(3) + 1;
      if (this.itemCount() > 5) {
         this.settings.setFullScreen(Util.intToBool(this.getItemValue(5)));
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

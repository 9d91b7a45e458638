/*
 * Configuration menu canvas that turns a chosen row or command into navigation on the board's
 * screen stack. Rows 0 and 1 push the setup and settings submenus, row 2 replaces the current
 * screen with the game menu, and row 3, Close or code -1 pop this menu.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfigMenu extends MenuCanvas implements CommandListener {
   private HSBoard board;

   public ConfigMenu(HSBoard board) {
      // Flags 3 and 4 are always set. Flag 8 is added only when alpha is supported and menuHighlight
      // is 1, the same test showNotify() applies.
      super("Configuration", 3 | (board.supportsAlpha && board.settings.menuHighlight == 1 ? 8 : 0) | 4);
      this.bgColor = 4210816;
      this.board = board;
      this.appendAll(Labels.SUBMENU_ITEMS, 0);
      this.addCommand(Util.closeCommand);
      this.addCommand(Util.selectCommand);
      this.setCommandListener(this);
   }

   /**
    * Runs each time the menu is shown again, so a highlight setting changed in a submenu takes
    * effect on return. Without alpha support the highlight stays as the constructor set it.
    */
   public final void showNotify() {
      if (this.board.supportsAlpha) {
         this.setHighlight(this.board.settings.menuHighlight == 1);
      }

   }

   public final boolean handleCommand(int code) {
      switch (code) {
         case 0:
            this.board.pushScreen(new SetupMenu(this.board));
            return true;
         case 1:
            this.board.pushScreen(new SettingsMenu(this.board));
            return true;
         case 2:
            this.board.setScreen(new GameMenu(this.board));
            return true;
         case 3:
         case -1:
            this.board.popScreen();
            return true;
         // Unknown codes return false so the caller can tell that nothing was handled.
         default:
            return false;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == Util.closeCommand) {
         this.board.popScreen();
      } else {
         if (command == Util.selectCommand) {
            this.handleCommand(this.selected);
         }

      }
   }
}

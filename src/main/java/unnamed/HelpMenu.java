/*
 * Help menu canvas: selecting a row opens that row's help text in an InfoForm, while fixed codes
 * open the info screen or close the menu.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class HelpMenu extends MenuCanvas implements CommandListener {
   private HSBoard board;

   public HelpMenu(HSBoard board) {
      super("Help Menu", 3 | (board.supportsAlpha && board.settings.menuHighlight == 1 ? 8 : 0) | 4);
      this.board = board;
      this.bgColor = 2121760;
      this.setMargins(this.width >> 4, 0);
      this.appendAll(Labels.HELP_MENU_ITEMS, Util.licensed ? 16 : 0);
      this.addCommand(Util.closeCommand);
      this.addCommand(Util.selectCommand);
      this.setCommandListener(this);
   }

   public final boolean handleCommand(int code) {
      // When licensed, codes of 4 or more shift up by one, so code 4 becomes 5 and opens the info
      // screen, and 5 becomes 6 and closes. When unlicensed, 5 and 6 are used as given.
      if (Util.licensed && code >= 4) {
         ++code;
      }

      switch (code) {
         case 5:
            this.board.pushScreen(new InfoScreen(this.board));
            break;
         case -1:
         case 6:
            this.board.popScreen();
            break;
         default:
            // Indexes the texts by selected rather than code, so the shift above does not change
            // which help text opens.
            this.board.pushScreen(new InfoForm(this.board, Labels.HELP_MENU_ITEMS[this.selected], TextResources.helpTexts[this.selected], TextResources.helpWithHowToConfigure[this.selected]));
      }

      return true;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Any command other than Select passes -1, which closes the menu.
      this.handleCommand(command == Util.selectCommand ? this.selected : -1);
   }
}

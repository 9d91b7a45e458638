/*
 * Menu screen for configuring a new game: it fills itself with the new-game menu items and turns
 * each chosen index into a screen change on the shared HSBoard. The select command passes the
 * currently selected index to onItemAction, so command and menu selection share one path, while
 * close always pops this screen.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfigScreen extends MenuCanvas implements CommandListener {

    private HSBoard hsBoard;

    public ConfigScreen(HSBoard hsBoard) {
        super("Configuration", 7);
        backColor = 4210816;
        this.hsBoard = hsBoard;
        addAll(Labels.newGameMenuItems, 0);
        addCommand(BoardUtil.closeCommand);
        addCommand(BoardUtil.selectCommand);
        setCommandListener(this);
    }

    /**
     * Returns true when the index is handled; -1 and 3 both pop the screen, and any other index
     * returns false.
     */
    public final boolean onItemAction(int sel) {
        switch (sel) {
            case 0:
                hsBoard.pushScreen(new BoardSettingsScreen(hsBoard));
                return true;
            case 1:
                hsBoard.pushScreen(new PlayerSettingsScreen(hsBoard));
                return true;
            case 2:
                hsBoard.replaceScreen(new GameMenu(hsBoard));
                return true;
            case -1:
            case 3:
                hsBoard.popScreen();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == BoardUtil.closeCommand) {
            hsBoard.popScreen();
        } else if (cmd == BoardUtil.selectCommand) {
            onItemAction(super.selected);
        }
    }
}

package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The game menu
 */
public final class GameMenu extends MenuCanvas implements CommandListener {

	public HSBoard board;

	/**
	 * The menu
	 * @param board
	 */
	public GameMenu(HSBoard board) {

		// Flag 8 is set only when alpha is supported and the menu alpha mode is 1; flags 3 and 4
		// are always set.
		super("Game Menu",
				3 |
				// alpha flag when alpha-blending is supported and enabled
				(board.supportsAlpha && board.settings.menuHighlight == 1 ? 8 : 0) |
				4);

		this.bgColor = 0X405020;

		this.board = board;

		buildMenu();
	}

	/**
	 * Create the menu items
	 */
	private void buildMenu() {
		setMargins(width >> 4, 0);
		// handleCommand shifts item indexes based on this same test, so change the two together.
		appendAll(Labels.GAME_MENU_ITEMS, (board.hasBluetooth ? 0 : 2));

		addCommand(Util.selectCommand);
		addCommand(Util.closeCommand);

		setCommandListener(this);
	}

	/**
	 * Logic for menu items
	 * @param item the index of the item to process
	 * @return true if the item was handled
	 */
	public final boolean handleCommand(int item) {

		// the item at index 1 is missing without a Bluetooth address
		if (!board.hasBluetooth && item >= 1) {
			++item;
		}

		switch (item) {
			case 0 :
				board.pushScreen(new PlayerMenu(board));
				return true;
			case 1 :
				ServerSearchScreen screen = new ServerSearchScreen(board);
				screen.startSearch();
				return true;
			case 2 :
				SaveLoadMenu menu = new SaveLoadMenu(board, null);
				menu.show();
				return true;
			case 3 :
				board.setScreen(new ConfigMenu(board));
				return true;
			case 4 :
			// commandAction sends -1 for every command other than Select. Since -1 is below 1, the
			// shift above leaves it unchanged.
			case -1:
				// Close
				board.popScreen();
				return true;
			case 5 :
				// Exit
				board.exitMIDlet();
				return true;

			default :
				break;
		}

		return false;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// "Close", or other commands
		int item = (command == Util.selectCommand ? selected : -1);
		handleCommand(item);
	}
}

/*
 * Edits the game rules held in the board's SettingsStore. Each rule becomes a CyclicChoice whose
 * index is derived from the stored value, and accepting converts the indexes back, saves the store
 * and shows a confirmation popup that paint draws over the menu until it reports it is done.
 * Changing the board size item narrows the range of the rows item so the two stay consistent.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameSetupMenu extends MenuCanvas implements CommandListener {
	
	// MIDlet, settings and confirmation popup
	private HSBoard board;
	private SettingsStore gameSettings;
	private MessagePopup popup;
	
	public GameSetupMenu(HSBoard midlet) {
		
		// initialize the menu
		super(Labels.configMenuItems[0], 0);
		board = midlet;
		gameSettings = board.settings;
		
		// set the background color and build the items
		bgColor = 0x184000;
		buildItems();
		addCommands();
		popup = null;
	}
	
	private final void buildItems() {
		
		// examine the current settings
		final String[] labels = Labels.gameSettingLabels;
		final int count = labels.length;
		final int boardSize = gameSettings.boardSize;
		final int maxBoardSize = board.board.maxBoardSize;
		
		// set the menu dimensions
		setMargins(10, 0);
		
		// iterate around the list
		for (int n = 0; n < count; n++) {
			
			// current settings
			final String[] list = Labels.boardSettingOptions[n];
			int value = 0;
			int last = list.length - 1;
			
			// set size
			switch (n) {
			case 0:
				value = boardSize;
				// The board size choice is capped by the largest size the board can show, as
				// SettingsStore.setBoardSize caps it.
				last = maxBoardSize;
				break;
			case 1:
				// Rows are stored as counts starting at 3, so a stored 4 selects item 1; the top
				// choice is maxBaseRows for the current size minus 3.
				value = gameSettings.baseRows - 3;
				last = Game.maxBaseRows(boardSize) - 3;
				break;
			case 2:
				value = BoardUtil.boolToInt(gameSettings.fastPace);
				break;
			case 3:
				// penalty counts from 1 while the item counts from 0, hence the offset here and
				// the +1 in applySettings.
				value = gameSettings.penalty - 1;
				break;
			case 4:
				value = BoardUtil.boolToInt(gameSettings.showHints);
			}
			
			// always restrict the range of choices
			CyclicChoice item = new CyclicChoice(labels[n], list, value);
			item.setRange(0, last);
			addItem(item);
		}
	}
	
	// modify the softkeys
	private final void addCommands() {
		addCommand(BoardUtil.cancelCommand);
		addCommand(BoardUtil.acceptCommand);
		addCommand(BoardUtil.helpCommand);
		setCommandListener(this);
	}
	
	// record any changes
	public final boolean handleCommand(int code) {
		// A negative id cancels; any real item index accepts the whole screen.
		Command command = (code < 0 ? 
				BoardUtil.cancelCommand : BoardUtil.acceptCommand);
		commandAction(command, this);
		return true;
	}
	
	// softkeys for this screen
	public final void commandAction(Command c, Displayable s) {
		
		// accepting the changes
		if (c == BoardUtil.acceptCommand) {
			applySettings();
			// After accepting only close and help remain, so the same changes cannot be applied
			// twice from this screen.
			removeCommand(BoardUtil.acceptCommand);
			removeCommand(BoardUtil.cancelCommand);
			addCommand(BoardUtil.closeCommand);
		}
		else if (c == BoardUtil.helpCommand) {
			// display help information
			final int index = 1;
			board.pushScreen(new InfoForm(
					board, Labels.helpMenuItems[index],
					HelpText.preferenceHelp, HelpText.helpWithHowToConfigure[index])
			);
		}
		else {
			// quit the screen
			if (popup != null) {
				popup.cancel();
			}
			// Popping only while this menu is on top keeps a quit from removing some other screen.
			if (board.current == this) {
				board.popScreen();
			}
		}
	}
	
	// called if a menu item has changed
	public final void onValueChanged() {
		if (selected == 0) {
			
			// trim the range of values for this board size
			final int boardSize = getItemValue(0);
			CyclicChoice options = getItem(1);
			// Example: if the new size gives 5 from maxBaseRows, choices 0 to 2 remain,
			// meaning 3 to 5 rows.
			options.setRange(0, Game.maxBaseRows(boardSize) - 3);
		}
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
		if (popup != null && !popup.paint(g, width, height)) {
			// Once the popup's paint returns false it is dropped and no longer drawn.
			popup = null;
		}
	}
	
	// apply the changes
	private final void applySettings() {
		
		// update the preferences
		gameSettings.setBoardSize(getItemValue(0), getItemValue(1) + 3);
		gameSettings.showHints = BoardUtil.intToBool(getItemValue(4));
		gameSettings.fastPace = BoardUtil.intToBool(getItemValue(2));
		gameSettings.penalty = getItemValue(3) + 1;
		gameSettings.save(1);
		
		// confirm the changes
		popup = new MessagePopup(board, this);
		popup.setHoldTime(500);
		popup.setCloseWhenDone(true);
		popup.show(titleFont, Labels.rulesAcceptedMessage);
	}
}

/*
 * Edits the display preferences in the board's SettingsStore. Three choices come from
 * Labels.extraSettingLabels, a fourth depends on the animation type (Show Paths for type 0,
 * otherwise Anim.Speed), and a cursor choice is added only where pointer input is supported.
 * Changing the animation type rebuilds the fourth item at once; accepting writes every item back,
 * saves, and shows a popup that paint draws until it finishes.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayOptionsMenu extends MenuCanvas implements CommandListener {
	
	// MIDlet, settings and confirmation popup
	private HSBoard board;
	private SettingsStore gameSettings;
	private MessagePopup popup;
	
	// index of the cursor option, -1 if not shown
	private int cursorIndex = -1;
	
	public DisplayOptionsMenu(HSBoard midlet) {
		
		// initialize the menu
		super(Labels.configMenuItems[1], 0);
		board = midlet;
		gameSettings = board.settings;
		
		// set the background color and build the items
		backColor = 0x401000;
		buildItems();
		addCommands();
		popup = null;
	}
	
	private final void buildItems() {
		
		// examine the current settings
		final String[] labels = Labels.extraSettingLabels;
		final int count = labels.length;
		
		// set the menu margins
		setMargins(10, 0);
		
		// iterate around the list
		for (int n = 0; n < count; n++) {
			
			// current settings
			final String[] list = Labels.playerSettingOptions[n];
			int value = 0;
			int last = list.length - 1;
			
			// set size
			switch (n) {
			case 0:
				value = gameSettings.substitute;
				break;
			case 1:
				value = BoardUtil.boolToInt(gameSettings.autoSave);
				break;
			default:
				// Every index from 2 on reads animationType; onChanged and applySettings treat item 2
				// as the animation type and item 3 as the dependent choice, which holds when the label
				// list has three entries.
				value = gameSettings.animationType;
			}
			
			// always restrict the range of choices
			CyclicChoice item = new CyclicChoice(labels[n], list, value);
			item.setRange(0, last);
			addItem(item);
		}
		addItem(makeItem(gameSettings.animationType));
		
		// additional options
		if (gameSettings.pointerSupported) {
			// record the current position
			final int cursorValue = BoardUtil.boolToInt(gameSettings.keyInput);
			// The cursor item's index is the count before it is added, so applySettings can find
			// it; -1 means it was not offered.
			cursorIndex = getItemCount();
			addItem(new CyclicChoice("Cursor:", Labels.offOnLabels, cursorValue));
		}
		else {
			// Without pointer support, key input is forced on in the shared settings right away,
			// even if the menu is later cancelled.
			gameSettings.keyInput = true;
		}
	}
	
	// build the option that depends on the animation type
	private final CyclicChoice makeItem(int animationType) {
		CyclicChoice result;
		
		// zero?
		if (animationType == 0) {
			final boolean current = gameSettings.showPaths;
			result = new CyclicChoice("Show Paths:", Labels.offOnLabels, BoardUtil.boolToInt(current));
		}
		else {
			// The speed choice reads, and applySettings writes, the animationSpeed setting.
			final int pace = gameSettings.animationSpeed;
			result = new CyclicChoice("Anim.Speed:", Labels.paceNames, pace);
		}
		return result;	
	}
	
	// modify the softkeys
	private final void addCommands() {
		addCommand(BoardUtil.cancelCommand);
		addCommand(BoardUtil.acceptCommand);
		addCommand(BoardUtil.helpCommand);
		setCommandListener(this);
	}
	
	// record any changes
	public final boolean onItemAction(int code) {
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
			removeCommand(BoardUtil.acceptCommand);
			removeCommand(BoardUtil.cancelCommand);
			addCommand(BoardUtil.closeCommand);
		}
		else if (c == BoardUtil.helpCommand) {
			// display help information
			final int index = 2;
			board.pushScreen(new InfoForm(
					board, Labels.helpMenuItems[index],
					HelpText.settingsHelp, HelpText.helpWithHowToConfigure[index])
			);
		}
		else {
			// quit the screen
			if (popup != null) {
				popup.cancel();
			}
			// Popping only while this menu is on top keeps a quit from removing another screen.
			if (board.current == this) {
				board.popScreen();
			}
		}
	}
	
	// called if a menu item has changed
	public final void onChanged() {
		if (selected == 2) {
			
			// toggle the other option
			final int animationType = getItemId(2);
			// The rebuilt item starts from the stored settings, not from edits made on this
			// screen; example: moving the animation type from 0 to 1 shows Anim.Speed at the saved
			// animationSpeed value.
			setItem(3, makeItem(animationType));
			repaintNow();
		}
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
		if (popup != null && !popup.paint(g, canvasWidth, canvasHeight)) {
			popup = null;
		}
	}
	
	// apply the changes
	private final void applySettings() {
		
		// update the preferences
		gameSettings.substitute = getItemId(0);
		final int animationType = getItemId(2);
		gameSettings.animationType = animationType;
		gameSettings.autoSave = BoardUtil.intToBool(getItemId(1));
		final int value = getItemId(3);
		// Item 3 goes to showPaths or to animationSpeed according to the animation type just
		// chosen; the other setting keeps its stored value.
		if (animationType == 0) {
			gameSettings.showPaths = BoardUtil.intToBool(value);
		}
		else {
			gameSettings.animationSpeed = value;
		}
		
		// cursor preference, if offered
		if (cursorIndex >= 0) {
			gameSettings.keyInput = BoardUtil.intToBool(getItemId(cursorIndex));
		}
		gameSettings.save(2);
		
		// confirm the changes
		popup = new MessagePopup(board, this);
		popup.setHoldTime(500);
		popup.setCloseWhenDone(true);
		popup.show(titleFont, Labels.prefsAcceptedMessage);
	}
}

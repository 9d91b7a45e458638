package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Menu for restoring, saving, and deleting saved games.
 *
 * The object also paints a pop-up message after a save or delete.
 */
public final class SaveLoadMenu extends MenuCanvas implements CommandListener {
  // Game being saved; null when restoring.
  public PuzzleController game;

  // HSBoard instance
  public HSBoard board;

  // Saved-game name prompt.
  public TextBox nameBox;

  // Message box shown after a save or delete.
  public MessageBox popup;

  // List mode; true if loading, false if saving
  public boolean restoreMode;

  // Index of the 'New Name' item in save mode.
  public int newSlotIndex;

  // Constructor.
  public SaveLoadMenu(HSBoard parent, PuzzleController owner) {
    // A null owner selects restore mode.
    super(owner == null ? "Restore Game" : "Save Game", 0);
    board = parent;
    game = owner;
    restoreMode = (game == null);

    // Populate the list
    String[] saves = SaveStore.listSaves(restoreMode);
    if (saves != null) {
      int numSaves = saves.length;
      for (int i = 0; i < numSaves; ++i)
        super.addItem(new IndexCursor(saves[i]));
    }

    // Add a 'New Name' item in save mode.
    if (!restoreMode) {
      // The 'New Name' item is always last, after all existing saves.
      newSlotIndex = super.itemCount();
      addItem(new IndexCursor("__New Name__"));
      select(newSlotIndex);
    }

    popup = null;

    // Add commands and exit
    addCommand(Util.closeCommand);
    addCommand(Util.selectCommand);
    if (restoreMode) {
      addCommand(Util.deleteCommand);
    }
    setCommandListener(this);
  }

  // Push this object onto the board's screen stack.
  public final void show() {
    Displayable screen = this;

    // Show an error instead if there are no saved games
    if (restoreMode && (itemCount() <= 0)) {
      // Only restore mode can be empty, because save mode always has the 'New Name' item.
      screen = new AlertForm(board, "Error", "Unfortunately there are no saved games");
    }
    board.pushScreen(screen);
  }

  // Handle user selection.
  public final boolean handleCommand(int index) {
    // Handle 'close' command
    if (index < 0) {
      // A negative selection means the close command.
      board.popScreen();
      return true;
    }

    // Restore / save.
    String fileName = getItem(index).label;
    if (restoreMode) {
      PuzzleController newGame = new PuzzleController(board, null);
      newGame.newGame(fileName);
    } else {
      // Save under an existing name, or ask for a new one.
      if (index != newSlotIndex) {
        saveNamed(fileName);
      } else {
        // The length limit keeps the name plus ".sav" within the store-name limit.
        nameBox = new TextBox("Game Name:", "", SaveStore.MAX_NAME_LENGTH, TextField.ANY);
        nameBox.setCommandListener(this);
        nameBox.addCommand(Util.cancelCommand);
        nameBox.addCommand(Util.acceptCommand);
        board.pushScreen(nameBox);
      }
    }
    return true;
  } // end handleCommand()

  // Handle commands.
  public final void commandAction(Command command, Displayable screen) {
    if (screen == this) {
      // Cancel any message box.
      if (popup != null) popup.cancel();
      if (command == Util.selectCommand) {
        handleCommand(selected);
        return;
      }

      // Delete the selected save file and redraw. A cancelled message that closes the menu has
      // closed it already.
      if (command == Util.deleteCommand)
        deleteSelected();
      else if (board.currentScreen == this)
        board.popScreen();
    } else if (screen == nameBox) {
      // Close this prompt.
      board.popScreen();
      // Create a file with the given name.
      if (command == Util.acceptCommand) {
        String fileName = nameBox.getString();
        // An empty name saves nothing.
        if ((fileName != null) && (fileName.length() > 0))
          saveNamed(fileName);
      }
      nameBox = null;
    }
  } // end commandAction(Command, Displayable)

  // Paint the list and the pop-up.
  public final void paint(Graphics g) {
    super.paint(g);
    // popup.paint() returning false means the message has finished, so it is dropped.
    if ((popup != null) && !popup.paint(g, width, height))
      popup = null;
  }

  // Write the selected game by some name.
  private void saveNamed(String fileName) {
    // Delete the file if it already exists.
    // Add to the list if it was successful, and report.
    int changeType;
    int color;
    // Deleting first means every save starts from an empty store. The result picks the message: 1
    // for an overwrite, 0 for a new name.
    boolean exists = SaveStore.delete(fileName);

    // The list and message are updated only when save() returns true.
    if (game.save(fileName)) {
      if (exists) {
        changeType = 1;
        color = 0x200080;
      } else {
        changeType = 0;
        color = 0x408000;

        // Add the file to the list as a selected item.
        String name = fileName.toUpperCase();
        int ins;
        // Keeps the list in the same case-insensitive order as listSaves().
        for (ins = 0; (ins < super.itemCount()) && (getItem(ins).label.toUpperCase().compareTo(name) < 0); ++ins);
        insertItem(new IndexCursor(fileName), ins);
        if (ins <= newSlotIndex) ++newSlotIndex;
        select(ins);
      }

      // Display a message box
      removeCommand(Util.selectCommand);

      popup = new MessageBox(board, this);
      popup.backgroundColor = color;
      popup.textColor = 0xffff80;
      popup.setHoldTime(500);
      popup.setCloseWhenDone(true);
      popup.setFadeLevel(0);
      popup.showMessages(titleFont, Labels.changeMessage(fileName, changeType));
    }
  } // end saveNamed(String)

  // Delete the selected save file and report it.
  private void deleteSelected() {
    // Try to delete the item
    String fileName = getItem(selected).label;
    boolean deleted = SaveStore.delete(fileName);
    // The item is removed from the list only if the store was deleted, but the message (state 2)
    // is shown either way.
    if (deleted)
      removeItem(selected);

    // Display a message box
    popup = new MessageBox(board, this);
    popup.backgroundColor = 0x800020;
    popup.textColor = 0xffff80;
    popup.setHoldTime(500);
    // Closes the menu when the message ends, but only if no saves remain.
    popup.setCloseWhenDone(itemCount() <= 0);
    popup.setFadeLevel(0);
    popup.showMessages(titleFont, Labels.changeMessage(fileName, 2));
  }
} // end SaveLoadMenu class

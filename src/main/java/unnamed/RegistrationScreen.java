package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen.
 *
 * Shows the logo, the menu and the registration status.
 */
public final class RegistrationScreen extends MenuCanvas
    implements CommandListener {
  private HSBoard board;
  private boolean registered;
  private String registeredTo = null;
  private Font font = Font.getDefaultFont();
  /**
   * Shared by all instances. A failed load leaves it null, so the next screen tries again.
   */
  private static Image logo = null;

  public RegistrationScreen(HSBoard board) {
    super(null, 7);

    //Set background color
    super.bgColor = 0x601050;

    //Load logo upon first screen creation
    if (logo == null) {
      try {
        // The larger asset is used on screens at least 200 pixels wide.
        logo = Util.loadImage(((super.getWidth() >= 200) ? "HSBoardL" : "HSBoardS"));
      } catch (Exception e) {
      }
    }

    //Save reference to board
    this.board = board;

    //Read registration data and add entries
    loadRegistration();
  }

  /**
   * Load the registration data and initialize settings
   */
  private void loadRegistration() {
    //Read registration data
    GameSettings gs = board.settings;
    int[] code;
    String activationString = gs.authorEmail;

    registeredTo = gs.authorName;
    registered = false;

    //Registered?
    if (activationString != null) {
      if ((code = Util.parseActivationCode(activationString)) != null) {
        // Checks the activation code against the uppercase letters and digits of the stored name
        // plus the digits of the stored URL.
        registered = Util.checkCode(
            Util.alphanumericOnly(registeredTo).toUpperCase() +
            Util.digitsOnly(gs.authorUrl),
            code[0], code[1]);
      }
    }

    //Cache value
    Util.licensed = registered;

    //Set margins
    super.setMargins(width >> 4, 0);
    super.appendAll(Labels.MAIN_MENU_ITEMS, (registered ? 8 : 0));

    //Select font based on registration status
    font = (registered ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

    //Add select and exit commands
    addCommand(Util.selectCommand);
    addCommand(Util.exitCommand);
    setCommandListener(this);
  }

  /**
   * Called when screen is displayed.
   */
  public final void showNotify() {
    // Highlighting is only applied when the board supports alpha.
    if (board.supportsAlpha) super.setHighlight((board.settings.menuHighlight == 1));
    super.showNotify();
  }

  /**
   * Handles user input on the menu
   */
  public final boolean handleCommand(int selected) {
    //When registered, the register item is absent, so later items shift by one
    if (registered && (selected >= 3)) selected++;
    // Registered and item 3 chosen: selected becomes 4, which exits.
    switch (selected) {
      // commandAction() passes -1 for every command other than select.
      case -1:    //Exit command
      case 4:     //Exit if user selected item
        board.exitMIDlet();
        return true;
      case 0:
        board.pushScreen(new GameMenu(board));
        return true;
      case 1:
        board.pushScreen(new ConfigMenu(board));
        return true;
      case 2:
        board.pushScreen(new HelpMenu(board));
        return true;
      case 3:
        board.pushScreen(new RegistrationForm(board));
        return true;
    }
    return false;
  }

  /**
   * Draw the menu, logo and registration status
   *
   * @param g Graphics context
   */
  public final void paint(Graphics g) {
    //Call parent implementation
    super.paint(g);

    //Reset clip
    g.setClip(0, 0, width, height);

    //Draw logo if space is available, centered at 3
    if ((logo != null) && (super.listTop >= logo.getHeight())) {
      // Drawn only when the list starts low enough to leave room for it.
      g.drawImage(logo, width >> 1, 3, Graphics.TOP | Graphics.HCENTER);
    }

    //Select drawing font
    g.setFont(font);

    //Notify user if unregistered
    if (!registered) {
      g.setColor(0xff0000);
      g.drawString("UNREGISTERED", width >> 1, height, Graphics.BOTTOM | Graphics.HCENTER);
      // The registered-to text is skipped.
      return;
    }

    String registeredString = "Registered to";
    int lineWidth;

    //Draw user name
    g.setColor(0x80f000);
    // If both parts fit on one line, they are centred as a pair. With width 176 and lineWidth 120,
    // the label starts at 28 and the name ends at 148.
    if ((lineWidth = font.stringWidth(registeredString + " " + registeredTo)) <= width) {
      g.drawString(registeredString, (width - lineWidth) >> 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);

      //Set user name color and draw
      g.setColor(0xffff80);
      g.drawString(registeredTo, (width + lineWidth) >> 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      //Display username and text on separate lines
      g.drawString(registeredString, 2, height - font.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);

      //Display user name
      g.setColor(0xffff80);
      // The name is centred on the bottom line and the label sits one font height above it.
      g.drawString(registeredTo, width >> 1, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  /**
   * Handle select and exit commands
   *
   * @param c Command object
   * @param d Current displayable object
   */
  public final void commandAction(Command c, Displayable d) {
    // Any command other than select is treated as exit (-1).
    int selected = (c == Util.selectCommand) ? super.selected : -1;
    handleCommand(selected);
  }
}

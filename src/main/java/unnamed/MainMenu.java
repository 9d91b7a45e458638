/*
 * Builds the start menu, checks the stored registration and routes each chosen item to a new
 * screen or to exit. The constructor loads a logo shared by all instances, then layoutMenu
 * verifies the registration fields and sets Utils.registered, the items, font and commands. The
 * registered flag then drives item numbering in selectItem and the footer in paint. commandAction
 * passes selectedIndex for the select command and -1 for any other.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu for startup or Back selection from other screens
 */
public final class MainMenu extends MenuBase implements CommandListener {
	private HSBoard app;
	private Font font;
	private boolean registered;
	private static Image logo = null;
	private String registeredName = null;

/**
 * Constructs main menu
 * @param app HSBoard instance reference
 */
	public MainMenu(HSBoard app) {
		super(null, 7);
		font = Font.getDefaultFont();
		backgroundColor = 0x601050;
		if (logo == null) {
			try {
				// Loaded only once, since the field is static; on failure it stays null and paint
				// skips it.
				logo = Utils.loadImage(getWidth() >= 200 ? "HSBoardL" : "HSBoardS");
			} catch (Exception ignore) {}
		}
		this.app = app;
		layoutMenu();
	}
	private void layoutMenu() {
		GameSettings profile = app.profile;
		String encoded = profile.registrationDate;
		registeredName = profile.registeredName;
		registered = false;
		int[] fields;
		// Registered only when the date parses and verify accepts the name initials, upper-cased,
		// plus the code suffix.
		if (encoded != null && (fields = Utils.parseDate(encoded)) != null) {
			registered = Utils.verify(new StringBuffer().append(Utils.initials(registeredName).toUpperCase()).
				append(Utils.suffix(profile.registrationCode)).toString(), fields[0], fields[1]);
		}
		Utils.registered = registered;
		// The first margin is a sixteenth of menuWidth, so 176 gives 11.
		setMargins((menuWidth >> 4), 0);
		setItems(Labels.gameMenuItems, registered ? 0x08 : 0);
		font = registered ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		addCommand(Utils.selectCommand);
		addCommand(Utils.exitCommand);
		setCommandListener(this);
	}
	public final void showNotify() {
		super.showNotify();
	}
	public final boolean selectItem(int index) {
		// Registered copies have no Register item
		if (registered && index >= 3) ++index;
		switch (index) {
		  case 0: {
			app.pushScreen(new GameScreen(app)); return true;
		  }
		  case 1: {
			app.pushScreen(new ConfigScreen(app)); return true;
		  }
		  case 2: {
			app.pushScreen(new InfoScreen(app)); return true;
		  }
		  case 3: {
			app.pushScreen(new RegisterScreen(app)); return true;
		  }
		  // -1 arrives from commandAction for any command other than select.
		  case 4: case -1: {
			app.exitMIDlet(); return true;
		  }
		  default: {
		  	return false;
		  }
		}
	}
	public final void paint(Graphics menu) {
		super.paint(menu);
		menu.setClip(0, 0, menuWidth, menuHeight);
		final int centerX = menuWidth >> 1;
		// The logo is drawn only when the content height can hold it.
		if (logo != null && super.contentHeight >= logo.getHeight()) {
			menu.drawImage(logo, centerX, 3, Graphics.TOP|Graphics.HCENTER);
		}
		menu.setFont(font);
		if (!registered) {
			menu.setColor(0xff0000);
			menu.drawString("UNREGISTERED", centerX, menuHeight, Graphics.BOTTOM|Graphics.HCENTER);
		} else {
			menu.setColor(0x80f000);
			int lineWidth = font.stringWidth(new StringBuffer().append("Registered to ").append(registeredName).toString());
			// Fitting text is split so the whole line is centred: menuWidth 176 and lineWidth 120
			// start the label at 28 and end the name at 148.
			if (lineWidth <= menuWidth) {
				menu.drawString("Registered to", (menuWidth-lineWidth)>>1, menuHeight-1, Graphics.BOTTOM+Graphics.LEFT);
				menu.setColor(0xffff80);
				menu.drawString(registeredName, (menuWidth+lineWidth)>>1, menuHeight-1, Graphics.BOTTOM+Graphics.RIGHT);
			} else {
				menu.drawString("Registered to", 2, menuHeight-font.getHeight()-1, Graphics.BOTTOM+Graphics.LEFT);
				menu.setColor(0xffff80);
				menu.drawString(registeredName, centerX, menuHeight-1, Graphics.BOTTOM+Graphics.HCENTER);
			}
		}
	}
	public final void commandAction(Command button, Displayable context) {
		selectItem(button == Utils.selectCommand ? selectedIndex : -1);
	}
}

/*
 * Collects the player's name, IMEI and code for registration, prefilled from the settings, and
 * stores them after validation. Item positions are fixed: 0 is the name, 1 the IMEI and 2 the
 * code, and fieldText reads them by those indices. Accept shows a confirmation form whose command
 * exits the MIDlet.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// A form for entering extra data required for correct registration.
public final class RegistrationForm extends Form implements CommandListener {

	private HSBoard app;
	private Form confirmForm;
	private String imei;

	// Constructor.
	public RegistrationForm(HSBoard app) {
		super("Registration");
		this.app = app;
		GameSettings s = this.app.settings;
		String value = s.authorName;
		if (value == null)
			value = "";
		append(new TextField("Name (First Last): ", value, 50, TextField.ANY));
		imei = Util.getImei();
		value = (imei != null) ? imei : s.authorUrl;
		if (value == null)
			value = "";
		// A device IMEI is shown read-only; otherwise item 1 is an editable numeric field, which
		// is why the accept path reads item 1 as a TextField only when imei is null.
		if (imei != null) {
			append(new StringItem("IMEI:", value));
		} else {
			// Reduced to digits because a NUMERIC field rejects non-numeric initial text.
			value = Util.digitsOnly(value);
			append(new TextField("IMEI (digits only):", value, 20,
					TextField.NUMERIC));
		}
		value = s.authorEmail;
		if (value == null)
			value = "";
		append(new TextField("Code:", value, 12, TextField.ANY));
		addCommand(Util.cancelCommand);
		addCommand(Util.acceptCommand);
		addCommand(Util.helpCommand);
		setCommandListener(this);
	}

	// Handles the commands of the form and of the confirmation screen.
	public final void commandAction(Command cmd, Displayable disp) {
		if (disp == confirmForm) {
			app.exitMIDlet();
		} else if (cmd == Util.cancelCommand) {
			app.popScreen();
		} else if (cmd == Util.helpCommand) {
			app.pushScreen(new InfoForm(app,
					Labels.HELP_MENU_ITEMS[4],
					TextResources.registrationHelp,
					TextResources.helpWithHowToConfigure[4]));
		} else {
			GameSettings s = app.settings;
			String imeiValue = imei;
			if (imeiValue == null) {
				((TextField) get(1)).getString();
				imeiValue = fieldText(1);
				int len;
				// An empty IMEI passes, while one to 14 digits is rejected.
				if ((len = imeiValue.length()) > 0 && len < 15) {
					// Errors are pushed, so closing the alert pops back to this form with its
					// input kept.
					app.pushScreen(new AlertForm(app, "Error",
							"IMEI must contain no less than 15 digits"));
					return;
				}
			}
			String name = fieldText(0);
			if (Util.alphanumericOnly(name).length() < 6) {
				app.pushScreen(new AlertForm(app, "Error",
						"Name must contain no less than 6 letters"));
				return;
			}
			s.authorName = name;
			s.authorUrl = imeiValue;
			s.authorEmail = fieldText(2).toUpperCase();
			s.save(8);
			confirmForm = new Form(null);
			confirmForm.append(new StringItem(null, Util.joinParagraphs(
					TextResources.registrationThanks)));
			confirmForm.addCommand(Util.exitCommand);
			confirmForm.setCommandListener(this);
			// Set rather than pushed, since the confirmation is never left except by exiting.
			app.setScreen(confirmForm);
		}
	}

	// Returns a text content of a certain component.
	private String fieldText(int index) {
		return ((TextField) get(index)).getString();
	}

}

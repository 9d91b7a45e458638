/*
 * Shows an information screen built from label and body string pairs, optionally preceded by the
 * how-to-configure pairs. Labels with a link prefix become hyperlink items whose default command
 * goes to the item listener, which opens the body text as a web or mail address. Any command on
 * the form itself closes the screen.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class InfoForm
extends Form
implements CommandListener, ItemCommandListener {


	public InfoForm(HSBoard board, String header, String[] text, boolean howto) {
		super(header);
		this.board = board;
		if (howto) addInfoItems(TextResources.howToConfigure);
		addInfoItems(text);
		addCommand(Util.closeCommand);
		setCommandListener(this);
	}


	private void addInfoItems(String[] text) {
		final int len = text.length;
		final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < len; i += 2) {
			String label = text[i];
			Command action = null;
			Font font = bodyFont;
			boolean link = false;
			if (label != null) {
				final char prefix = label.charAt(0);
				// '*' marks a web link, '%' a mail link, '#' a monospaced entry
				if ((prefix == '*') || (prefix == '%')) {
					label = label.substring(1);
					link = true;
					action = (prefix == '*') ? Util.acceptCommand : Util.acceptAltCommand;
				}
				if (prefix == '#') {
					label = label.substring(1);
					font = monoFont;
				}
				// A label that held only a prefix is dropped.
				if (label.length() == 0) label = null;
			}
			final StringItem item = new StringItem((label != null ? label + '\n' : null), text[i + 1], link ?
				(Item.HYPERLINK) : (Item.PLAIN));
			item.setFont(font);
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
			if (link) {
				item.setDefaultCommand(action);
				item.setItemCommandListener(this);
			}
			super.append(item);
		}
	}


	public final void commandAction(Command c, Displayable d) {
		board.popScreen();
	}


	public final void commandAction(Command c, Item i) {
		// The command picks the scheme, and the item's body text supplies the address.
		String url = (c == Util.acceptCommand) ? "http://" : "mailto:";
		url += ((StringItem)i).getText();
		if (url.indexOf("handango") >= 0) {
			url += ("/PlatformProductDetail.jsp?productId=" + 218673);
		}
		// The app is paused around the platform request. Any failure is swallowed, so
		// resumeRequest still runs.
		board.pauseApp();
		board.notifyPaused();
		try {
			board.platformRequest(url);
		} catch (Exception e) {
		}
		board.resumeRequest();
	}


	public HSBoard board;

}

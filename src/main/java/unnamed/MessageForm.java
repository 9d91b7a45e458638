/*
 * Shows one block of text as a form; with a board, it offers a close command that cancels any
 * running DialogTimer and pops the screen, and startTimer can arm such a timer.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageForm extends Form implements CommandListener
{
	public HSBoard board;

	public DialogTimer timer;

	public MessageForm(HSBoard app, String title, String text) {
		super(title);
		this.timer = null;
		setup(app, text);
	}

	private void setup(HSBoard app, String text) {
		board = app;
		append(new StringItem(null, text));
		if (board != null) {
			addCommand(BoardUtil.closeCommand);
			// The listener is only set here, so commandAction runs only when board is non-null.
			setCommandListener(this);
		}
	}

	public final void startTimer(int delayMs) {
		if (board != null) {
			timer = new DialogTimer(board, delayMs);
			timer.start();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		board.popScreen();
	}
}

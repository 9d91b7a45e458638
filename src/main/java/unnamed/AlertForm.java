package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// A form that displays an alert message.
public final class AlertForm extends Form implements CommandListener {

	public HSBoard app;
	public TimerThread dismissTimer = null;

	// Constructor.
	public AlertForm(HSBoard app, String title, String message) {
		super(title);
		init(app, message);
	}

	// Initialises the object fields.
	private void init(HSBoard app, String message) {
		this.app = app;
		append(new StringItem(null, message));
		// Without an app, the form has no Close command or listener, and startTimer does nothing.
		if (this.app != null) {
			addCommand(Util.closeCommand);
			setCommandListener(this);
		}
	}

	// Starts a new timer thread.
	public final void startTimer(int delayMillis) {
		if (app != null) {
			dismissTimer = new TimerThread(app, delayMillis);
			dismissTimer.start();
		}
	}

	// Stops the timer (if any) and returns to the previous screen.
	public final void commandAction(Command cmd, Displayable disp) {
		// Any command dismisses the alert. The timer is stopped first, and clearing the field
		// keeps a later command from stopping it twice.
		if (dismissTimer != null) {
			dismissTimer.stop();
			dismissTimer = null;
		}
		app.popScreen();
	}

}

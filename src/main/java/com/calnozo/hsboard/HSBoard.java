/*
 * Starts the game: on the first startApp, initialise checks the display and Bluetooth, builds the
 * board view and settings, and shows the registration screen, or a timed alert on failure;
 * resuming after pauseApp only clears the flag. pushScreen, setScreen and popScreen share
 * currentScreen and screenHistory: only pushScreen records the screen being left, and popScreen
 * restores it or exits when none is left.
 */
package com.calnozo.hsboard;

import java.util.Stack;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertForm;
import unnamed.BoardView;
import unnamed.ColorScreenException;
import unnamed.GameSettings;
import unnamed.ImageLoadException;
import unnamed.RegistrationScreen;
import unnamed.ServerSearchScreen;
import unnamed.Util;

public class HSBoard extends MIDlet {

	public GameSettings settings;
	public BoardView boardCanvas;

	public int alphaLevels;
	public boolean supportsAlpha;
	public int numColors;
	public String bluetoothApiVersion;
	public String bluetoothName;
	public String bluetoothAddress;
	public boolean hasBluetooth;
	public boolean paused = false;
	public Stack screenHistory;

	public Displayable currentScreen;
	private Display display;

	public void startApp() {
		display = Display.getDisplay(this);
		if (!paused)
			initialise();
		else
			paused = false;
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
	}

	private void initialise() {

		screenHistory = new Stack();
		try {
			if (!display.isColor())
				throw new ColorScreenException();
			numColors = display.numColors();
			alphaLevels = display.numAlphaLevels();
			// Alpha counts as supported at 64 or more levels: a device reporting 256 sets it, one
			// reporting 2 does not.
			supportsAlpha = (alphaLevels >= 64);
			// The integrity result is acted on only after settings are loaded, so the settings exist
			// when the alert's close path reaches exitMIDlet.
			boolean shouldExit = !Util.verifyIntegrity();
			try {
				// Loading the class by name first makes a missing Bluetooth API surface as
				// ClassNotFoundException, which the catch below handles like any other probe
				// failure.
				Class.forName("javax.bluetooth.LocalDevice");
				LocalDevice device = LocalDevice.getLocalDevice();
				bluetoothApiVersion = ServerSearchScreen.getApiVersion();
				bluetoothName = ServerSearchScreen.getLocalName(device);
				bluetoothAddress = ServerSearchScreen
						.getLocalAddress(device);
			} catch (Exception e) {
				bluetoothName = null;
				bluetoothAddress = null;
				bluetoothApiVersion = null;
			}
			// Bluetooth is counted as present only when the probe returned a non-empty version
			// string.
			hasBluetooth = (bluetoothApiVersion != null && bluetoothApiVersion
					.length() > 0);
			boardCanvas = new BoardView(this);
			settings = new GameSettings(this);
			settings.load();
			if (shouldExit)
				throw new ImageLoadException();
			setScreen(currentScreen = new RegistrationScreen(this));
		} catch (ColorScreenException e) {
			AlertForm alertmsg = new AlertForm(this, "Critical Error!",
					"Sorry, at least 100x100 colour screen is required");
			// The alert goes through setScreen, so the history is empty and its close command's
			// popScreen exits the MIDlet.
			setScreen(alertmsg);
			alertmsg.startTimer(3000);
		} catch (ImageLoadException e) {
			AlertForm alertmsg = new AlertForm(this, "Critical Error!",
					"Please reinstall the application");
			setScreen(alertmsg);
			alertmsg.startTimer(3000);
		}
	}

	// Pushes a screen onto the navigation stack.
	public final void pushScreen(Displayable screen) {
		screenHistory.push(currentScreen);
		display.setCurrent(currentScreen = screen);
	}

	// Shows a screen without recording the current one in the history.
	public final void setScreen(Displayable screen) {
		display.setCurrent(currentScreen = screen);
	}

	// Opens previous screen on the navigation stack.
	public final void popScreen() {
		if (screenHistory.empty()) {
			exitMIDlet();
			return;
		}
		display.setCurrent(currentScreen = (Displayable) screenHistory.pop());
	}

	// Prints a diagnostic message.
	public static void log(String message) {
		System.out.println(message);
	}

	// Returns the display object.
	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	// Exits the MIDlet.
	public void exitMIDlet() {
		// Settings are null when exit follows the colour check failure, which happens before they
		// are created.
		if (settings != null)
			settings.save(31);
		display.setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

}

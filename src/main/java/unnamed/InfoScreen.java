package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows sections of application and device information, one page of rows at a time. Each page
 * slides in from both margins, holds, and slides out. A ScrollThread drives this while the screen
 * is current.
 */
public final class InfoScreen extends Canvas implements CommandListener {
	/**
	 * Base instant in milliseconds; the registration day count is added in whole days, so day 10
	 * adds 864,000,000 ms.
	 */
	private static long buildEpoch = 946684800000L;
	private ScrollThread scrollThread;
	private Vector rows = null; 
	private Font titleFont, valueFont;
	private HSBoard app;
	private final static String[] systemPropertyKeys = {
		"microedition.platform", "microedition.profiles", 
		"microedition.configuration", "microedition.locale"
	};
	private Image logo;
	private int height; 
	private int fullHeight; 
	private int width;
	private int headerHeight; 
	private int visibleCount;
	private int lineHeight;
	private int[] leftColumnX = null;
	private int[] rightColumnX = null;
	private int rowsInView;
	private String title; 
	private int scrollIndex;
	private int titleEdgeX, valueEdgeX;
	private int columnSpan;
	private int leftX, rightX;
	private int listBottom;
	private int tapCount = 0;
	private int lastTapX = -100;
	private int lastTapY = -100;
	private int lastKey = Integer.MIN_VALUE;
	private boolean overflows;
	private int sectionCount = 2; // number of content sections cycled through

/**
 * Creates a paged display of application and device information
 * @param app HSBoard instance
 */
	public InfoScreen(HSBoard app) {
		this.app = app;
		setFullScreenMode(false);
		width = getWidth();
		height = getHeight();
		// The full height can exceed getHeight; overflows records this for the starred "Full
		// Height:" row.
		fullHeight = Util.fullScreenHeight(this, height);
		width = getWidth();
		overflows = fullHeight > getHeight();
		headerHeight = 1;
		// The margin is a 32nd of the width; for example, width 176 gives leftX 5 and rightX 171.
		leftX = width >> 5;
		rightX = width - leftX;
		logo = null;
		String logoName = (width >= 200) ? "HSBoardL" : "HSBoardS";
		try {
			logo = Util.loadImage(logoName);
			// Adds the logo height plus a 2 px gap; without a logo, the header is the 1 px offset
			// plus the title line.
			headerHeight += logo.getHeight() + 2;
		} catch (Exception e) {
			HSBoard.log("Image " + logoName + " is not found");
		}
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		valueFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = Math.max(titleFont.getHeight(), valueFont.getHeight());
		listBottom = fullHeight;
		headerHeight += lineHeight;
		// Rows that fit below the header: fullHeight 208, header 60 and line 16 give 9. The column
		// arrays are sized to this because a page never holds more rows.
		visibleCount = (listBottom - headerHeight) / lineHeight;
		columnSpan = rightX - leftX;
		leftColumnX = new int[visibleCount];
		rightColumnX = new int[visibleCount];
		addCommand(Util.closeCommand);
		setCommandListener(this);
	}
/**
 * Prepares for or restarts scroll, allocating new thread 
 */
	public final void showNotify() {
		title = null;
		// A new thread is made on every show, because run ends once another screen becomes current
		// or a newer thread replaces it, and a Thread cannot be restarted.
		if (scrollThread != null) scrollThread.state = ScrollThread.FINISHED;
		scrollThread = new ScrollThread();
		scrollThread.setPriority(Thread.MAX_PRIORITY);
		scrollThread.start();
	}
/**
 * Treats a repeated key as a new key press
 * @param keyCode the code of the repeated key
 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
/**
 * Controls scroll and returns back if Fire key is pressed
 * @param keyCode the code of pressed key
 */
	public final void keyPressed(int keyCode) {
		// UP and DOWN skip to the next section, and LEFT and RIGHT skip to the next page. Any
		// other key is recorded and shown as a "Last Key" row when the next section is built.
		switch (Util.mapKey(this, keyCode)) {
		  case Canvas.UP:
		  case Canvas.DOWN:
			scrollThread.requestNextSection();
		    break;
		  case Canvas.LEFT:
		  case Canvas.RIGHT:
			scrollThread.requestNextPage();
    		break;
		  case Canvas.FIRE:
			commandAction(Util.closeCommand, this);
			break;
		  default:
			lastKey = keyCode;
			break;
		}
	}
	public final void pointerPressed(int x, int y) {
		// A press counts as a repeat when it is within 10 px of the previous tap on either axis.
		// The -100 starting values keep the first press from ever matching.
		if (Math.min(Math.abs(x-lastTapX), Math.abs(y-lastTapY)) < 10) {
			handleTap(x, y, tapCount);
			tapCount++;
		} else {
			tapCount = 0;
		}
		lastTapX = x;
		lastTapY = y;
	}
	public final void pointerReleased(int x, int y) {
		// A release near the press acts once more: the bottom 16 px strip goes back, and anywhere
		// else skips to the next page.
		if (Math.min(Math.abs(x-lastTapX), Math.abs(y-lastTapY)) < 10) {
			if (y >= fullHeight-16) {
				commandAction(Util.closeCommand, this);
			} else {
				scrollThread.requestNextPage();
			}
		}
		tapCount = 0;
		// Resetting to -100 keeps the next press from counting as a repeat.
		lastTapX = lastTapY = -100;
	}
/**
 * Handles repeated taps: near the bottom returns back, a second tap skips the page,
 * later ones skip the section
 */
	private void handleTap(int x, int y, int tapCount) {
		// The first tap does nothing. The bottom-strip test uses the midpoint between this tap and
		// the previous one.
		if (tapCount > 0) {
			int centerY = (y+lastTapY) >> 1;
			if (centerY >= fullHeight-16) {
				commandAction(Util.closeCommand, this);
			} else if (tapCount == 1) {
				scrollThread.requestNextPage();
			} else {
				scrollThread.requestNextSection();
			}
		}
	}
// *************************************** 	
	private Vector buildRows(int section) {
		// Section 1 is system information and any other value is application information; the
		// title comes from TextResources.tabTitles at the same index.
		Vector v = new Vector();
		title = TextResources.tabTitles[section];
		switch (section) {
		  case 1:  addSystemInfo(v); break;
		  default: addAppInfo(v);    break;
		}
		if (lastKey != Integer.MIN_VALUE) {
			addRow(v, "Last Key", new StringBuffer().append(Integer.toString(lastKey)).
				append("  [0x").append(Integer.toHexString(lastKey)).append(']').toString());
		}
		return v;
	}
	private void addAppInfo(Vector rows) {
		final String[] developerInfo = TextResources.developerInfo;
		final int developerInfoLength = developerInfo.length;
		// A failure ends the section at the rows already added, so the screen still shows.
		try {
			addRow(rows, "Release:", "Compact");
			addRow(rows, "Version:", app.getAppProperty("MIDlet-Version"));
			addRow(rows, "Release Date:", "January 2008");
			// DeveloperInfo holds label and value pairs, so its length must be even.
			for (int i=0; i<developerInfoLength; i+=2) {
				addRow(rows, developerInfo[i], developerInfo[i+1]);
			}
			if (!Util.licensed) {
				addRow(rows, "UNREGISTERED", null);
			} else {
				GameSettings profile = app.settings;
				addRow(rows, TextResources.registrationLabels[0], profile.authorName);
				int[] dateFields = Util.parseActivationCode(profile.authorEmail);
				Calendar cal = Calendar.getInstance();
				// DateFields[1] is a day count from buildEpoch. The 24L makes the multiplication
				// long, so large counts do not overflow int.
				cal.setTime(new Date(buildEpoch + dateFields[1] * 24L*3600L*1000L));
				StringBuffer buf = new StringBuffer();
				buf.append(cal.get(Calendar.DAY_OF_MONTH)).append('-');
				buf.append(Labels.MONTH_NAMES[cal.get(Calendar.MONTH)]).append('-');
				// Year modulo 100; for example, 2008 gives 8 before Util.padTwoDigits formats it.
				buf.append(Util.padTwoDigits(cal.get(Calendar.YEAR)%100));
				addRow(rows, TextResources.registrationLabels[1], buf.toString());
			}
		} catch (Exception ignore) {}
	}
	private void addSystemInfo(Vector rows) {
		final int count = systemPropertyKeys.length;
		try {
			for (int i=0; i<count; i++) {
				String value = System.getProperty(systemPropertyKeys[i]);
				if (value != null && value.length() > 0) {
					// Labels match systemPropertyKeys by position. A platform value starting with
					// "j2me" is left out.
					if (i == 0 && value.startsWith("j2me")) continue;
					addRow(rows, TextResources.deviceLabels[i], value);
				}
			}
			String imei = Util.getImei();
			if (imei != null) {
				addRow(rows, "IMEI:", imei);
			}
			addNumberRow(rows, "Window Width:", width);
			addNumberRow(rows, "Window Height:", height);
			String heightLabel = "Full Height:";
			if (overflows) heightLabel = new StringBuffer().append(heightLabel).append('*').toString();
			addRow(rows, heightLabel, String.valueOf(fullHeight));
			// Counts how many times numColors halves before reaching zero; 65536 gives 16 and
			// 4096 gives 12.
			int colorDepth = 0;
			int colors = app.numColors;
			while ((colors >>= 1) != 0) colorDepth++;
			addNumberRow(rows, "Colour Depth:", colorDepth);
			addRow(rows, "Key Autorepeat:", Labels.OFF_ON[Util.boolToInt(hasRepeatEvents())]);
		} catch (Exception ignore) {}
	}
	private void addNumberRow(Vector rows, String title, int value) {
		addRow(rows, title, String.valueOf(value));
	}
	/**
	 * A row is {title}, drawn centred, or {title, value}. When both do not fit in columnSpan minus
	 * 4 px, the row becomes {title, "*"} followed by {null, value}. A null title with a null value
	 * adds nothing.
	 */
	private void addRow(Vector rows, String title, String value) {
		if (value == null) {
			if (title != null) {
				rows.addElement(new String[] { title });
			}
			return;
		}
		if (title == null
			|| titleFont.stringWidth(title) + valueFont.stringWidth(value) < columnSpan-4) {
			rows.addElement(new String[] { title, value });
		} else {
			rows.addElement(new String[] { title, "*"});
			rows.addElement(new String[] { null, value });
		}
	}
// *************************************** 
	private final void refresh() {
		repaint();
		serviceRepaints(); // Wait until the repaint is done
	}
/**
 * Draws the logo, the section title and the visible rows
 * @param g the graphics context
 */
	public final void paint(Graphics g) {
		// Paint and the thread's page setup lock the same object, so paint never sees rows,
		// scrollIndex and rowsInView mid-change.
		synchronized (titleFont) {
			g.setColor(0x103060);
			g.setClip(0, 0, width, fullHeight);
			g.fillRect(0, 0, width, fullHeight);
			int curY = 1;
			if (logo != null) {
				g.drawImage(logo, (width - logo.getWidth()) >> 1, curY, Graphics.TOP+Graphics.LEFT);
				curY += logo.getHeight();
			}
			// Before the first section is built, only the background and the logo are drawn.
			if (title == null) return;
			g.setFont(titleFont);
			g.setColor(0xFFFF80);
			g.drawString(title, width >> 1, curY, Graphics.TOP+Graphics.HCENTER);
			g.drawLine(leftX, headerHeight-1, rightX, headerHeight-1);
			g.setClip(leftX, 0, columnSpan, fullHeight);
			// Between slides both edges lie outside the margins, so no rows are drawn.
			if (titleEdgeX < leftX && valueEdgeX > rightX) return;
			drawRows(g, headerHeight, listBottom);
		}
	}
	private void drawRows(Graphics g, int top, int bottom) {
		if (rows == null) return;
		// Centres the page vertically; top 60, bottom 208 and 5 rows of 16 give a first row at 94.
		int curY = (top + bottom - lineHeight*rowsInView) >> 1;
		for (int i=0; i<rowsInView; i++) {
			String[] line = (String[]) rows.elementAt(scrollIndex+i);
			String title = line[0], value = null;
			// A lone "*" marks a title whose value is on the next row, so only the title is drawn.
			if (line.length >= 2 && (value = line[1]) != null && value.length() == 1 && value.charAt(0) == '*') value = null;
			if (title != null) {
				int curX;
				g.setFont(titleFont);
				g.setColor(0xd0ffff);
				int anchor = Graphics.TOP;
				if (leftColumnX != null) { 
					// The title's right edge follows titleEdgeX but stops at its own measured
					// position.
					curX = Math.min(titleEdgeX, leftColumnX[i]);
					anchor |= Graphics.RIGHT;
				} else {
					if (line.length <= 1) {
						curX = (titleEdgeX + valueEdgeX) >> 1;
						anchor |= Graphics.HCENTER;
					} else {
						curX = titleEdgeX;
						anchor |= Graphics.LEFT;
					}
				}
				g.drawString(title, curX, curY, anchor);
			}
			if (value != null) {
				int curX;
				g.setFont(valueFont);
				g.setColor(0xffd000);
				int anchor = Graphics.TOP;
				if (rightColumnX == null) {
					curX = valueEdgeX;
					anchor |= Graphics.RIGHT;
				} else { 
					// The value's left edge follows valueEdgeX inward but stops where it ends
					// flush with rightX.
					curX = Math.max(valueEdgeX, rightColumnX[i]);
					anchor |= Graphics.LEFT;
				}
				g.drawString(value, curX, curY, anchor);
			}
			curY += lineHeight;
		}
	}
/**
 * Returns back on any command selection
 */
	public final void commandAction(Command cmd, Displayable scr) {
		app.popScreen();
	}
// *************************************** 
	public final class ScrollThread extends Thread {
		private static final int SHOWING = 0;      // page is on screen
		private static final int NEXT_PAGE = 1;    // skip to the next page
		private static final int NEXT_SECTION = 2; // skip to the next section
		private static final int FINISHED = 3;     // screen left, thread ends
		private int titleTargetX;
		private int valueTargetX;
		private int state;

		private ScrollThread() {
		}
/**
 * Scrolls pages of text, cycling through the sections
 * until another screen is shown
 */
		public final void run() {
			// Builds one section, shows its pages in turn, then moves on; the loop ends only when
			// the screen is no longer current or a newer thread has replaced this one.
			for (int section = 0;;) {
				// The first page installs the new rows and resets scrollIndex.
				state = NEXT_SECTION;
				Vector sectionRows = buildRows(section);
				int count = sectionRows.size();
				// An empty section is skipped without showing anything.
				if (count > 0) {
					while (true) {
						if (app.currentScreen != InfoScreen.this || scrollThread != this) {
							state = FINISHED;
							break;
						}
						synchronized (titleFont) {
							if (rows != sectionRows) { 
								scrollIndex = 0;
								rows = sectionRows;
							}
							// The last page may be short; 12 rows with 9 visible give a second
							// page of 3.
							rowsInView = Math.min(visibleCount, count-scrollIndex);
							// A page ending on a "*" row would split it from its value, so that
							// row moves to the next page.
							if (rowsInView >= 2) {
								String[] lastRow = (String[]) rows.elementAt(scrollIndex+rowsInView-1);
								String value = null;
								if (lastRow.length >= 2 && (value = lastRow[1]) != null) {
									if (value.length() == 1 && value.charAt(0) == '*') --rowsInView;
								}
							}
							measureColumns();
						}
						// Set after the lock so a key or tap during the animation can change the
						// state.
						state = SHOWING;
					  	animateColumns();
						// NEXT_SECTION ends the section; NEXT_PAGE carries on to the next page.
						if (state >= NEXT_SECTION) {
							break;
					  	}
						synchronized (titleFont) { // no rows are drawn until the next page is set up
							scrollIndex += rowsInView;
							rowsInView = 0;
						}
						if (scrollIndex >= count || state >= NEXT_SECTION) break;
					}
				}
			  	section = (section + 1) % sectionCount;
				if (state >= FINISHED) break;
			}
		}
		/**
		 * TitleTargetX becomes the furthest title right edge and valueTargetX the nearest value left
		 * edge. A single title is centred, so leftX 5, rightX 171 and width 60 give a right edge
		 * of 118.
		 */
		private final void measureColumns() {
			titleTargetX = leftX;
			valueTargetX = rightX;
			for (int i=0; i<rowsInView; i++) {
				boolean single;
				String[] line = (String[]) rows.elementAt(scrollIndex+i);
				String title = line[0], value;
				int maxTitleX, minValueX;
				if (line.length <= 1) {
					single = true;
					value = null;
				} else {
					single = false;
					value = line[1];
				}
				if (title != null) {
					int nominalX = titleFont.stringWidth(title);
					maxTitleX = single ? ((leftX+rightX+nominalX)>>1) : (nominalX+leftX);
					titleTargetX = Math.max(titleTargetX, maxTitleX);
					leftColumnX[i] = maxTitleX;
				}
				if (value != null) {
					minValueX = rightX - valueFont.stringWidth(value);
					valueTargetX = Math.min(valueTargetX, minValueX);
					rightColumnX[i] = minValueX;
				}
			}
		}
		private final void animateColumns() {
			final int scrollStep = 10;
 			// Starting 1 px outside the margins makes paint skip the rows until the first step.
 			titleEdgeX = leftX - 1;
			valueEdgeX = rightX + 1;
			// && binds tighter than ||, so titles keep sliding in regardless of state, while
			// values move only while SHOWING.
			while (titleEdgeX < titleTargetX || valueEdgeX > valueTargetX && state == SHOWING) {
				refresh();
				try { // Give the repaint time to complete
					sleep(20L);
				} catch (InterruptedException ignore) {}
			  	titleEdgeX += scrollStep;
				valueEdgeX -= scrollStep;
			}
			// Snaps to the targets because the 10 px steps can overshoot them.
			titleEdgeX = titleTargetX;
			valueEdgeX = valueTargetX;
			refresh();
			waitForScroll(); // Wait until scroll timing's hit or a key pressed
			// The slide-out runs only when the hold timed out; a request has already changed the
			// state.
			while (state == SHOWING) { // Scroll back out of view
				titleEdgeX -= scrollStep;
				valueEdgeX += scrollStep;
				refresh();
				if (titleEdgeX < leftX && valueEdgeX > rightX) {
					break;
				}
				pauseTick();
			}
			pauseTick();
		}
		private void pauseTick() {
			try { // Give the repaint time to complete
				sleep(20L);
			} catch (InterruptedException ignore) {}
		}
/**
 * Keeps the page on screen for a time growing with its row count, unless interrupted
 */
		private final void waitForScroll() {
			// Counts 20 ms ticks: 900 ms per row plus one second. Five rows give 274 ticks, about
			// 5.5 s.
			int ticks = (900*rowsInView + 1000)/20 - 1;
			while (--ticks >= 0 && state == SHOWING) {
				try {
					sleep(20L);
				} catch (InterruptedException ignore) {}
			}
		}
/**
 * Ends the current page and moves on to the next one
 */
		public final synchronized void requestNextPage() {
			// The thread notices the change at its next state check, within one 20 ms sleep.
			state = NEXT_PAGE;
		}
/**
 * Ends the current section and moves on to the next one
 */
		public final synchronized void requestNextSection() {
			state = NEXT_SECTION;
		}
	}
}

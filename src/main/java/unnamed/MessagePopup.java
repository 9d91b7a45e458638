/*
 * Draws bordered, centred text lines into an offscreen image, then a background thread reveals it
 * through a centred clip that grows, holds and shrinks until it vanishes. The host canvas calls
 * paint from its own paint routine and reads visibleW and visibleH, which the thread writes. On
 * finish the thread may pop the screen saved by setCloseWhenDone, then notifies waiters.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePopup implements Runnable
{
	private Canvas canvas;

	private HSBoard board;

	private Image buffer;

	private Thread thread;

	private int width, height;

	private int visibleW, visibleH;

	public int borderColor;

	public int textColor;

	private int bgColor;

	/* hold time in 50 ms ticks */
	private int holdTicks;

	/**
	 * Volatile because cancel sets it on another thread while run polls it each tick.
	 */
	private volatile boolean stopRequested = false;

	private boolean closeWhenDone;

	private Displayable returnTo;

	private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	public MessagePopup(HSBoard board, Canvas canvas) {
		this.board = board;
		this.canvas = canvas;
		this.thread = null;
		this.buffer = null;
		this.textColor = 0x0FFd000; /* yellow */
		this.bgColor = 0x0600060; /* dark purple */
		this.holdTicks = 50;
		this.closeWhenDone = false;
		this.visibleW = 0;
	}

	public final void setHoldTime(int mSeconds) {
		// Integer division into 50 ms ticks: 2500 ms gives 50 ticks, and anything under 50 ms
		// gives no hold.
		this.holdTicks = mSeconds / 50;
	}

	public final void setCloseWhenDone(boolean b) {
		// Records the screen shown now; run pops only if that screen is still current, so call
		// this before show.
		returnTo = board.currentScreen;
		closeWhenDone = b;
	}

	public final void show(Font font, String message) {
		String[] msgs = new String[1];
		msgs[0] = message;
		show(font, msgs);
	}

	public final void show(Font font, String[] message) {
		this.visibleW= 1;
		if (font == null) {
			font = defaultFont;
		}
		buildImage(font, message);
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
	}

	private void buildImage(Font font, String[] message) {
		int linecount = message.length;
		int fh = font.getHeight() + 1;
		// With a 15-pixel font, fh is 16 and two lines give a height of 42, leaving 5 pixels above
		// and below the text.
		height = fh * linecount + 10;
		width = 0;
		for (int i = 0; i < linecount; i++) {
			width = Math.max(width, font.stringWidth(message[i]));
		}
		// Adds 10 pixels of margin on each side of the widest line.
		width += 20;
		buffer = Image.createImage(width, height);
		Graphics g = buffer.getGraphics();
		g.setFont(font);
		/* background + border */
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		g.setColor(borderColor);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawRect(1, 1, width - 3, height - 3);
		g.drawRect(3, 3, width - 7, height - 7);
		/* text */
		int hcenter = width >> 1;
		int y = 5;
		g.setColor(textColor);
		for (int i = 0; i < linecount; i++) {
			g.drawString(message[i], hcenter, y, Graphics.TOP
					| Graphics.HCENTER);
			y += fh;
		}
	}

	public final void run() {
		int hold = 0, error = 0, shortGrowth, dir;
		dir = 1;
		visibleW = visibleH = 1;
		int shortSide, longSide;
		// The long side moves 12 pixels per tick and the short side follows in 12-pixel steps via
		// an error accumulator: for 200x50, error gains 50 per tick and reaches 200 every fourth
		// tick, so height grows 12 every four ticks.
		if (width>=height) {
			shortSide = height;
			longSide = width;
		} else {
			shortSide = width;
			longSide = height;
		}
		try {
			while (true) {
				/* get out */
				if (stopRequested) {
					throw new InterruptedException();
				}
				/* calculate next visible width and height */
				if (hold <= 0) {
					error += (dir * shortSide);
					shortGrowth = 0;
					while (error >= longSide) {
						error -= longSide;
						shortGrowth += 12;
					}
					// When shrinking, dir is -1, so error drops below zero and each wrap shrinks
					// the short side by 12.
					while (error < 0) {
						error += longSide;
						shortGrowth -= 12;
					}
					if (width>=height) {
						visibleW += (12 * dir);
						visibleH += shortGrowth;
					} else {
						visibleH += (12 * dir);
						visibleW += shortGrowth;
					}
					visibleH = Math.min(visibleH, height);
					visibleW = Math.min(visibleW, width);
					canvas.repaint();
					// At full size the hold countdown starts and the direction flips; sizes stay
					// fixed while hold is positive.
					if ((dir > 0) && (visibleW >= width) && (visibleH >= height)) {
						hold = holdTicks;
						dir = -1;
					}
				}
				/* wait */
				Thread.sleep(50L);
				if (hold > 0) hold--;
				/* are we done? */
				if ((visibleW <= 0) || (visibleH <= 0)) {
					break;
				}
			}
		} catch (InterruptedException ie) {
			stopRequested = true;
		}
		if (closeWhenDone) {
			if (returnTo == board.currentScreen) {
				board.popScreen();
			}
		}
		stopRequested = true;
		synchronized (this) {
			notifyAll();
		}
	}

	public final boolean paint(Graphics g, int canvasWidth, int canvasHeight) {
		// False tells the caller no popup is showing.
		if ((thread == null) || (!thread.isAlive())) {
			return false;
		}
		if (buffer == null) {
			return true;
		}
		// Clip and image are both centred, so the image opens from the middle: on a 240-wide
		// canvas with visibleW 100, the clip starts at x 70.
		g.setClip(((canvasWidth - visibleW) >> 1),
				((canvasHeight - visibleH) >> 1), visibleW, visibleH);
		g.drawImage(buffer, canvasWidth >> 1, canvasHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		return true;
	}

	public final void cancel() {
		stopRequested = true;
		// Blocks until the animation thread ends, including any screen pop it does.
		awaitThread();
	}

	private void awaitThread() {
		if ((thread == null) || (!thread.isAlive())) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException ie) {
			;
		}
	}
}

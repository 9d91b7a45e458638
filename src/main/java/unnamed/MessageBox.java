package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message box shown over a canvas.
 * A background thread reveals and then hides the image.
 * Text and message box/border colour are configurable.
 */
public final class MessageBox implements Runnable {

	private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public MessageBox(HSBoard board, Canvas canvas) {
		this.board = board;
		this.canvas = canvas;
		thread = null;
		image = null;

		textColor = 0XFFD000;
		backgroundColor = 0X600060;

		holdTicks = 50;
		closeWhenDone = false;
		revealWidth = 0;
		// Alpha fading needs alpha support and a message alpha mode of 1; otherwise run() uses the
		// growing-rectangle reveal.
		useAlphaPixels = this.board.supportsAlpha && this.board.settings.messageEffect == 1;

		alpha = 0;
		// Field initializers run before this body, so baseAlpha is already 96 here.
		this.fadeThreshold = baseAlpha;
	}

	/**
	 * Set the hold time in ms
	 * @param millis the time in ms
	 */
	public final void setHoldTime(int millis) {
		// Ticks are 50 ms: 1000 ms holds for 20 ticks, and anything under 50 gives no hold.
		holdTicks = millis / 50;
	}

	/**
	 * Schedule screen to close upon completion
	 * @param closeWhenDone
	 */
	public final void setCloseWhenDone(boolean closeWhenDone) {
		// Records the current screen; run() pops only if that screen is still current when the
		// effect ends.
		this.returnTo = board.currentScreen;
		this.closeWhenDone = closeWhenDone;
	}


	/**
	 * Set opacity level relative to default of 16
	 * @param level
	 */
	public final void setFadeLevel(int level) {
		// Shift binds looser than multiply, so this is (alphaLevels * level) / 16: level 16 gives
		// alphaLevels and 8 gives half.
		fadeThreshold = board.alphaLevels * level >> 4;
	}

	/**
	 * Create and display an image containing the message
	 * @param message the message to show on the screen
	 */
	public final void showMessage(Font font, String message) {
		String[] messages = new String[1];
		messages[0] = message;
		showMessages(font, messages);
	}

	/**
	 * Each call starts a new thread. Call cancel first if an earlier message may still be running.
	 */
	public final void showMessages(Font font, String[] messages) {
		revealWidth = 1;
		alpha = 0;
		if (null == font) {
			font = defaultFont;
		}
		buildImage(font, messages);

		// start the effect
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Create an image showing the text of the messages
	 * @param messages the lines to display in the image
	 */
	private void buildImage(Font font, String[] messages) {
		Graphics g;

		int messagesLength = messages.length;
		int fontHeight = font.getHeight();
		final int vertSpace = 1;
		final int topBottomMargin = 5;
		final int messageHeight = fontHeight + vertSpace;

		int y;
		int centerX;

		// total height = fonts and gaps, plus top and bottom margin
		height = messagesLength * messageHeight + topBottomMargin * 2;

		// find the widest line
		width = 0;
		for (int i = 0; i < messagesLength; ++i) {
			width = Math.max(width, font.stringWidth(messages[i]));
		}
		// 20 pixels for edges and margins
		width += 5 * 2 + 10;

		// the image to display
		image = Image.createImage(width, height);

		// draw onto image
		g = image.getGraphics();
		g.setFont(font);

		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);

		g.setColor(borderColor);
		// Draws two outer frames and one inner frame, leaving a one-pixel gap at offset 2.
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawRect(1, 1, width - 3, height - 3);
		g.drawRect(3, 3, width - 7, height - 7);

		// add text one line at a time
		centerX = width >> 1;
		y = topBottomMargin;

		g.setColor(textColor);
		for (int i = 0; i < messagesLength; ++i) {
			g.drawString(messages[i], centerX, y, Graphics.HCENTER | Graphics.TOP);
			y += messageHeight;
		}

		// convert to int array
		pixels = null;
		// A null pixel array is what tells run() and paint() to use the reveal mode instead of
		// fading.
		if (useAlphaPixels) {
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
		}
	}

	/**
	 * Reveal, hold and hide the image on a separate thread
	 */
	public final void run() {
		int delayTicks = 0;

		if (null == pixels) {
			int error = 0;
			revealWidth = 1;
			revealHeight = 1;
			int delta = 1;
			int shortSide;
			int longSide;
			int rate = 12;
			// The long side grows by rate per tick. error carries the remainder so the short
			// side keeps the same ratio: in a 100x40 box the width gains 12 each tick, and the
			// height gains 12 about every 2.5 ticks.
			if (width >= height) {
				shortSide = height;
				longSide = width;
			} else {
				shortSide = width;
				longSide = height;
			}

			try {

				do {
					if (stopRequested) {
						throw new InterruptedException();
					}
					if (delayTicks <= 0) {
						// grow the shorter side in proportion to the longer one
						error += shortSide * delta;
						int shortGrowth = 0;
						while (error >= longSide) {
							error -= longSide;
							shortGrowth += rate;
						}
						// While shrinking, delta is -1, so error goes negative and shortGrowth
						// shrink in the same proportion.
						while (error < 0) {
							error += longSide;
							shortGrowth -= rate;
						}

						if (width >= height) {
							revealWidth += rate * delta;
							revealHeight += shortGrowth;
						} else {
							revealHeight += rate * delta;
							revealWidth += shortGrowth;
						}

						if (revealHeight > height) {
							revealHeight = height;
						}
						if (revealWidth > width) {
							revealWidth = width;
						}

						canvas.repaint();
						// When fully shown, the box holds for holdTicks and then shrinks. The loop
						// ends once either side reaches zero.
						if (delta > 0 && revealWidth >= width && revealHeight >= height) {
							delayTicks = holdTicks;
							delta = -1;
						}
					}
					Thread.sleep(50);
					if (delayTicks > 0) {
						--delayTicks;
					}
				} while (!(revealWidth <= 0 || revealHeight <= 0));
			} catch (InterruptedException e) {
				stopRequested = true;
			}
		} else {
			// start image as transparent
			alpha = 0;
			int delta = 1;
			int offset;
			int count = pixels.length;

			try {
				do {
					if (stopRequested) {
						throw new InterruptedException();
					}
					if (delayTicks <= 0) {
						// update transparency
						alpha += alphaStep * delta;
						if (alpha > maxAlpha) {
							alpha = maxAlpha;
						} else if (delta < 0 && alpha < fadeThreshold) {
							alpha = fadeThreshold;
						}

						// apply new transparency to all pixels
						int alphaBits = this.alpha << 24;
						for (offset = 0; offset < count; ++offset) {
							// Rewrites the alpha byte of every pixel in place and keeps the RGB
							// bits.
							pixels[offset] = (pixels[offset] & 0X00FFFFFF) | alphaBits;
						}

						canvas.repaint();
						if (delta > 0 && alpha >= maxAlpha) {
							delayTicks = holdTicks;
							delta = -1;
						} else if (delta < 0) {
							if (alpha <= fadeThreshold) {
								// The exception serves only to leave the loop; stopRequested is
								// then set, as for a cancel.
								throw new InterruptedException();
							}
						}
					}
					Thread.sleep(50);
					if (delayTicks > 0) {
						--delayTicks;
					}
				} while (alpha > 0);
			} catch (InterruptedException e) {
				stopRequested = true;
			}
		}

		// auto close if necessary
		if (closeWhenDone && returnTo == board.currentScreen) {
			// A screen that changed meanwhile is left alone.
			board.popScreen();
		}

		// Set before notifyAll so any waiter sees the finished state.
		stopRequested = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Main method to draw the image
	 * @param g the graphics to draw it on
	 * @param width the width of the canvas
	 * @param height the height of the canvas
	 * @return false if nothing is shown
	 */
	public final boolean paint(Graphics g, int width, int height) {
		// With a positive fadeThreshold this keeps drawing after the thread ends, so in alpha mode
		// the box stays at the fade level.
		if (fadeThreshold <= 0 && (null == thread || !thread.isAlive())) {
			return false;
		}

		if (null == image) {
			return true; // not ready but "in use"
		}

		if (null == pixels) {
			// The clip is the revealed rectangle centred on the canvas, matching the centred
			// image.
			int offsetLeft = (width - revealWidth) >> 1;
			int offsetTop = (height - revealHeight) >> 1;
			g.setClip(offsetLeft, offsetTop, revealWidth, revealHeight);
			g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, width, height);
		} else {
			g.setClip(0, 0, width, height);
			// Subtraction binds tighter than the shift, so the offset is (canvas width - image
			// width) / 2.
			g.drawRGB(pixels, 0, this.width, width - this.width >> 1, height - this.height >> 1, this.width, this.height, true);
		}

		return true;
	}

	public final void cancel() {
		stopRequested = true;
		// Blocks until run() returns, which can include a remaining sleep of up to 50 ms.
		waitForThread();
	}

	/**
	 * Wait for the thread to finish
	 */
	private void waitForThread() {

		if (null != thread && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * The application
	 */
	private HSBoard board;
	private Canvas canvas;

	/**
	 * The painting thread and its resources
	 */
	private Thread thread;
	private Image image;

	/**
	 * The dimensions of the image
	 */
	private int width;
	private int height;

	/**
	 * Revealed width/height
	 */
	private int revealWidth;
	private int revealHeight;

	private int holdTicks;

	/**
	 * Transparency level at which fading out stops
	 */
	private int fadeThreshold;

	/**
	 * Options
	 */
	private int alphaStep = 7;

	private int maxAlpha = 255;
	private int baseAlpha = 96;

	/**
	 * Colour options
	 */
	public int backgroundColor;
	public int textColor;
	public int borderColor;

	private int alpha;

	/**
	 * Thread termination state
	 */
	private volatile boolean stopRequested = false;

	private boolean closeWhenDone;
	private Displayable returnTo;

	private int[] pixels;
	private boolean useAlphaPixels;

}

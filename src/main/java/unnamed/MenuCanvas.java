package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List canvas with an optional tiled background, number-key selection, and label/value rows whose
 * value steps with left and right.
 */
public class MenuCanvas extends Canvas {
	private static final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	/** Scrolling background tile image, loaded once. */
	private static Image background = null;
	private static int bgWidth, bgHeight;

	static {
		// If loading fails, background stays null and bgWidth and bgHeight stay 0, and nothing is
		// tiled.
		try {
			background = Util.loadImage("MenuBkgr");
			bgWidth = background.getWidth();
			bgHeight = background.getHeight();
		} catch (Exception ex) {
		}
		;
	}

	/** Tiled/repainted back-buffer and its bounds; null while solid-filling. */
	private Image buffer;
	private boolean tiled;
	private int tileLeft, tileRight, tileTop, tileBottom;

	/** Current screen title. */
	private String title;

	/** Colors and dimensions. */
	public int bgColor;
	public int itemColor, titleColor, selectedColor;
	public int width;
	public int height;
	private int contentWidth, contentHeight;
	private int pressedIndex;

	/** Fonts/metrics; recomputed on layout. */
	public int lineHeight;
	public Font titleFont, itemFont;
	private int visibleRows;

	/** Scroll offset and selected item/value. */
	public int scrollOffset;
	public int selected;

	/** Menu style (numbered items, larger bold font), number column width, X/Y padding. */
	private boolean menuStyle;
	private int numberWidth;
	public int marginX, marginY;
	public int listTop;

	/** Full-screen mode draws its own title; firstShow defers layout to the first showNotify. */
	private boolean fullScreen, firstShow;

	/** ARGB band mask — inflated with lineHeight, only when highlight is set. */
	private int[] highlightPixels;
	public boolean highlight;

	private Vector items;

	/** Mode bits: 1 full-screen numbered menu, 4 tiled background, 8 highlight band. */
	public MenuCanvas(String title, int mode) {
		this.title = title;
		// Bit 1 sets both full-screen mode and the numbered menu style. Only non-full-screen
		// canvases use the system title.
		this.fullScreen = (mode & 1) != 0;
		if (!fullScreen)
			setTitle(this.title);
		height = getHeight();
		if (fullScreen)
			height = Util.fullScreenHeight(this, height);
		width = getWidth();
		firstShow = true;

		menuStyle = (mode & 1) != 0;
		tiled = (mode & 4) != 0 && background != null;
		highlight = (mode & 8) != 0;

		bgColor = 0x40;
		itemColor = 0xffd0ff;
		titleColor = 0xffff80;
		selectedColor = 0xffc000;
		marginY = 0;
		marginX = 0;
		selected = -1;

		if (tiled)
			initTiles();
		items = new Vector();

	}

	/**
	 * Widens the tile span outward from the screen centre in whole tiles until each edge is at
	 * least half a tile past the screen. Width 240 with 64-pixel tiles gives -72 to 312, six
	 * tiles.
	 */
	private void initTiles() {
		int halfTileW = bgWidth >> 1, halfTileH = bgHeight >> 1;
		int centerX = width >> 1, centerY = height >> 1;

		tileRight = tileLeft = centerX;
		tileBottom = tileTop = centerY;
		while (tileLeft + halfTileW > 0)
			tileLeft -= bgWidth;
		while (tileRight - halfTileW < width)
			tileRight += bgWidth;
		while (tileTop + halfTileH > 0)
			tileTop -= bgHeight;
		while (tileBottom - halfTileH < height)
			tileBottom += bgHeight;
	}

	/** Appends every label whose bit is absent from {@code filter}; returns count. */
	public final int appendAll(String[] labels, int filter) {
		// Returns labels.length, counting labels skipped by filter too.
		int count = labels.length;
		for (int n = 0; n < count; n++)
			if ((filter & 1 << n) == 0)
				addItem(new IndexCursor(labels[n]));
		return count;
	}

	public final void setMargins(int x, int y) {
		marginX = x;
		marginY = y;
	}

	/** Updates the header; on full-screen canvases, lays out again and repaints. */
	public final void updateTitle(String title) {
		this.title = title;
		if (fullScreen)
			refresh();
		else {
			setTitle(this.title);
			int newHeight;
			if ((newHeight = getHeight()) != height) {
				height = newHeight;
				layout();
			}
		}
	}

	public final void addItem(IndexCursor item) {
		items.addElement(item);
		if (selected < 0)
			selected = 0;
		refresh();
	}

	public final void setItem(int n, IndexCursor item) {
		items.setElementAt(item, n);
		refreshNow();
	}

	public final void insertItem(IndexCursor item, int n) {
		items.insertElementAt(item, n);
		refresh();
	}

	public final void removeItem(int n) {
		items.removeElementAt(n);
		// Clamps the selection to the new last item, or to -1 once the list is empty.
		selected = Math.min(selected, itemCount() - 1);
		refresh();
	}

	public void showNotify() {
		// Layout runs on the first show only; later shows just reapply full-screen mode.
		if (firstShow) {
			layout();
			firstShow = false;
		} else
			setFullScreenMode(fullScreen);
	}

	public void hideNotify() {
	}

	public final void refresh() {
		layout();
		repaint();
	}

	public final void refreshNow() {
		repaint();
		serviceRepaints();
	}

	private void layout() {
		int maxChars, sizeIndex, style;

		pressedIndex = -1;
		contentWidth = width - (marginX << 1);
		contentHeight = height - marginY;

		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

		if (menuStyle) {
			sizeIndex = fontSizes.length - 1;
			maxChars = 10;
			style = Font.STYLE_BOLD;
		} else {
			sizeIndex = fontSizes.length - 2;
			maxChars = 25;
			style = Font.STYLE_PLAIN;
		}

		// Starts at large (menu) or medium size. Steps down while maxChars 'N' glyphs overflow
		// contentWidth or fewer than five rows fit; the smallest size is kept even if it still
		// fails.
		do { // step down the font size until a row fits and at least five rows show
			itemFont = Font.getFont(Font.FACE_PROPORTIONAL, style, fontSizes[sizeIndex]);
			lineHeight = itemFont.getHeight();
			visibleRows = contentHeight / lineHeight;
		} while (--sizeIndex >= 0 && (itemFont.charWidth('N') * maxChars > contentWidth || visibleRows < 5));

		listTop = marginY;
		int count;
		// Short lists are centred vertically; the shift binds after the subtraction. Height 320
		// with four rows of 20 gives listTop 120.
		if ((count = itemCount()) < visibleRows) // center short lists
			listTop = Math.max(marginY, height - lineHeight * count >> 1);

		numberWidth = 0;
		// Numbers are drawn only for menus of up to nine items, matching keys 1 to 9. keyPressed
		// enables those keys through numberWidth > 0.
		if (menuStyle && count < 10)
			numberWidth = itemFont.stringWidth("9. ");

		// A null buffer makes paint skip the tile image.
		buffer = null; // forces rebuild for tiled mode
		if (tiled)
			buildBuffer();

		buildHighlight(); // forces rebuild
	}

	public final void setHighlight(boolean state) {
		if (highlight != state) {
			highlight = state;
			buildHighlight();
			repaint();
		}
	}

	/** Translucent band drawn behind the selected row. */
	private void buildHighlight() {
		highlightPixels = null;
		if (highlight) {
			int size = width * lineHeight;
			highlightPixels = new int[size];
			while (--size >= 0)
				highlightPixels[size] = 0x30d0d000;
		}
	}

	public void paint(Graphics g) {
		int y, index;

		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		if (buffer != null) {
			g.setClip(tileLeft, tileTop, tileRight - tileLeft, tileBottom - tileTop);
			g.drawImage(buffer, tileLeft, tileTop, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, width, height);
		}

		if (fullScreen && title != null) {
			y = 0;
			// The title is drawn only when the list starts below it.
			if (listTop > 1 + titleFont.getHeight()) {
				g.setColor(titleColor);
				g.setFont(titleFont);
				g.drawString(title, width >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setFont(itemFont);
		g.clipRect(marginX, listTop, contentWidth, contentHeight);
		y = listTop;
		for (int row = 0; row < visibleRows; row++) {
			if ((index = row + scrollOffset) >= itemCount())
				break;
			int lineY = y + lineHeight - 2;
			int labelX = marginX, valueX;

			// Row highlight and colour
			if (index == selected) {
				// The band array is width pixels wide, so reading width - 2 * marginX columns from
				// offset marginX stays inside each row.
				if (highlightPixels != null)
					g.drawRGB(highlightPixels, marginX, width, marginX, y - 1, width - (marginX << 1), lineHeight,
							true); // (int[] rgbData, int offset, int scanlen, int x, int y, int w, int h, boolean)
				g.setColor(selectedColor);
			} else
				g.setColor(itemColor);

			if (numberWidth > 0) {
				labelX += numberWidth;
				// Numbers follow the item index, as the number keys do.
				g.drawString(new StringBuffer().append(String.valueOf(index + 1)).append(". ").toString(), labelX, y,
						Graphics.TOP | Graphics.RIGHT);
			}

			IndexCursor item = getItem(index);
			String label = item.label;
			g.drawString(label, labelX, y, Graphics.TOP | Graphics.LEFT);

			// Right-side value: optional underline gap between label and value
			String value;
			if ((value = item.currentLabel()) != null) {
				valueX = width - marginX - itemFont.stringWidth(value);
				// The dotted leader appears only on the selected row without a band, and only when
				// more than 6 pixels separate label start and value.
				if (!highlight && index == selected && valueX - labelX > 6) {
					int lineStart = labelX + itemFont.stringWidth(label);
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(lineStart + 2, lineY, valueX - 2, lineY);
					g.setStrokeStyle(Graphics.SOLID);
				}

				int valueColor;
				// A non-negative item colour overrides the colour of the value only.
				if ((valueColor = item.valueColor) >= 0) // item-specific colour
					g.setColor(valueColor);
				g.drawString(value, valueX, y, Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight;
		} // for row
	} // paint

	public void keyRepeated(int key) {
		keyPressed(key);
	}

	public void keyPressed(int key) {
		boolean adjusted = false;

		if (numberWidth > 0 && key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) { // quick number jump
			// A number key selects that item. Once it is the selection, its command runs even if it
			// was already selected.
			if (select(key - Canvas.KEY_NUM1))
				refreshNow();
			if (selected == key - Canvas.KEY_NUM1)
				handleCommand(selected);
			return;
		}

		if (key == -8) { // clear key
			handleCommand(-1);
			return;
		}

		switch (Util.mapKey(this, key)) {
		case Canvas.UP:
			adjusted = select(selected - 1);
			break;
		case Canvas.LEFT:
			adjusted = previousValue();
			break;
		case Canvas.FIRE:
			// With no break here, FIRE falls through to RIGHT when handleCommand does not consume
			// it.
			if (handleCommand(selected))
				return;
		case Canvas.RIGHT:
			adjusted = nextValue();
			break;
		case Canvas.DOWN:
			adjusted = select(selected + 1);
			break;
		}

		if (adjusted)
			refreshNow();

	} // keyPressed

	public void pointerPressed(int px, int py) {
		boolean adjusted = false;

		// Taps within 3 pixels of the list's top or bottom edge scroll one row when more items lie
		// that way.
		if (scrollOffset > 0 && py < listTop + 3) {
			scrollOffset--;
			adjusted = true;
		} else if (scrollOffset + visibleRows < itemCount() && py >= listTop + contentHeight - 3) {
			scrollOffset++;
			adjusted = true;
		}

		if (adjusted) {
			refreshNow();
			return;
		}

		pressedIndex = indexAt(py);
	} // pointerPressed

	public void pointerReleased(int px, int py) {
		if (pressedIndex >= 0 && pressedIndex < itemCount() && indexAt(py) == pressedIndex) {
			boolean adjusted = select(pressedIndex);
			// The right half of the row steps the value forward; the left half steps it back.
			if (px >= width / 2 ? nextValue() : previousValue())
				adjusted = true;
			if (adjusted)
				refreshNow();
			handleCommand(selected);
		}
		pressedIndex = -1;
	} // pointerReleased

	public final int indexAt(int py) {
		int row, delta;

		if ((delta = py - listTop) < 0)
			return -1;
		row = delta / lineHeight;

		// The top and bottom 2 pixels of each row are dead zones. With lineHeight 20, delta 41
		// gives -1 and delta 45 gives row 2. The result may lie past the last item, which select
		// rejects.
		if ((delta = delta % lineHeight) < 2 || delta > lineHeight - 3)
			return -1;
		return scrollOffset + row;
	} // indexAt

	/** Moves selection to {@code index} with scroll clamping; returns whether anything changed. */
	public final boolean select(int index) {
		if (index < 0 || index >= itemCount() || index == selected)
			return false;
		selected = index;

		// Scrolls only as far as needed to bring the selection into view.
		if (selected >= scrollOffset + visibleRows)
			scrollOffset = selected - visibleRows + 1;
		else
			if (selected < scrollOffset)
				scrollOffset = selected;
		return true;
	} // select

	private boolean nextValue() {
		if (selected >= 0 && getItem(selected).next()) {
			onValueChanged();
			return true;
		}
		return false;
	}

	private boolean previousValue() {
		if (selected >= 0 && getItem(selected).previous()) {
			onValueChanged();
			return true;
		}
		return false;
	}

	/** Renders one full tile cycle into the offscreen back-buffer. */
	public final void buildBuffer() {
		int bufW = tileRight - tileLeft;
		int bufH = tileBottom - tileTop;
		buffer = Image.createImage(bufW, bufH);
		Graphics bufGraphics = buffer.getGraphics();
		bufGraphics.setColor(bgColor);
		bufGraphics.fillRect(0, 0, bufW, bufH);
		drawTiles(bufGraphics, 0, 0, bufW, bufH);
	}

	/** Tiles background across region; static so game canvases reuse it. */
	public static void drawTiles(Graphics g, int left, int top, int right, int bottom) {
		int x, y = 0;
		// Bounds are inclusive, so one tile past right and bottom is drawn and the clip cuts the
		// overflow.
		for (y = top; background != null && y <= bottom; y += bgHeight)
			for (x = left; x <= right; x += bgWidth)
				g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/** Called from {@link #nextValue} and {@link #previousValue} after an item's value changes. */
	public void onValueChanged() {
	}

	/** Handles a forwarded command from {@link #keyPressed} or {@link #pointerReleased}. */
	public boolean handleCommand(int number) {
		return false;
	}

	/** Number of items. */
	public final int itemCount() {
		return items.size();
	}

	public final IndexCursor getItem(int n) {
		return (IndexCursor) items.elementAt(n);
	}

	public final int getItemValue(int n) {
		IndexCursor item;
		// elementAt throws for an out-of-range index before this null check runs.
		if ((item = getItem(n)) == null)
			throw new IllegalArgumentException();
		return item.value;
	}

	public final void clearItems() {
		items.removeAllElements();
		selected = -1;
	}
}

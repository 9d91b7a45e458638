package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: draws the star board with a one-line header, animates moves, routes taps and
 * keys to the human player whose turn it is, and runs the in-game commands.
 */
public final class BoardView extends Canvas implements CommandListener, Runnable {

	/** Smallest cell pitch, in pixels, at which a board size counts as fitting the screen. */
	private static final int MIN_PITCH = 8;

	/** Frame delays in ms for the Full animation and per cell for Sketch, by Anim.Speed. */
	private static final int[] SPEED_DELAYS = { 40, 15 };
	private static final int[] STEP_DELAYS = { 400, 150 };

	/** One marble image per seat, made by bind() for the current cell size. */
	private static Image[] tiles;

	/** Largest board size that fits in full-screen mode and in normal mode, -1 for none. */
	public int maxBoardSize, maxNormalBoardSize;

	private HSBoard board;
	private PuzzleController game;
	private GameSettings settings;
	private MoveAnimator animator;
	private MessageBox overlay;

	private Font font;
	private int width, height, normalHeight, fullHeight, lineHeight;
	private int pitch, rowPitch, top;

	/** 0 running (demo or replay), 1 live play, 2 ended, 3 paused. */
	private int status;
	private int slot;
	private long slotStart;
	private int cursorRow, cursorCol;
	private String result;

	/** Each slot's last move, drawn by Show Paths. */
	private int[] lastFrom = new int[6];
	private short[][] lastPath = new short[6][];

	public BoardView(HSBoard board) {
		this.board = board;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		width = getWidth();
		normalHeight = getHeight();
		fullHeight = Util.fullScreenHeight(this, normalHeight);
		setFullScreenMode(false);
		maxBoardSize = maxNormalBoardSize = -1;
		for (int level = 0; level < PathFinder.sizeCount(); ++level) {
			if (pitchFor(level, fullHeight) >= MIN_PITCH)
				maxBoardSize = level;
			if (pitchFor(level, normalHeight) >= MIN_PITCH)
				maxNormalBoardSize = level;
		}
		slot = -1;
		setCommandListener(this);
	}

	// Rows sit 7/8 of a pitch apart, close to the hexagonal sqrt(3)/2.
	private int pitchFor(int level, int screenHeight) {
		return Math.min(width / PathFinder.widestRow(level),
				(screenHeight - lineHeight) * 8 / (PathFinder.rowsFor(level) * 7));
	}

	// Prepares the screen for a game that is about to start.
	public final void bind(PuzzleController game, GameSettings settings) {
		this.game = game;
		this.settings = settings;
		setFullScreenMode(settings.fullScreen);
		height = settings.fullScreen ? fullHeight : normalHeight;
		pitch = pitchFor(settings.boardSize, height);
		rowPitch = pitch * 7 >> 3;
		top = lineHeight + (height - lineHeight - PathFinder.rowsFor(settings.boardSize) * rowPitch >> 1);
		// Made aside and then set, so a repaint meanwhile never meets a half-filled array.
		Image[] images = new Image[6];
		for (int seat = 0; seat < 6; ++seat)
			images[seat] = makeTile(Util.getColor(seat), pitch - 1);
		tiles = images;
		animator = new MoveAnimator(this, settings.animationType, settings.animationSpeed);
		overlay = null;
		slot = -1;
		for (int k = 0; k < 6; ++k)
			lastPath[k] = null;
		setState(game.allowsAutoplay() ? 0 : 1);
	}

	// A round marble with a dark rim and a light spot, transparent outside the circle.
	private static Image makeTile(int color, int size) {
		int[] rgb = new int[size * size];
		int r2 = size * size;
		int dark = color >> 1 & 0x7f7f7f;
		int light = dark + 0x808080;
		for (int y = 0; y < size; ++y)
			for (int x = 0; x < size; ++x) {
				int dx = 2 * x + 1 - size, dy = 2 * y + 1 - size;
				int d2 = dx * dx + dy * dy;
				int sx = dx + size / 3, sy = dy + size / 3;
				int c = 0;
				if (d2 <= r2)
					c = 0xff000000 | (sx * sx + sy * sy < r2 / 9 ? light : d2 > r2 * 2 / 3 ? dark : color);
				rgb[y * size + x] = c;
			}
		return Image.createRGBImage(rgb, size, size, true);
	}

	public final void setStatus(int status) {
		setState(status);
	}

	// Leaving the end also drops the result message, which stays on screen until then.
	private void setState(int status) {
		if (status != 2) {
			if (this.status == 2)
				overlay = null;
			result = null;
		}
		this.status = status;
		board.getDisplay().callSerially(this);
		repaint();
	}

	// The time since the last call is added to the previous slot's clock during live play.
	public final void selectSlot(int slot) {
		long now = System.currentTimeMillis();
		if (this.slot >= 0 && game.phase == 0 && status != 3)
			game.getPlayer(this.slot).playTime += now - slotStart;
		slotStart = now;
		this.slot = slot;
		board.getDisplay().callSerially(this);
		repaint();
	}

	public final void showMove(int origin, short[] path) {
		lastFrom[slot] = origin;
		lastPath[slot] = path;
		if (settings.animationType != 0)
			animator.startAnimation(origin, path, 1);
	}

	public final void endMove() {
		animator.awaitFinish();
		repaint();
	}

	// Plays the move backwards and shows the slot's move of the round before as its last move.
	public final void showUndo(int from, short[] path, int previousFrom, short[] previousPath) {
		if (settings.animationType != 0) {
			animator.startAnimation(from, path, -1);
			animator.awaitFinish();
		}
		lastFrom[slot] = previousFrom;
		lastPath[slot] = previousPath;
	}

	public final void showResult(int outcome, int slot) {
		String[] lines;
		if (outcome == 3)
			lines = Labels.winMessage(Labels.directionName(game.gridType, game.getSeat(slot)));
		else if (outcome == 4)
			lines = Labels.DRAW_MESSAGE;
		else if (outcome < 10)
			lines = Labels.TERMINATED_MESSAGE;
		else if (!Util.licensed && game.typeOneCount > 0 && game.step >= 5)
			lines = Labels.REGISTER_MESSAGE;
		else
			lines = Labels.terminatedByMessage(game.terminatedBy);
		setState(2);
		StringBuffer text = new StringBuffer(lines[0]);
		for (int k = 1; k < lines.length; ++k)
			text.append(lines[k].charAt(0) == ' ' ? "" : " ").append(lines[k]);
		result = text.toString();
		MessageBox box = new MessageBox(board, this);
		showOverlay(box);
		box.showMessages(null, lines);
	}

	public final void showOverlay(MessageBox box) {
		if (overlay != null)
			overlay.cancel();
		overlay = box;
		repaint();
	}

	public final void setCursor(int row, int col) {
		cursorRow = row;
		cursorCol = col;
		repaint();
	}

	public final int pixelX(int row, int col) {
		return (width >> 1) + ((2 * col - game.grid.rowLength(row) + 1) * pitch >> 1);
	}

	public final int pixelY(int row) {
		return top + row * rowPitch + (rowPitch >> 1);
	}

	// Helpers for MoveAnimator.
	static int boardWidth(BoardView view) {
		return view.width;
	}

	static int boardHeight(BoardView view) {
		return view.height;
	}

	static int currentSlot(BoardView view) {
		return view.slot;
	}

	static void drawBoard(BoardView view, Graphics g) {
		view.drawBoard(g, -1, -1);
	}

	// Redraws the board with both cells empty, as the moving marbles are drawn over it.
	static void drawEndpoints(BoardView view, Graphics g, int from, int to) {
		view.drawBoard(g, from, to);
	}

	static void drawOverlay(BoardView view, Graphics g) {
		view.drawOverlay(g);
	}

	static Image[] tileImages() {
		return tiles;
	}

	static PuzzleController boardModel(BoardView view) {
		return view.game;
	}

	static PathFinder boardGrid(BoardView view) {
		return view.game.grid;
	}

	static int[] speedDelays() {
		return SPEED_DELAYS;
	}

	static int[] stepDelays() {
		return STEP_DELAYS;
	}

	protected final void paint(Graphics g) {
		if (game == null)
			return;
		if (!animator.paint(g)) {
			drawBoard(g, -1, -1);
			drawOverlay(g);
			drawSelection(g);
		}
		if (overlay != null && !overlay.paint(g, width, height))
			overlay = null;
	}

	// Background, holes and marbles; the cells 'from' and 'to' are drawn empty.
	private void drawBoard(Graphics g, int from, int to) {
		g.setColor(0x40);
		g.fillRect(0, 0, width, height);
		MenuCanvas.drawTiles(g, 0, 0, width, height);
		PathFinder grid = game.grid;
		int hole = Math.max(pitch >> 2, 2);
		for (int row = 0; row < grid.rowCount; ++row)
			for (int col = grid.rowLength(row) - 1; col >= 0; --col) {
				int cell = PathFinder.pack(row, col);
				int owner = grid.ownerAt(cell);
				int x = pixelX(row, col), y = pixelY(row);
				if (owner < 0 || cell == from || cell == to) {
					g.setColor(0x202020);
					g.fillArc(x - hole, y - hole, hole << 1, hole << 1, 0, 360);
				} else
					g.drawImage(tiles[game.toGlobal(owner)], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
	}

	// Header, Show Paths lines and the completed targets of substitutes.
	private void drawOverlay(Graphics g) {
		int count = game.slotCount;
		for (int s = 0; s < count; ++s) {
			Mode player = game.getPlayer(s);
			short[] path = lastPath[s];
			if (settings.animationType == 0 && settings.showPaths && path != null && path.length > 0 && lastFrom[s] >= 0) {
				g.setColor(Util.getColor(player.seat));
				int x = pixelX(PathFinder.rowOf(lastFrom[s]), PathFinder.colOf(lastFrom[s]));
				int y = pixelY(PathFinder.rowOf(lastFrom[s]));
				for (int k = 0; k < path.length; ++k) {
					int row = PathFinder.rowOf(path[k]);
					int nx = pixelX(row, PathFinder.colOf(path[k])), ny = pixelY(row);
					g.drawLine(x, y, nx, ny);
					x = nx;
					y = ny;
				}
			}
			// A substitute (replacedType 0 or more) never wins, so its completed target is crossed out.
			if (game.isCompleted(s) && player.replacedType >= 0) {
				g.setColor(0);
				int d = pitch >> 2;
				for (int k = 0; k < player.targetCells.length; ++k) {
					int row = PathFinder.rowOf(player.targetCells[k]);
					int x = pixelX(row, PathFinder.colOf(player.targetCells[k])), y = pixelY(row);
					g.drawLine(x - d, y - d, x + d, y + d);
					g.drawLine(x - d, y + d, x + d, y - d);
				}
			}
		}

		g.setColor(0);
		g.fillRect(0, 0, width, lineHeight);
		g.setFont(font);
		int h = lineHeight - 1;
		int right = width - h;
		g.setColor(0xffffff);
		if (status == 3) {
			g.fillRect(right + 2, 2, 2, h - 3);
			g.fillRect(right + h - 5, 2, 2, h - 3);
		} else if (game.phase > 0)
			Util.fillTriangle(g, right + 2, 2, right + 2, h - 2, right + h - 2, h >> 1);
		else if (game.phase < 0)
			Util.fillTriangle(g, right + h - 2, 2, right + h - 2, h - 2, right + 2, h >> 1);
		g.setColor(0xffff80);
		String rule = Labels.SWAP_OPTIONS[settings.penalty - 1];
		g.drawString(rule, right, 0, Graphics.TOP | Graphics.RIGHT);
		g.setClip(0, 0, right - font.stringWidth(rule) - 2, lineHeight);
		String text = result;
		if (text == null && slot >= 0) {
			Mode player = game.getPlayer(slot);
			text = player.title + " " + Util.formatTime((int) (player.playTime / 1000));
			g.setColor(Util.getColor(player.seat));
			Util.fillTriangle(g, 1, 1, 1, h - 1, h - 2, h >> 1);
		}
		if (text != null) {
			g.setColor(0xffff80);
			g.drawString(text, h, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, width, height);
	}

	// The human's selected marble, its destinations when Hints are on, and the cursor.
	private void drawSelection(Graphics g) {
		HumanPlayer human = waitingHuman();
		if (human == null)
			return;
		int r = pitch >> 1;
		int cell = human.getSelectedMove();
		if (cell >= 0) {
			int row = PathFinder.rowOf(cell);
			g.setColor(0xffffff);
			g.drawArc(pixelX(row, PathFinder.colOf(cell)) - r, pixelY(row) - r, pitch - 1, pitch - 1, 0, 360);
			if (settings.showHints) {
				markCells(g, human.legalMoves);
				markCells(g, human.nearMoves);
			}
		}
		if (human.useKeys) {
			g.setColor(0xffff00);
			g.drawRect(pixelX(cursorRow, cursorCol) - r, pixelY(cursorRow) - r, pitch - 1, pitch - 1);
		}
	}

	private void markCells(Graphics g, short[] cells) {
		if (cells == null)
			return;
		int d = Math.max(pitch / 6, 2);
		g.setColor(0xe0e0e0);
		for (int k = 0; k < cells.length; ++k) {
			int row = PathFinder.rowOf(cells[k]);
			g.fillArc(pixelX(row, PathFinder.colOf(cells[k])) - d, pixelY(row) - d, d << 1, d << 1, 0, 360);
		}
	}

	// The human player waiting for a move in live or paused play, or null.
	private HumanPlayer waitingHuman() {
		Mode player;
		if (game == null || slot < 0 || (status != 1 && status != 3) || game.phase != 0
				|| (player = game.getPlayer(slot)).getTimeLimit() != 1)
			return null;
		return (HumanPlayer) player;
	}

	protected final void pointerPressed(int x, int y) {
		HumanPlayer human = waitingHuman();
		if (human == null || y < top)
			return;
		int row = (y - top) / rowPitch;
		if (row >= game.grid.rowCount)
			return;
		int n = game.grid.rowLength(row);
		int offset = (x - (width >> 1)) * 2 + n * pitch;
		if (offset >= 0 && offset / (pitch << 1) < n)
			human.selectCell(row, offset / (pitch << 1));
	}

	// '*' undo, '0' pause and resume, '#' redo or step; when paused and no human is to move, also
	// Enter resume, GAME_C undo and GAME_D redo or step.
	protected final void keyPressed(int key) {
		if (game == null || status == 2 && key != KEY_STAR)
			return;
		HumanPlayer human = waitingHuman();
		int action = human == null && status == 3 ? Util.mapKey(this, key) : 0;
		if (key == KEY_STAR || action == GAME_C) {
			commandAction(Util.undoCommand, this);
		} else if (key == KEY_NUM0 || action == FIRE) {
			commandAction(status == 3 ? Util.resumeCommand : Util.pauseCommand, this);
		} else if (key == KEY_POUND || action == GAME_D) {
			if (status == 3)
				commandAction(Util.redoCommand, this);
		} else if (human != null)
			human.handleKey(key);
	}

	// Shows each in-game command only when it applies. It runs on the event thread, as MicroEmulator
	// does not allow commands to change from two threads at once.
	public final void run() {
		boolean autoplay = game.allowsAutoplay();
		boolean human = slot >= 0 && game.getPlayer(slot).getTimeLimit() == 1;
		boolean back = game.canRetreat();
		boolean forward = game.canAdvance();
		show(Util.closeCommand, status == 2);
		show(Util.resignCommand, human && (status == 1 || status == 3));
		show(Util.pauseCommand, status == 0 && !autoplay);
		show(Util.breakCommand, status == 0 && autoplay);
		show(Util.resumeCommand, status == 3);
		show(Util.saveCommand, status != 0);
		show(Util.quitCommand, status != 2);
		show(Util.replayCommand, status != 0 && back);
		show(Util.stepCommand, status == 3 && autoplay);
		show(Util.undoCommand, status != 0 && back);
		show(Util.redoCommand, status == 3 && !autoplay && forward);
		show(Util.playReverseCommand, status != 0 && back);
		show(Util.redoAllCommand, status != 1 && forward);
	}

	private void show(Command command, boolean applies) {
		if (applies)
			addCommand(command);
		else
			removeCommand(command);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == Util.closeCommand) {
			game.stopWorker();
			board.popScreen();
			return;
		} else if (c == Util.saveCommand) {
			new SaveLoadMenu(board, game).show();
			return;
		} else if (c == Util.resignCommand) {
			game.resign();
			// With no human left the game runs by itself, unless the resign has ended it.
			if (status != 2 && game.allowsAutoplay())
				setState(0);
		} else if (c == Util.quitCommand) {
			game.finishTurn(true, null);
			return;
		} else if (c == Util.pauseCommand || c == Util.breakCommand) {
			// A computer still searching is stopped too, or its move would clear the pause.
			if (!game.requestPause())
				return;
			game.getPlayer(slot).interrupt();
			setState(3);
		} else if (c == Util.resumeCommand) {
			// The state is set before the worker wakes, which may end the game at once.
			setState(game.allowsAutoplay() || game.canAdvance() ? 0 : 1);
			game.wakeWorker();
		} else if (c == Util.replayCommand) {
			for (int k = 0; k < 6; ++k)
				lastPath[k] = null;
			setState(0);
			game.restart();
		} else if (c == Util.redoAllCommand) {
			// The replay would wake a human waiting to move, so only a paused computer game skips to
			// the end at once; any other redoes its moves on the game's thread.
			if (game.allowsAutoplay() && status == 3) {
				setState(0);
				game.skipToEnd();
			} else if (game.setPhase(1, false))
				setState(0);
		} else if (c == Util.undoCommand || c == Util.playReverseCommand) {
			if (game.canRetreat()) {
				setState(c == Util.undoCommand ? 3 : 0);
				game.setPhase(-1, c == Util.undoCommand);
			}
		} else if (c == Util.redoCommand || c == Util.stepCommand) {
			if (game.allowsAutoplay() || game.canAdvance()) {
				setState(3);
				game.setPhase(1, true);
			}
		}
		run();
	}
}

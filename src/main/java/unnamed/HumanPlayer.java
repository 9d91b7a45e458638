package unnamed;

import javax.microedition.lcdui.Canvas;

// Represents a Hex*Board player controlled from the device as an instance of Mode class.
public final class HumanPlayer extends Mode {

	public BoardView view;
	public int moveIndex;
	public short[] legalMoves;
	public short[] nearMoves;
	public int cursorRow;
	public int cursorCol;
	public ScaledRandom random;
	public boolean useKeys;
	public volatile boolean ready;
	private PathFinder boardModel;

	// Constructor.
	public HumanPlayer(PuzzleController game, int seat, BoardView view,
			boolean useKeys) {
		super(game, seat);
		this.view = view;
		this.useKeys = useKeys;
		// With key input the cursor starts on the middle piece index. Without, -1 means nothing
		// is selected.
		moveIndex = this.useKeys ? (marbleCount >> 1) : -1;
		title = Labels.directionName(game.gridType, seat);
		String explicitTitle = Util.shortenText(game.getLocalName());
		if (explicitTitle != null)
			title = explicitTitle;
		boardModel = null;
		random = new ScaledRandom();
	}

	// Implements common play() method.
	public final int play() {
		ready = false;
		super.clearPending();
		// The board model is taken from the game on the first play and reused afterwards.
		if (boardModel == null)
			boardModel = game.grid;
		legalMoves = null;
		nearMoves = null;
		if (!useKeys)
			moveIndex = -1;
		if (useKeys) {
			moveIndex = chooseBestMove();
			short cellValue = workBoard[moveIndex];
			cursorRow = PathFinder.rowOf(cellValue);
			cursorCol = PathFinder.colOf(cellValue);
			legalMoves = boardModel.neighbors(cursorRow, cursorCol);
			nearMoves = boardModel.reachableCells(cursorRow, cursorCol);
			view.setCursor(cursorRow, cursorCol);
		}
		awaitMove();
		// Returns 0 if a move was set pending while waiting, otherwise -1.
		return (pendingPath == null) ? -1 : 0;
	}

	// Waits until the player has finished the move.
	private void awaitMove() {
		// A locked game busy-polls every 100 ms until interrupt sets ready. Otherwise the thread
		// blocks until interrupt's notifyAll, so interrupt releases both paths. ready is cleared as
		// play begins, so an interrupt before this point is not lost.
		if (game.isLocked()) {
			while (!ready) {
				game.pollPeers(null);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			synchronized (this) {
				try {
					while (!ready)
						wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	// Chooses a new move to highlight on the board.
	private int chooseBestMove() {
		// Cells with a non-null reachableFrom result score 256 extra, and cells with neither that
		// nor neighbors are skipped. Ties are collected and one is picked at random. With no
		// candidates the middle index is used.
		int choices[] = new int[marbleCount];
		int choiceCount = 0;
		int maxScore = Integer.MIN_VALUE;
		for (int k = 0; k < marbleCount; ++k) {
			int cellValue = workBoard[k];
			int row = PathFinder.rowOf(cellValue);
			int col = PathFinder.colOf(cellValue);
			int jumpBonus = 0;
			if (boardModel.reachableFrom(row, col, 1) != null) {
				jumpBonus = 256;
			} else {
				if (boardModel.neighbors(row, col) == null)
					continue;
			}
			int score = jumpBonus
					+ PathFinder.rowOf(boardModel.toFrame(side, row, col));
			if (score < maxScore)
				continue;
			if (score > maxScore) {
				choiceCount = 0;
				maxScore = score;
			}
			choices[choiceCount++] = k;
		}
		return (choiceCount == 0) ? (marbleCount >> 1)
				: (choiceCount == 1 ? choices[0]
						: choices[random.nextScaled(choiceCount)]);
	}

	// Handles certain keys for moving the highlight.
	public final void handleKey(int rawKeyCode) {
		// Keys are ignored without key input, and before the player's first turn has begun.
		if (!useKeys || boardModel == null)
			return;
		int newCursorRow = -1;
		int newCursorCol = -1;
		int keyCode;
		// Key codes are the ones returned by Util.mapKey().
		if ((keyCode = Util.mapKey(view, rawKeyCode)) != 0) {
			switch (keyCode) {
			case Canvas.UP:
			case Canvas.DOWN: {
				int direction = (keyCode == Canvas.UP) ? (-1) : 1;
				int neighbor = boardModel.neighborColumns(cursorRow, cursorCol,
						direction);
				// Row parity decides which half of the packed neighbor value is tried first. A
				// half equal to 255 means no cell there.
				if ((cursorRow & 1) == 0) {
					if ((newCursorCol = PathFinder.rowOf(neighbor)) == 255)
						newCursorCol = PathFinder.colOf(neighbor);
				} else {
					if ((newCursorCol = PathFinder.colOf(neighbor)) == 255)
						newCursorCol = PathFinder.rowOf(neighbor);
				}
				if (newCursorCol != 255)
					newCursorRow = cursorRow + direction;
			}
				break;
			case Canvas.LEFT:
			case Canvas.RIGHT: {
				// Direction 0 stays in the same row; LEFT takes one half of the result and RIGHT
				// the other.
				int neighbor = boardModel.neighborColumns(cursorRow, cursorCol, 0);
				newCursorCol = (keyCode == Canvas.LEFT) ? PathFinder
						.rowOf(neighbor) : PathFinder.colOf(neighbor);
				if (newCursorCol != 255)
					newCursorRow = cursorRow;
			}
				break;
			case Canvas.FIRE:
				confirmMove();
				break;
			case Canvas.GAME_A:
			case Canvas.GAME_C: {
				int direction = (keyCode == Canvas.GAME_A) ? (-1) : 1;
				int neighbor = boardModel.neighborColumns(cursorRow, cursorCol,
						direction);
				if ((newCursorCol = PathFinder.rowOf(neighbor)) != 255)
					newCursorRow = cursorRow + direction;
			}
				break;
			case Canvas.GAME_B:
			case Canvas.GAME_D: {
				int direction = (keyCode == Canvas.GAME_B) ? (-1) : 1;
				int neighbor = boardModel.neighborColumns(cursorRow, cursorCol,
						direction);
				if ((newCursorCol = PathFinder.colOf(neighbor)) != 255)
					newCursorRow = cursorRow + direction;
			}
				break;
			default:
				break;
			}
		}
		// The cursor moves only when a target was found, because newCursorRow stays -1 otherwise.
		if (newCursorRow >= 0) {
			cursorRow = newCursorRow;
			cursorCol = newCursorCol;
			view.setCursor(cursorRow, cursorCol);
		}
	}

	// Selects the cell under the cursor.
	private void confirmMove() {
		selectCell(cursorRow, cursorCol);
	}

	// Selects a new main move or adds a secondary move for current turn.
	public final void selectCell(int row, int col) {
		if (boardModel == null) // a tap before the player's first turn has begun
			return;
		int cellValue = PathFinder.pack(row, col);
		int cellIndex;
		// Clicking one of this player's pieces selects it, but only if it has neighbors or
		// reachable cells. Any other click tries to set a pending move for the selected piece.
		if ((cellIndex = indexOfValue(workBoard, cellValue)) >= 0) {
			legalMoves = boardModel.neighbors(row, col);
			nearMoves = boardModel.reachableCells(row, col);
			if (legalMoves != null || nearMoves != null) {
				moveIndex = cellIndex;
				if (useKeys) {
					cursorRow = row;
					cursorCol = col;
					view.setCursor(cursorRow, cursorCol);
				}
				view.repaint();
			}
		} else {
			if (moveIndex >= 0) {
				short path[] = boardModel.pathAt(row, col);
				// With no multi-step path, a single step is allowed if the cell is one of the
				// selected piece's neighbors.
				if (path == null && legalMoves != null
						&& indexOfValue(legalMoves, cellValue) >= 0) {
					path = new short[1];
					path[0] = (short) cellValue;
				}
				if (path != null)
					super.setPending(moveIndex, path);
			}
		}
	}

	// Stops waiting for the player's move.
	public final void interrupt() {
		ready = true;
		synchronized (this) {
			notifyAll();
		}
	}

	// Returns the player's type: 1, human.
	public final int getTimeLimit() {
		return 1;
	}

	// Returns the currently selected move, or -1 if there is none.
	public final int getSelectedMove() {
		// Returns the packed cell value from workBoard, not the index.
		return (moveIndex < 0) ? (-1) : workBoard[moveIndex];
	}

}

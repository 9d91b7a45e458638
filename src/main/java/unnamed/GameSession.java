package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Game state whose moves are entered by the player on the board view.
 */
public final class GameSession extends GameState {
    /** Board view showing the game. */
    public GameCanvas view;
    /** Structure we use for move suggestion. */
    private BoardCoords boardModel; 
    /** Index into "cells" of the currently selected cell, or -1. */
    public int currentIndex;
    /** Moves available from the selected cell. */
    public short[] moves;
    public short[] altMoves;
    /** Whether the cursor is driven by keys. */
    public boolean useKeys;
    /** Cursor position. */
    public int row;
    public int col;
    public BoundedRandom chooser;
    /** Set by onChange(), cleared as computeMove() begins. */
    private boolean changed;
    
    public GameSession(final Game game, final int seat, 
    final GameCanvas view, final boolean useKeys) {
        super(game, seat);
        this.view = view;
        this.useKeys = useKeys;
        // Start with the middle cell.
        currentIndex = this.useKeys? marbleCount >> 1: -1;
        name = Labels.seatName(game.gridType, seat);
        boardModel = null;
        chooser = new BoundedRandom();
    }

    /**
     * Preselects a cell if keys are used, then waits for the player's move.
     * @return 0 if a move was made, -1 otherwise.
     */
    public final int computeMove() {
        changed = false;
        super.clearPending();
        if (boardModel == null) {
           boardModel = game.distances;
        }
        moves = null;
        altMoves = null;
        if (!useKeys) {
            currentIndex = -1;
        }
        if (useKeys) {
            currentIndex = pickBestIndex();
            final short state = cells[currentIndex];
            row = BoardCoords.row(state);
            col = BoardCoords.col(state);
            moves = boardModel.movesAt(row, col);
            altMoves = boardModel.altMovesAt(row, col);
            view.setCursor(row, col);
        }
        awaitMove();
        if (pendingPath == null) {
            return -1;
        }
        return 0;
    }

    /**  
     * Waits until onChange() is called.
     */
    private void awaitMove() {
        synchronized (this) {
            try {
                while (!changed) {
                    wait();
                }
            } catch (InterruptedException ex) { }
        }
    }
    
    /**
     * Returns the index in cells of a best scored cell, chosen at random 
     * among equal scores.
     */
    private int pickBestIndex() {
        final int[] markers = new int[marbleCount];
        int count = 0;
        int score, maxScore = Integer.MIN_VALUE;
        for (int m = 0; m < marbleCount; m++) {
            int state;
            final int row = BoardCoords.row(state = cells[m]);
            final int col = BoardCoords.col(state);
            score = 0;
            if (boardModel.lookup(row, col, 1) != null) {
                score = 256;
            } else if (boardModel.movesAt(row, col) == null) {
                continue;
            }
            score += BoardCoords.row(boardModel.scoreAt(side, row, col));
            if (score < maxScore) {
                continue;
            }
            // greater or equal score - add m
            if (score > maxScore) {
                maxScore = score;
                count = 0;
            }
            markers[count++] = m;
        }
        switch (count) {
        case 0:
            return marbleCount >> 1;
        case 1:
            return markers[0];
        default:
            return markers[chooser.nextBounded(count)];
        }
    }

    /** 
        Moves the cursor or selects the cell for the given key.
        @param keyCode A key code of the view.
     */
    public final void handleKey(final int keyCode) {
        if (!useKeys) { 
            return; 
        }
        final int none = -1;
        int newRow = none;
        int newCol = none;
        int gameCode;
        if ((gameCode = BoardUtil.mapKey(view, keyCode)) != 0) {
            switch (gameCode) {
            case Canvas.UP:
            case Canvas.DOWN:
            {
                final int offs = gameCode == Canvas.UP? -1: +1;
                final int state = boardModel.neighbor(row, col, offs);
                // even rows prefer the first neighbour, odd rows the second
                if ((row & 1) == 0) {
                    if ((newCol = BoardCoords.row(state)) == 255) {
                        newCol = BoardCoords.col(state);
                    }
                } else {
                    if ((newCol = BoardCoords.col(state)) == 255) {
                        newCol = BoardCoords.row(state);
                    }
                }
                if (newCol != 255) {
                    newRow = row + offs;
                }
            }
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
            {
                final int state = boardModel.neighbor(row, col, 0);
                if ((newCol = gameCode == Canvas.LEFT? BoardCoords.row(state): 
                                                       BoardCoords.col(state)) != 255) {
                    newRow = row;
                }
            }
                break;
            case Canvas.FIRE:
                selectCurrent();
                break;
            case Canvas.GAME_A:
            case Canvas.GAME_C:
            {
                final int offs = gameCode == Canvas.GAME_A? -1: +1;
                if ((newCol = BoardCoords.row(boardModel.neighbor(row, col, offs))) != 255) {
                    newRow = row + offs;
                }
            }
                break;
            case Canvas.GAME_B:
            case Canvas.GAME_D:
            {
                final int offs = gameCode == Canvas.GAME_B? -1: +1;
                if ((newCol = BoardCoords.col(boardModel.neighbor(row, col, offs))) != 255) {
                    newRow = row + offs;
                }
            }
                break;
            default:
                break;
            }
        }
        if (newRow >= 0) {
            row = newRow;
            col = newCol;
            view.setCursor(row, col);
        }
    }

    /** 
        Selects the cell under the cursor.
     */
    private void selectCurrent() {
        tryMove(row, col);
    }

    /** 
        Selects the cell at the given position if it is one of ours,
        otherwise tries to move the selected cell there.
     */
    public final void tryMove(final int row, final int col) {
        int piece;
        final int index = BoardCoords.index(row, col);
        if ((piece = GameState.indexOf(cells, index)) >= 0) {
            moves = boardModel.movesAt(row, col);
            altMoves = boardModel.altMovesAt(row, col);
            if (moves != null || altMoves != null) {
                currentIndex = piece;
                if (this.useKeys) {
                    this.row = row;
                    this.col = col;
                    view.setCursor(this.row, this.col);
                }
            } else {
                return;
            }
            ((Canvas) view).repaint();
            return;
        } else if (currentIndex >= 0) {
            short[] captures;
            if ((captures = boardModel.extraMovesAt(row, col)) == null) {
                if (this.moves != null && GameState.indexOf(this.moves, index) >= 0) {
                    (captures = new short[1])[0] = (short) index;
                }
            }
            if (captures != null) {
                super.setPending(currentIndex, captures);
            }
        }
    }

    // GameState overrides:
    /**
     * Wakes up the thread waiting in computeMove().
     */
    public final void onChange() {
        synchronized (this) {
            changed = true;
            notifyAll();
        }
    }

    public final int getKind() {
        return 1;
    }

    /** Returns the selected cell, or -1 if there is none. */
    public final int getCurrentMove() {
        return currentIndex < 0? -1: cells[currentIndex];
    }
}

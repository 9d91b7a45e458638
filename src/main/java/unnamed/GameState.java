package unnamed;

/**
 * Base class for the state of one side of a game.
 */
public abstract class GameState {
    public static final int[] validIndices = { 0, 1, 10, 11, 12, 13, 14 };
    /** Game this state belongs to. */
    public Game game;
    /** Display name, set by subclasses or copied. */
    public String name;
    /** Size index given at construction. */
    public int sizeIndex;
    /** Value the game derives from sizeIndex. */
    public int sizeLimit;
    /** Initial cell values, moveCount long. */
    public short[] homeCells;
    /** Initial cell values of the opposite side. */
    public short[] targetCells;
    /** Current cell values. */
    public short[] cells;
    /** Length of the cell arrays. */
    public int moveCount;
    /** Kind of the state this one was copied from, or -1. */
    public int lastMove;
    public long timestamp;
    /** Index of the piece to move, or -1. */
    public int pendingMove;
    /** Path of the pending move, or null. */
    public short[] pendingPath;
    
    public GameState(final Game game, final int sizeIndex) {
        this.game = game;
        this.sizeIndex = sizeIndex;
        lastMove = -1;
        this.name = null;
        init();
    }
    
    public GameState(final GameState original) {
        this.game = original.game;
        this.sizeIndex = original.sizeIndex;
        this.name = original.name;
        this.lastMove = original.getKind();
        init();
        copyFrom(original);
    }
    
    private void init() {
        sizeLimit = game.relativeSide(sizeIndex);
        moveCount = 0;
        timestamp = 0L;
        targetCells = homeCells = cells = null;
        pendingMove = -1;
        pendingPath = null;
    }
    
    /**
     * Sets up the initial state, taking it from the opposite side's state if
     * there is one, and copies it to the active cells.
     */
    public void loadInitial() {
        GameState base = null;
        final BoardCoords distances = game.distances;
        moveCount = game.marblesPerPlayer;
        final int opposite = Game.opposite(sizeLimit);
        if (sizeLimit >= opposite) {
            base = game.findPlayerBySlot(opposite);
        }
        if (base != null) {
            homeCells = base.targetCells;
            targetCells = base.homeCells;
        }
        if (homeCells == null) {
            homeCells = distances.pointsFor(sizeLimit);
        }
        if (targetCells == null) {
            targetCells = distances.pointsFor(opposite);
        }
        cells = new short[moveCount];
        restoreState();
    }
    
    private void copyFrom(final GameState original) {
        moveCount = original.moveCount;
        if (moveCount > 0) {
            homeCells = new short[moveCount];
            targetCells = new short[moveCount];
            cells = new short[moveCount];
            System.arraycopy(original.homeCells, 0, homeCells, 0, moveCount);
            System.arraycopy(original.targetCells, 0, targetCells, 0, moveCount);
            copyCells(original);
        }
    }
    
    /**
     * Copies the initial state to the active cells.
     */
    public final void restoreState() {
        System.arraycopy(homeCells, 0, cells, 0, moveCount);
    }
    
    public final void copyCells(final GameState source) {
        System.arraycopy(source.cells, 0, cells, 0, moveCount);
    }

    // Abstract methods:
    public abstract int computeMove();
    public abstract int getKind();
    
    // Small helpers:
    /** Clears the pending move. */
    public final void clearHighlight() {
        pendingMove = -1;
        pendingPath = null;
    }
    
    /** Sets the pending move and calls onChange(). */
    public final void setHighlight(final int index, final short[] captures) {
        pendingMove = index;
        pendingPath = captures;
        onChange();
    }
    
    /** Hook for subclasses. Does nothing. */
    public void onChange() {
    }
    
    /** 
     * @return Index of the given value in the cells, or -1.
     */
    public final int cellAt(final int state) {
        return indexOf(cells, state);
    }
    
    /** 
     * @return Index of the value in the list, or -1.
     */
    public static int indexOf(final short[] list, final int value) {
        int numElems = list.length;
        for (int i = 0; i < numElems; i++) {
            if (list[i] == value) return i;
        }
        return -1;
    }
    
    /**
     * @return The index-th cell value.
     */
    public final int valueAt(final int index) {
        return cells[index];
    }
    
    /**
     * Stores a value in the index-th cell.
     */
    public final void setCell(final int index, final int newValue) {
        cells[index] = (short) newValue;
    }
}

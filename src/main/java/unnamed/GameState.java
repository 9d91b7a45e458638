package unnamed;

/**
 * Base class for the state of one side of a game.
 */
public abstract class GameState {
    public static final int[] playerTypes = { 0, 1, 10, 11, 12, 13, 14 };
    /** Game this state belongs to. */
    public Game game;
    /** Display name, set by subclasses or copied. */
    public String name;
    /** The seat given at construction. */
    public int seat;
    /** The side the game derives from the seat. */
    public int side;
    /** Initial cell values, marbleCount long. */
    public short[] homeCells;
    /** Initial cell values of the opposite side. */
    public short[] targetCells;
    /** Current cell values. */
    public short[] cells;
    /** Length of the cell arrays. */
    public int marbleCount;
    /** Kind of the state this one was copied from, or -1. */
    public int replacedKind;
    public long timestamp;
    /** Index of the piece to move, or -1. */
    public int pendingMove;
    /** Path of the pending move, or null. */
    public short[] pendingPath;
    
    public GameState(final Game game, final int seat) {
        this.game = game;
        this.seat = seat;
        replacedKind = -1;
        this.name = null;
        init();
    }
    
    public GameState(final GameState original) {
        this.game = original.game;
        this.seat = original.seat;
        this.name = original.name;
        this.replacedKind = original.getKind();
        init();
        copyFrom(original);
    }
    
    private void init() {
        side = game.relativeSide(seat);
        marbleCount = 0;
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
        marbleCount = game.marblesPerPlayer;
        final int opposite = Game.opposite(side);
        if (side >= opposite) {
            base = game.getPlayerBySide(opposite);
        }
        if (base != null) {
            homeCells = base.targetCells;
            targetCells = base.homeCells;
        }
        if (homeCells == null) {
            homeCells = distances.pointsFor(side);
        }
        if (targetCells == null) {
            targetCells = distances.pointsFor(opposite);
        }
        cells = new short[marbleCount];
        restoreState();
    }
    
    private void copyFrom(final GameState original) {
        marbleCount = original.marbleCount;
        if (marbleCount > 0) {
            homeCells = new short[marbleCount];
            targetCells = new short[marbleCount];
            cells = new short[marbleCount];
            System.arraycopy(original.homeCells, 0, homeCells, 0, marbleCount);
            System.arraycopy(original.targetCells, 0, targetCells, 0, marbleCount);
            copyCells(original);
        }
    }
    
    /**
     * Copies the initial state to the active cells.
     */
    public final void restoreState() {
        System.arraycopy(homeCells, 0, cells, 0, marbleCount);
    }
    
    public final void copyCells(final GameState source) {
        System.arraycopy(source.cells, 0, cells, 0, marbleCount);
    }

    // Abstract methods:
    public abstract int computeMove();
    public abstract int getKind();
    
    // Small helpers:
    /** Clears the pending move. */
    public final void clearPending() {
        pendingMove = -1;
        pendingPath = null;
    }
    
    /** Sets the pending move and calls onChange(). */
    public final void setPending(final int index, final short[] captures) {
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

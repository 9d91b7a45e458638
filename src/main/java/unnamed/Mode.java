package unnamed;

/**
 * Generalises player info
 */
public abstract class Mode {

	/**
	 * The player type codes
	 */
	public static final int[] moveTypes = {0, 1, 10, 11, 12, 13, 14, 20};

	public Mode (PuzzleController game, int index) {
		this.game = game;
		this.index =index;
		timeLimit = -1;
		title =null;
		initFields ();
	}

	/**
	 * The time limit comes from the source's getTimeLimit, not its timeLimit field. The arrays are
	 * copied, not shared.
	 */
	public Mode (Mode mode) {
		game =mode.game;
		index =mode.index;
		title =mode.title;
		timeLimit =mode.getTimeLimit ();
		initFields ();
		copyStateFrom (mode);
	}

	private void initFields () {
		position=game.toLocal(index);
		boardSize=0;
		timestamp=0;
		workBoard=null;
		altBoardState=null;
		homeCells=null;
		pendingMove = -1;
		pendingPath=null;
	}

	public void loadBoards () {
		PathFinder pf;
		Mode other;
		int opposite;

		other=null;
		pf=game.grid;
		boardSize=game.marbleCount;
		opposite = PuzzleController.opposite(position);

		// Only the mode with the higher position looks up its opposite. When one is found, its two
		// arrays are shared in swapped roles, not copied.
		if(position>=opposite){
			other= game.getPlayerBySide(opposite);
		}
		if(null!=other){
			// re-use board
			homeCells=other.altBoardState;
			altBoardState=other.homeCells;
		}
		if(null==homeCells){
			homeCells= pf.homeCells(position);
		}
		if(null==altBoardState){
			altBoardState= pf.homeCells(opposite);
		}
		// The work board is always a new array, so edits never reach the shared board states.
		workBoard=new short[boardSize];
		resetWorkBoard ();
	}

	/**
	 * Make this a copy of another mode
	 * @param mode
	 */
	private void copyStateFrom (Mode mode) {
		boardSize = mode.boardSize;
		// A source with no boards leaves this copy's arrays null; loadBoards must run before the
		// work board is used.
		if (boardSize > 0) {
			homeCells = new short[boardSize];
			altBoardState = new short[boardSize];
			workBoard = new short[boardSize];
			System.arraycopy (mode.homeCells, 0, homeCells, 0, boardSize);
			System.arraycopy (mode.altBoardState, 0, altBoardState, 0, boardSize);
			copyWorkBoardFrom (mode);
		}
	}

	public final void resetWorkBoard () {
		System.arraycopy(homeCells, 0, workBoard, 0, boardSize);
	}

	public final void copyWorkBoardFrom (Mode mode) {
		System.arraycopy (mode.workBoard, 0, workBoard, 0, boardSize);
	}

	/**
	 * <b>Play</b> this mode
	 * @return a status code
	 */
	public abstract int play ();

	/**
	 * @return the player type
	 */
	public abstract int getTimeLimit();

	public final void clearPending() {
		pendingMove=-1;
		pendingPath=null;
	}

	public final void setPending(int change, short[] path) {
		pendingMove=change;
		pendingPath=path;
		// Both fields are set before onSetup runs, so overrides can read them.
		onSetup();
	}

	public final void markReplaced() {
		timeLimit=getTimeLimit();
	}

	/**
	 * Called after a pending move is set
	 */
	public void onSetup() {
	}

	/**
	 * @param value
	 * @return the index of the first value in the work board that matches 'value', or -1 if not found
	 */
	public final int indexOf (int value) {
		return indexOfValue (workBoard, value);
	}

	/**
	 * @param arr
	 * @param value
	 * @return the index of the first array value that matches 'value', or -1 if not found
	 */
	public static int indexOfValue (short[] arr, int value) {
		int i, imax;
		for (i = 0, imax = arr.length; i < imax; ++i) {
			if (arr[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param index
	 * @return the work board value at the index
	 */
	public final int getWorkValue (int index) {
		return workBoard[index];
	}

	public final void setWorkValue (int index, int value) {
		// Values are truncated to 16 bits.
		workBoard[index] =(short)value;
	}

	public PuzzleController game;

	/**
	 * the seat
	 */
	public int index;
	/**
	 * the side of this seat on this device's board
	 */
	public int position;
	/**
	 * the home squares, where the pieces start
	 */
	public short[] homeCells;
	public short[] altBoardState;
	/**
	 * the working board state
	 */
	public short[] workBoard;
	/**
	 * the number of cells in each array
	 */
	public int boardSize;
	/**
	 * -1, or the type of the player this one replaced
	 */
	public int timeLimit;
	/**
	 * the time used in play, in milliseconds
	 */
	public long timestamp;
	public String title;
	/**
	 * the pending move and its path
	 */
	public int pendingMove;
	public short[] pendingPath;

}

package unnamed;

/**
 * Generalises player info
 */
public abstract class Mode {

	/**
	 * The player type codes
	 */
	public static final int[] playerTypes = {0, 1, 10, 11, 12, 13, 14, 20};

	public Mode (PuzzleController game, int index) {
		this.game = game;
		this.seat =index;
		replacedType = -1;
		title =null;
		initFields ();
	}

	/**
	 * replacedType takes the source's type from getTimeLimit, not its replacedType field. The
	 * arrays are copied, not shared.
	 */
	public Mode (Mode mode) {
		game =mode.game;
		seat =mode.seat;
		title =mode.title;
		replacedType =mode.getTimeLimit ();
		initFields ();
		copyStateFrom (mode);
	}

	private void initFields () {
		side=game.toLocal(seat);
		marbleCount=0;
		playTime=0;
		workBoard=null;
		targetCells=null;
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
		marbleCount=game.marbleCount;
		opposite = PuzzleController.opposite(side);

		// Only the mode with the higher position looks up its opposite. When one is found, its two
		// arrays are shared in swapped roles, not copied.
		if(side>=opposite){
			other= game.getPlayerBySide(opposite);
		}
		if(null!=other){
			// re-use board
			homeCells=other.targetCells;
			targetCells=other.homeCells;
		}
		if(null==homeCells){
			homeCells= pf.homeCells(side);
		}
		if(null==targetCells){
			targetCells= pf.homeCells(opposite);
		}
		// The work board is always a new array, so edits never reach the shared board states.
		workBoard=new short[marbleCount];
		resetWorkBoard ();
	}

	/**
	 * Make this a copy of another mode
	 * @param mode
	 */
	private void copyStateFrom (Mode mode) {
		marbleCount = mode.marbleCount;
		// A source with no boards leaves this copy's arrays null; loadBoards must run before the
		// work board is used.
		if (marbleCount > 0) {
			homeCells = new short[marbleCount];
			targetCells = new short[marbleCount];
			workBoard = new short[marbleCount];
			System.arraycopy (mode.homeCells, 0, homeCells, 0, marbleCount);
			System.arraycopy (mode.targetCells, 0, targetCells, 0, marbleCount);
			copyWorkBoardFrom (mode);
		}
	}

	public final void resetWorkBoard () {
		System.arraycopy(homeCells, 0, workBoard, 0, marbleCount);
	}

	public final void copyWorkBoardFrom (Mode mode) {
		System.arraycopy (mode.workBoard, 0, workBoard, 0, marbleCount);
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
		// Both fields are set before interrupt runs, so overrides can read them.
		interrupt();
	}

	public final void markReplaced() {
		replacedType=getTimeLimit();
	}

	/**
	 * Stops the player's wait or search; also called after a pending move is set
	 */
	public void interrupt() {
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
	public int seat;
	/**
	 * the side of this seat on this device's board
	 */
	public int side;
	/**
	 * the home squares, where the pieces start
	 */
	public short[] homeCells;
	public short[] targetCells;
	/**
	 * the working board state
	 */
	public short[] workBoard;
	/**
	 * the number of cells in each array
	 */
	public int marbleCount;
	/**
	 * -1, or the type of the player this one replaced
	 */
	public int replacedType;
	/**
	 * the time used in play, in milliseconds
	 */
	public long playTime;
	public String title;
	/**
	 * the pending move and its path
	 */
	public int pendingMove;
	public short[] pendingPath;

}

/*
 * Keeps a board laid out as rings of cells, each cell a byte holding an owner number or a negative
 * value for empty, addressed by ints that pack ring and position. setup must run first: it picks
 * the ring sizes for the board size and derives zone limits and rule flags from the Game. getMoves
 * lists single steps, while computeReach runs a recursive jump search through collectReach and
 * walkRay that records in pathCache how each cell was reached, read back by cachedPath. toFrame
 * rotates cells between six orientations, so the zone tests and homeCells can work in one
 * owner's frame.
 */
package unnamed;

public final class BoardCoords
{	
	/**
	 * One row per board size, giving the cell count of each ring in order; setup keeps the chosen
	 * row as ringSizes and its length as rowCount.
	 */
	private final static int[][] ringTable =
	{
		{	// board size 0
			1,						//			0
			2, 7, 6, 5, 6, 7, 2,	//		1..7
			1						//			8
		},
		{	// board size 1
			1,								//				0
			2, 3, 10, 9, 8, 7, 8, 9, 10, 3, 2,	//		1..11
			1								//				12
		},
		{	// board size 2
			1,								//				0
			2, 3, 4, 13, 12, 11, 10, 9, 10, 11, 12, 13, 4, 3, 2,	//		1..15
			1								//				16
		}
	};
	
	// board settings
	public int size;
	private int[] ringSizes;
	public int rowCount;
	public int nearEdge;			// rowCount / 4
	public int farEdge;				// rowCount - nearEdge - 1
	private int baseRows;			// rows in a home block
	private int homeSize;			// cells in a home block
	private int baseStart;			// rowCount - baseRows
	public int totalCells;
	private boolean swapRule;		// opposing pieces may be taken
	private boolean fastPace;		// jumps over any distance
	
	// board contents
	private byte[][] cellValues;
	/**
	 * For each cell, the packed path from the first step to that cell found by the last search;
	 * null until a search reaches it.
	 */
	private short[][][] pathCache;
	
	// used for traversing paths
	private Game game;
	/**
	 * currentValue, currentInHome and maxSteps are set by computeReach and read throughout its
	 * recursion, so a nested search would overwrite them.
	 */
	public int currentValue;
	public boolean currentInHome;
	public int maxSteps;
	
	// set the configuration and allocate memory
	public final void setup(Game game, int size)
	{
		// calculate some of the constants we're using
		this.game = game;
		this.size = size;
		ringSizes = ringTable[size];
		rowCount = ringSizes.length;
		baseRows = game.baseRows;
		baseStart = rowCount - baseRows;
		homeSize = game.marblesPerPlayer;
		// Example: with 9 rings, nearEdge is 9 >> 2 = 2 and farEdge is 9 - 2 - 1 = 6.
		nearEdge = rowCount >> 2;
		farEdge = rowCount - nearEdge - 1;
		// Bit 0 of the game flags lets canPass take opposing pieces; fastPace makes walkRay jump
		// across any distance instead of one cell.
		swapRule = (game.flags & 0x01) != 0;
		fastPace = game.fastPace;
		
		// and the data
		allocate();
	}
	
	// allocate the cell and path tables
	private final void allocate()
	{
		// allocate data based on the ring count and sizes
		cellValues = new byte[rowCount][];
		pathCache = new short[rowCount][][];
		totalCells = 0;
		final byte NO_CELL = (byte)0xFF;
		for (int ring = 0; ring < rowCount; ring++)
		{
			// allocate the cell values
			final int cells = ringSizes[ring];
			cellValues[ring] = new byte[cells];
			pathCache[ring] = new short[cells][];
			totalCells += cells;
			
			// clear each entry
			for (int pos = 0; pos < cells; pos++)
			{
				cellValues[ring][pos] = NO_CELL;
				pathCache[ring][pos] = null;
			}
		}
	}
	
	// copy the cell values from another board
	public final void copyFrom(BoardCoords coords)
	{
		// copy the current board
		for (int ring = 0; ring < rowCount; ring++)
		{
			final int used = ringSizes[ring];
			// Only cell values are copied, not paths; the source board needs rings at least as
			// long as these.
			System.arraycopy(
					coords.cellValues[ring], 0, 
					cellValues[ring], 0, used
			);
		}
	}
	
	// set the value of the cells
	public final void fillCells(int owner, short[] table)
	{
		// fill in the table locations
		for (short pos : table)
		{
			final int ring = cellRow(pos);
			final int side = cellCol(pos);
			cellValues[ring][side] = (byte)owner;
		}
	}
	
	// transfer a cell from one location to the next
	public final void moveCell(int pos0, int pos1)
	{
		// set the cell value to empty
		final int row0 = cellRow(pos0);
		final int col0 = cellCol(pos0);
		final byte value = cellValues[row0][col0];
		cellValues[row0][col0] = (byte)0xFF;
		
		// set the new location
		final int row1 = cellRow(pos1);
		final int col1 = cellCol(pos1);
		cellValues[row1][col1] = value;
	}
	
	// set the value of a single cell
	public final void setCell(int pos, int value)
	{
		final int ring = cellRow(pos);
		final int side = cellCol(pos);
		cellValues[ring][side] = (byte)value;
	}
	
	// clear the table of paths
	private final void clearPathCache()
	{
		// clear the path cache
		for (int ring = 0; ring < rowCount; ring++)
		{
			final int used = ringSizes[ring];
			for (int pos = 0; pos < used; pos++)
			{
				pathCache[ring][pos] = null;
			}
		}
	}
	
	// find the two neighbouring positions of a cell, either in the same ring
	// (dir 0) or in the adjacent ring, packed into one value
	public final int neighborColumns(int ring, int pos, int dir)
	{
		// determine the previous and next offets in the current
		// and next ring
		int pos0, pos1;
		// Example: from a ring of 2 into a ring of 7, align is (7 - 2 - 1) >> 1 = 2, so position 0
		// touches positions 2 and 3 there.
		int used = ringSizes[ring];
		if (dir == 0)
		{
			// return ring cells on each side
			pos0 = pos - 1;
			pos1 = pos + 1;
		}
		else
		{
			// changing rings?
			final int ring1 = ring + dir;
			if (ring1 < 0 || ring1 >= rowCount)
			{
				return 65535;
			}
			
			// calculate the position in the next ring
			used = ringSizes[ring1];
			final int align = (used - ringSizes[ring] - 1) >> 1;
			pos0 = (pos + align);
			pos1 = pos0 + 1;
		}
	
		// valid positions?
		if (pos0 >= used || pos1 < 0)
		{
			return 65535;
		}
		
		// mark positions outside the ring with 255
		if (pos1 >= used) pos1 = 255;
		if (pos0 < 0) pos0 = 255;
		return packCell(pos0, pos1);
	}
	
	// calculate a set of moves from a position
	public final short[] getMoves(int ring, int pos)
	{
		// extract the cell value
		final short[] list = new short[6];
		int moves = 0;
		// The source must hold an owner from 0 to 5, since inHome uses it to index the six
		// rotation tables.
		final int me = cellValues[ring][pos];
		
		// is the source cell in its home?
		final boolean fromHome = inHome(me, ring, pos);
		
		// test each of the moves
		for (int dir = -1; dir <= 1; dir++)
		{
			// get the next cell in the list
			final int ring1 = ring + dir;
			final int cell = neighborColumns(ring, pos, dir);
			// neighborColumns puts its first neighbour in the high byte, so cellRow and cellCol give
			// the two candidate positions in ring1; 255, including both halves of the 65535
			// off-board result, means no cell.
			final int left = cellRow(cell);
			final int right = cellCol(cell);
			
			// test the first neighbour
			if (left != 255 && (fromHome || !inHome(me, ring1, left)) && canPass(me, ring1, left))
			{
				// Entering a home cell is allowed only when the source cell is itself in its
				// home.
				list[moves++] = (short)packCell(ring1, left);
			}
			
			// test the second neighbour
			if (right != 255 && (fromHome || !inHome(me, ring1, right)) && canPass(me, ring1, right))
			{
				list[moves++] = (short)packCell(ring1, right);
			}
		}
		
		// some moves?
		if (moves <= 0)
		{
			return null;
		}
		short[] result = new short[moves];
		System.arraycopy(list, 0, result, 0, moves);
		return result;
	}
	
	// retrieve the value at a cell (convenience)
	public final int valueAt(int cell)
	{
		final int ring = cellRow(cell);
		final int pos = cellCol(cell);
		return cellValue(ring, pos);
	}
	
	// the value stored at these co-ordinates
	private final int cellValue(int ring, int pos)
	{
		return cellValues[ring][pos];
	}
	
	// find all cells accessible from a given (occupied) node
	public final short[] reachable(int ring0, int pos0)
	{
		// find all cells reachable from this one
		return computeReach(ring0, pos0, Integer.MAX_VALUE);
	}
	
	// calculate the set of reachable locations
	public final short[] computeReach(int ring0, int pos0, int limit)
	{
		// build the path cache
		clearPathCache();
		
		// build the list of all possible move (can't be bigger than this)
		short[] path = new short[totalCells];
		short[] list = new short[totalCells];
		
		// extract and record the piece value we're moving
		currentValue = cellValues[ring0][pos0];
		currentInHome = inHome(currentValue, ring0, pos0);
		
		// determine the maximum number of steps
		maxSteps = (fastPace ? Integer.MAX_VALUE : 1);
		
		// recursively iterate through all matches
		final byte NULL_CELL = -10;
		// With -10 the start still reads as empty while rays cross it, but canPass refuses it as a
		// landing, so no jump returns there; its value is restored afterwards.
		cellValues[ring0][pos0] = NULL_CELL;
		final int count = collectReach(ring0, pos0, -1, path, 0, list, limit);
		cellValues[ring0][pos0] = (byte)currentValue;
		
		// anything accessible?
		if (count == 0)
		{
			return null;
		}
		short[] result = new short[count];
		System.arraycopy(list, 0, result, 0, count);
		return result;
	}
	
	// iterate through a sequence of links to building a chain of reachable moves,
	// storing the results into a list as it goes
	private final int collectReach(int ring0, int pos0, int depth,
			short[] path, int count, short[] list, int limit)
	{
		// the starting cell isn't part of the path
		if (depth < 0)
		{
			// Depth -1 marks the first call, so the start cell is neither put in the path nor
			// listed.
			depth = 0;
		}
		else
		{
			// record it's position in the path
			final int cell = packCell(ring0, pos0);
			path[depth++] = (short)cell;
			
			// create a copy
			short[] copy = new short[depth];
			// path is one buffer shared by every recursion level, so each cell keeps its own copy
			// of the prefix that reached it.
			System.arraycopy(path, 0, copy, 0, depth);
			
			// first visit: add it to the result unless it's a home cell
			// the piece may not move into
			if (pathCache[ring0][pos0] == null
					&& (currentInHome || !inHome(currentValue, ring0, pos0)))
			{
				// Only a first visit lists a cell; a later path no longer than the cached one just
				// replaces it in pathCache, so the result holds no duplicates.
				list[count++] = (short)cell;
			}
			
			// record the path here
			pathCache[ring0][pos0] = copy;
			
			// stop at the step limit or on an occupied cell
			if (depth >= limit || cellValue(ring0, pos0) >= 0)
			{
				// Jumps never continue from an occupied landing cell, which only the alternate
				// rule allows reaching.
				return count;
			}
		}
		
		// iterate through all possible neighbouring cells
		for (int dir = -1; dir <= 1; dir++)
		{
			// follow the rays on both sides
			int result = count;
			result = walkRay(dir, -1, ring0, pos0, depth, path, result, list, limit);
			result = walkRay(dir, 1, ring0, pos0, depth, path, result, list, limit);
			count = result;
		}
		
		// return the end of the list
		return count;
	}
	
	// from the current ring and position, move along a ray over empty cells
	// to a piece, then jump the same distance beyond it
	private final int walkRay(int dir, int sign, int ring, int pos, int depth, 
			short[] path, int count, short[] list, int limit)
	{
		// keep stepping while the cells are empty
		int nSteps = maxSteps;
		do
		{
			final int cell = neighborColumns(ring, pos, dir);
			ring += dir;
			// sign picks the neighbour to follow: the high byte for -1, the low byte for +1.
			pos = (sign < 0 ? cellRow(cell) : cellCol(cell));
		}
		while (--nSteps > 0 && pos != 255 && cellValue(ring, pos) < 0);
		
		// found a piece to jump over?
		if (pos != 255 && cellValue(ring, pos) >= 0)
		{
			// step as far beyond the piece as it was from the start
			int remaining = maxSteps - nSteps;
			// Trace: a piece met after k steps leaves nSteps at maxSteps - k, so remaining is k
			// and the landing must be exactly k cells beyond the piece over empty cells; with
			// maxSteps 1 this is a jump over an adjacent piece to the next cell.
			do
			{
				final int cell = neighborColumns(ring, pos, dir);
				ring += dir;
				pos = (sign < 0 ? cellRow(cell) : cellCol(cell));
			}
			while (--remaining > 0 && pos != 255 && cellValue(ring, pos) < 0);
			
			// is the landing cell legal and not reached by a shorter path?
			short[] vector;
			// The new path would hold depth + 1 cells, so it is followed only when it is no longer
			// than the path already cached for that cell.
			if (pos != 255 && remaining <= 0
					&& ((vector = pathCache[ring][pos]) == null || depth < vector.length)
					&& canPass(currentValue, ring, pos))
			{
				// recur
				count = collectReach(ring, pos, depth, path, count, list, limit);
			}
			return count;
		}
		
		// nothing to jump over
		return count;
	}
	
	// current capture/occupation rules taking into account the 'invade' rule
	private final boolean canPass(int owner0, int ring, int pos)
	{
		// retrieve the cell value
		final byte mark = cellValues[ring][pos];
		if (mark == -10)
		{
			return false;
		}
		
		// Own pieces always block; an opposing piece blocks unless the alternate rule is on and
		// the cell lies in the mover's target.
		if (mark < 0)
		{
			// any empty cell is fine
			return true;
		}
		else if (mark != owner0 && swapRule)
		{
			// an opposing piece may only be taken in the mover's target
			return inTarget(owner0, ring, pos);
		}
		else
		{
			// the cell is blocked
			return false;
		}
	}
	
	// return the cached path from the source node used to reach this
	public final short[] cachedPath(int ring, int pos)
	{
		return pathCache[ring][pos];
	}
	
	// is a location in the owner's home?
	private final boolean inHome(int owner, int ring, int pos)
	{
		// rotate into the owner's orientation
		final int cell = toFrame(owner, ring, pos);
		final int ring1 = cellRow(cell);
		if (ring1 < baseStart)
		{
			return false;
		}
		else if (ring1 > farEdge)
		{
			return true;
		}
		else
		{
			final int last = cellCol(cell);
			// The window is baseRows columns starting at baseRows - 1; example: with baseRows 4,
			// columns 3 to 6 pass.
			final int pos1 = (last + 1) - baseRows;
			return (pos1 >= 0 && pos1 < baseRows);
		}
	}
	
	// test whether a cell is either close the home block or in the home sector
	private final boolean inTarget(int owner, int ring, int pos)
	{
		// rotate into the owner's orientation
		final int cell = toFrame(owner, ring, pos);
		final int ring1 = cellRow(cell);
		if (ring1 >= baseRows)
		{
			return false;
		}
		else if (ring1 < nearEdge)
		{
			// close to the middle
			return true;
		}
		else
		{
			// test the current pocket
			final int last = cellCol(cell);
			final int pos1 = (last + 1) - baseRows;
			return (pos1 >= 0 && pos1 < baseRows);
		}
	}
	
	// rotate a cell by one of six directions
	public final int toFrame(int dir, int ring, int pos)
	{
		// covert to x and y co-ordinates
		final int x = 2 * ring - rowCount + 1;
		// Ring and position become coordinates centred on the board and on their ring, are
		// transformed by the dirStep tables as a 2x2 matrix, and are shifted back; for dir 0 the
		// matrix gives X = 2x and Y = 4y, which returns exactly the original cell.
		final int y = 2 * pos - ringSizes[ring] + 1;
		
		// apply the transition
		final int X = dirStepX[dir] * x + dirStepY[dir] * y;
		final int Y = dirStepZ[dir] * x + dirStepW[dir] * y;
	
		// transform it back
		final int r1 = (X + 2 * rowCount - 2) >> 2;
		final int p1 = (Y + 4 * ringSizes[r1] - 4) >> 3;
		return packCell(r1, p1);
	}
	
	// rotate a cell the opposite way
	public final int fromFrame(int dir, int ring, int pos)
	{
		final int reverse = (6 - dir) % 6;
		return toFrame(reverse, ring, pos);
	}
	
	// list the home block cells for the given direction
	public final short[] homeCells(int dir)
	{
		// Home-block rows are taken from the last ring inward, n + 1 centred cells in the n-th
		// ring; example: a ring of 7 at n = 2 starts at (7 - 3) >> 1 = 2 and yields positions 2 to
		// 4.
		int ring = rowCount;
		short[] list = new short[homeSize];
		int nCells = 0;
		for (int n = 0; n < baseRows; n++)
		{
			ring--;
			final int len = ringSizes[ring];
			final int first = (len - (n + 1)) >> 1;
			final int since = len - first;
			for (int pos = first; pos < since; pos++)
			{
				list[nCells++] = (short)fromFrame(dir, ring, pos);
			}
		}
		return list;
	}
	
	// ring constants
	private final static int[] dirStepX = new int[]{2, 1, -1, -2, -1,  1};
	private final static int[] dirStepY = new int[]{0,-2, -2,  0,  2,  2};
	private final static int[] dirStepZ = new int[]{0, 3,  3,  0, -3, -3};
	private final static int[] dirStepW = new int[]{4, 2, -2, -4, -2,  2};
	
	// cell co-ordinates
	public final static int packCell(int ring, int pos)
	{
		// Positions must fit in 8 bits; example: packCell(2, 3) = 515, and cellRow and cellCol
		// recover 2 and 3.
		return (ring << 8) | pos;
	}
	
	// extract the ring and position separately
	public final static int cellRow(int num)
	{
		return (num >> 8);
	}
	
	public final static int cellCol(int num)
	{
		return (num & 255);
	}
	
	// extract the ring size
	public final int ringSize(int ring)
	{
		return ringSizes[ring];
	}
	
	// ring information
	public final static int sizeCount()
	{
		// These static helpers index ringTable by board size, not by ring: sizeCount is the number
		// of board sizes and rowsFor is one size's ring count.
		return ringTable.length;
	}
	
	public final static int rowsFor(int size)
	{
		return ringTable[size].length;
	}
	
	public final static int quarterFor(int size)
	{
		return rowsFor(size) >> 2;
	}
	
	public final static int widestRow(int size)
	{
		final int half = quarterFor(size);
		return ringTable[size][half];
	}
	
	public final static int seatCount(int size, int baseRows)
	{
		// Example: with 9 rings quarterFor is 2, so base rows 0 to 2 return 6 and more return
		// 3.
		final int r = quarterFor(size) + 1;
		if (baseRows < r)
		{
			return 6;
		}
		else
		{
			return 3;
		}
	}
}

package unnamed;

/**
 * Picks a move by trying every cell's one-step and sliding moves on workBoard, scoring each board
 * and looking ahead recursively. The level tables above are indexed 0 to 4, and any other level
 * throws in applyLevel.
 */
public final class PathSearch extends Mode {
	/** Slack presets per logic level: {start, step}. */
	private static final int[][] LEVEL_SLACKS = {
			{ 1000, 10 },
			{ 300, 200 },
			{ 800, 250 },
			{ 800, 160 },
			{ 800, 150 }
	};

	/** Search depth per level. */
	private static final byte[] LEVEL_DEPTHS = { 0, 1, 3, 4, 5 };

	/** Walk-length ranges per level: {min, max}. */
	private static final byte[][] LEVEL_WALKS = {
			{ 2, 4 },
			{ 5, 12 },
			{ 2, 12 },
			{ 127, 127 },
			{ 127, 127 }
	};

	/** Bit flags. */
	private int flags;

	/** Board geometry taken from the grid and the game. */
	private int totalCells, rowCount, baseRows;

	/** Level settings. */
	private int depth, minLen, maxLen, startDepth;
	/**
	 * True for levels 1, 3 and 4. These levels always take a top-scoring candidate instead of a
	 * weighted random one.
	 */
	private boolean alwaysBest;

	/**
	 * Set by interrupt and checked once per search call, so a running search stops at its next
	 * recursion step.
	 */
	public boolean cancelled = false;

	/** Evaluation budgets. */
	private int startSlack, slackStep;

	/** oppositeSeat is -1 when the game has no cell for it. */
	private int pivot, oppositeSeat;

	private ScaledRandom random;

	// Source snapshot fields
	private PathFinder grid;

	/** Evaluation cache, indexed by cell. */
	public int[][] scores;
	/**
	 * dests[cell] lists destinations already scored for that cell and scores[cell] their scores in
	 * the same order. counts[cell] says how many entries are valid.
	 */
	public short[][] dests;
	public short[] counts;

	public PathSearch(PuzzleController game, int id, int flags, int level) {
		super(game, id);
		this.flags = flags;
		applyLevel(level);
		this.title = new StringBuffer().append(Labels.PLAYER_TYPE_NAMES[2 + level])
				.append(" [").append(Labels.directionName(this.game.gridType, seat)).append(']').toString();
	}

	/**
	 * Fields are built here only when the parent already has boards; otherwise loadBoards builds
	 * them.
	 */
	public PathSearch(Mode parent, int flags, int level) {
		super(parent);
		this.flags = flags;
		applyLevel(level);
		if (parent.marbleCount > 0)
			initFields();
	}

	private void applyLevel(int level) {
		depth = LEVEL_DEPTHS[level];
		minLen = LEVEL_WALKS[level][0];
		maxLen = LEVEL_WALKS[level][1];
		startSlack = LEVEL_SLACKS[level][0];
		slackStep = LEVEL_SLACKS[level][1];
		alwaysBest = level == 1 || level >= 3;
	}

	/** Requests the running search to stop. */
	public final void interrupt() {
		cancelled = true;
	}

	public final void loadBoards() {
		super.loadBoards();
		initFields();
	}

	private void initFields() {
		grid = game.grid;
		totalCells = grid.totalCells;
		rowCount = grid.rowCount;
		baseRows = game.baseRows;
		pivot = grid.opposite;
		oppositeSeat = PuzzleController.opposite(side);
		// -1 also turns off the harsher penalties in evaluate.
		if (game.getPlayerBySide(oppositeSeat) == null)
			oppositeSeat = -1;
		random = new ScaledRandom();
		// Each cell caches at most totalCells results.
		counts = new short[marbleCount];
		dests = new short[marbleCount][totalCells];
		scores = new int[marbleCount][totalCells];
	}

	public final int play() {
		int scoreFloor = Integer.MAX_VALUE, scoreCeiling = Integer.MIN_VALUE;
		cancelled = false;
		super.clearPending();
		grid = game.getSnapshot();

		// Clearing the counts drops every cached score, since they were computed on an earlier
		// snapshot.
		for (int cell = 0; cell < marbleCount; cell++)
			counts[cell] = 0;

		// Deeper levels start shallow and deepen with progress. Step 3 with slotCount 8 gives 2 +
		// 24 / 12 = 4, capped at depth.
		startDepth = depth;
		if (depth > 2)
			startDepth = Math.min(2 + game.step * this.game.slotCount / 12, depth);

		PathCandidate[] candidates;
		if ((candidates = search(startDepth, Integer.MIN_VALUE, 0, startSlack, false)) == null)
			return -1; // aborted
		int numCandidates = candidates.length, count;
		PathCandidate cand;
		// Scale, tag branches, and track extremes
		for (count = 0; count < numCandidates && (cand = candidates[count]) != null; count++) {
			int scaled;
			// Winning scores (Integer.MAX_VALUE) stay unscaled. Others are multiplied by 16 so a
			// slide bonus of at most 15 can break ties. The bound keeps the shift from
			// overflowing.
			if ((scaled = cand.score) < 0x07ffffff) {
				scaled <<= 4;
				if (cand.jump)
					scaled += Math.min(cand.path.length, 15);
				cand.score = scaled;
			}
			scoreFloor = Math.min(scoreFloor, scaled);
			scoreCeiling = Math.max(scoreCeiling, scaled);
		}
		// Weighted random choice applies only when nothing wins outright and alwaysBest is off.
		// Otherwise a random pick is made among the top score.
		if ((cand = !alwaysBest && scoreCeiling != Integer.MAX_VALUE ? pickWeighted(candidates, count, scoreFloor)
				: pickTied(candidates, count, scoreCeiling)) == null)
			return -1;

		super.setPending(cand.start, cand.path);
		return 0;
	}

	/**
	 * Weights are scores shifted so the lowest is 1. Scores 32, 48 and 64 give weights 1, 17 and
	 * 33, total 51. Returns null only if the draw is not below the total.
	 */
	private PathCandidate pickWeighted(PathCandidate[] candidates, int count, int floor) {
		int total = 0;
		PathCandidate cand;
		for (int i = 0; i < count; i++) {
			cand = candidates[i];
			cand.score = cand.score - floor + 1; // lowest score becomes 1
			total += cand.score;
		}
		int rand = random.nextScaled(total);

		for (int i = 0; i < count; i++) {
			cand = candidates[i];
			rand -= cand.score;
			if (rand < 0)
				return cand;
		}
		return null;
	}

	/**
	 * Compacts the tied candidates to the front of the array in place, overwriting its order.
	 * Returns null when none match.
	 */
	private PathCandidate pickTied(PathCandidate[] candidates, int count, int best) {
		int tied = 0;
		for (int idx = 0; idx < count; idx++)
			if (candidates[idx].score == best)
				candidates[tied++] = candidates[idx];

		if (--tied < 0)
			return null;
		if (tied > 0)
			tied = random.nextScaled(tied + 1);
		return candidates[tied];
	}

	/**
	 * Tries the moves of every cell, starting at {@code from}, keeps the
	 * candidates scoring at least {@code score} and looks {@code depth} further
	 * moves ahead; returns null when cancelled.
	 */
	private PathCandidate[] search(int depth, int score, int from, int slack, boolean jump) {
		// Candidates live in a ring of twice boardSize slots. Past that the oldest are
		// overwritten, so candCount can exceed the ring size.
		int numCandidates = marbleCount << 1, candCount = -1, writeIdx = -1;
		short fromCell;

		game.pollPeers(null);
		// Yielding lets the thread calling interrupt run before the flag is checked.
		Thread.yield();
		if (cancelled)
			return null;

		PathCandidate[] candidates = new PathCandidate[numCandidates];

		// Visits every cell once, starting at from and wrapping past the last cell back to 0.
		for (int start = from, fromRow, fromCol, frameRow, pass, cached;;) {
			fromCell = workBoard[start];

			fromRow = PathFinder.rowOf(fromCell);
			fromCol = PathFinder.colOf(fromCell);
			// The high byte of a cell index is its row. frameRow is the starting row used for
			// the top-level row bonus.
			frameRow = grid.toFrame(side, fromRow, fromCol) >> 8;

			// Pass 0 tries neighbours. Pass 1 tries a slide whose length is drawn between minLen
			// and maxLen; levels 3 and 4 always use 127.
			for (cached = counts[start], pass = 0; pass < 2; pass++) {
				short[] destinations;
				if (pass == 0)
					destinations = grid.neighbors(fromRow, fromCol); // one-step adjacency
				else {
					// multi-step slide
					int glide = maxLen == minLen ? minLen : minLen + random.nextScaled(maxLen - minLen + 1);
					destinations = grid.reachableFrom(fromRow, fromCol, glide);
				}
				if (destinations == null)
					continue;

				for (int k = 0, numDest = destinations.length; k < numDest; k++) {
					short dest = destinations[k];
					short[] walk = pass == 0 ? new short[] { dest }
							: grid.pathAt(PathFinder.rowOf(dest), PathFinder.colOf(dest));

					// Evaluate the resulting target, caching results
					int move, moveScore, gained;
					// Linear lookup of dest in this cell's cache. A hit reuses the stored score
					// without touching the board.
					for (move = 0; move < cached && dests[start][move] != dest; move++)
						;
					if (move < cached)
						moveScore = scores[start][move];
					else {
						// The cell is moved to dest only while evaluate runs. Its original value
						// is written back after both passes.
						workBoard[start] = dest;
						moveScore = evaluate();

						dests[start][cached] = dest;
						scores[start][cached++] = moveScore;
					}

					// At the top level, lift scores below the threshold by the rows gained
					if (depth == startDepth && moveScore < score) {
						// Rows gained earn 20 each plus 200 once. 3 rows up gives +260, and 1 row
						// down gives -220 because Math.min passes negative gains through.
						gained = frameRow - (grid.toFrame(side, (dest >> 8), (dest & 0xff)) >> 8);
						moveScore += 20 * gained + 200 * Math.min(gained, 1);
					}
					if (moveScore < score)
						continue;

					// Start over on the first hit, a large gain or a first win
					if (candCount < 0 || moveScore - score >= slack
							|| moveScore == Integer.MAX_VALUE && score != Integer.MAX_VALUE) {
						for (writeIdx = 0; writeIdx < numCandidates; writeIdx++)
							candidates[writeIdx] = null;
						candCount = 0;
						writeIdx = 0;
					}
					score = moveScore;

					candidates[writeIdx] = new PathCandidate(this, pass > 0, start, walk, score);
					writeIdx = (writeIdx + 1) % numCandidates; // ring buffer
					candCount++;
				} // for k
			} // for pass

			// Restore board and advance
			workBoard[start] = fromCell;
			counts[start] = (short) cached;
			if (++start >= marbleCount)
				start = 0;
			if (start == from)
				break; // every cell visited
		} // outer for

		// Looks ahead only while depth remains and nothing has won yet. Each level cuts slack by
		// slackStep, never below 1, so level 2 goes 800, 550, 300.
		if (depth > 0 && score != Integer.MAX_VALUE) {
			depth--;
			slack = Math.max(slack - slackStep, 1);

			for (int k = 0, numCand = Math.min(candCount, numCandidates); k < numCand; k++) {
				PathCandidate cand = candidates[k];
				byte start = cand.start;
				fromCell = workBoard[start];
				short[] walk = cand.path;
				if (cand.jump)
					jump = true;

				// Each candidate's move is applied for the subsearch and undone afterwards.
				game.commitMove(this, start, fromCell, walk, grid);
				PathCandidate[] subTree;
				// score + 1 makes the subsearch keep only replies that beat this level's best.
				subTree = search(depth, score + 1, start, slack, jump);
				game.undoMove(this, start, fromCell, walk, grid);
				if (subTree == null)
					return null;

				// Propagate best sub-score.
				int subCount = subTree.length, bestSub = cand.score;
				PathCandidate subCand;
				for (int subIter = 0; subIter < subCount && (subCand = subTree[subIter]) != null; subIter++)
					bestSub = Math.max(bestSub, subCand.score);
				cand.score = bestSub;
			} // for k
		}
		return candidates;
	}

	/** Scores the working board; returns Integer.MAX_VALUE when every cell lies in the top window. */
	private int evaluate() {
		// Flag bit 2 together with a known oppositeSeat switches to the harsher penalties.
		boolean ownGoal = (flags & 2) != 0 && oppositeSeat >= 0;
		int rearRow = -1, score = 0, inTarget = 0;

		for (int cell = 0; cell < marbleCount; cell++) {
			short cellData = workBoard[cell];
			int frameCell, cellRow = (frameCell = grid.toFrame(side, cellData >> 8, cellData & 0xff)) >> 8;
			int cellCol = frameCell & 0xff, cellRowLength = grid.rowLength(cellRow);
			// Twice the distance from the row centre, minus the room to the nearer edge row;
			// positive means outside the row's span. For row length 5, column 0 gives 4, so in row
			// 0 (room 1) the cell is outside.
			int outside = Math.abs((cellCol << 1) - cellRowLength + 1)
					- Math.min(rowCount - cellRow, cellRow + 1);

			if (cellRow > rearRow)
				rearRow = cellRow;

			// Height term: reward depth above the bottom row.
			int rowsUp = (this.rowCount - cellRow - 1);
			// Cells nearer row 0 score quadratically more. With rowCount 9, row 0 adds 640 and row 8
			// adds 0.
			score += 10 * rowsUp * rowsUp;

			if (outside > 0) {
				// Cells outside their row's span.
				score -= ownGoal ? 10000 : 1000;
			} else if (rowsUp >= rowCount - baseRows) {
				// Counts cells in the window; reaching boardSize means all are inside and the
				// board wins.
				if (++inTarget >= marbleCount)
					return Integer.MAX_VALUE; // every cell in the target window
				score += 20000;
			} else if (rowsUp < baseRows) {
				// Below the target window.
				score -= ownGoal ? 20000 : 5000;
			}
		}
		// Height term: penalize needing more than the level's headroom.
		if (rearRow >= baseRows)
			score -= 500 * (rearRow - baseRows);

		return score;
	} // evaluate board

	public final int getTimeLimit() {
		return 10;
	}
}

/*
 * Picks a move for one seat by trying marble moves, scoring the resulting board with evaluate and
 * searching a few levels deep with a score window that narrows at each level. computeMove clears
 * the per-marble score cache and calls expand. For each marble, expand tries single steps and
 * moves of a random length, keeps candidates whose cost reaches a rising bound, then replays each
 * kept move through the game, recurses and raises the candidate's cost to its best follow-up. The
 * final pick is a random choice among the top costs or a cost-weighted draw. init must run before
 * computeMove because it allocates the cache arrays.
 */
package unnamed;

public final class BeamSearcher extends GameState {
	/**
	 * Per level: the starting score window for expand and how much it shrinks at each deeper
	 * level, down to 1; level 2 gives windows 800, 550, 300 and 50.
	 */
	private static final int[][] levelSlacks = { 
            {1000, 10}, 
            {300, 200}, 
            {800, 250}, 
            {800, 160}, 
            {800, 150} 
        };

        /**
         * Maximum search depth per level; computeMove may start shallower when this is above 2.
         */
        private static final byte[] levelDepths = 
            {0, 1, 3, 4, 5};

        /**
         * Per level, the lowest and highest length passed to movesOfLength; equal values skip the
         * random draw.
         */
        private static final byte[][] levelWalks = { 
            {2, 4}, 
            {5, 12}, 
            {2, 12}, 
            {127, 127}, 
            {127, 127} 
        };

	/**
	 * rowCount and baseRows feed evaluate; startDepth is the depth of the top expand call, the
	 * only level that applies the row-advance adjustment.
	 */
	private int flags, totalCells, rowCount, baseRows, depth, minLen, maxLen, startDepth;
	private boolean alwaysBest;
	/**
	 * Set by onChange and cleared by computeMove; expand checks it and returns null, so
	 * computeMove then returns -1.
	 */
	public boolean aborted = false;
	/**
	 * oppositeSeat is -1 when no player holds the opposite side, which turns off the heavier
	 * penalties in evaluate.
	 */
	private int startSlack, slackStep, maxStep, oppositeSeat;
	private BoundedRandom rng;
	private BoardCoords table;
	/**
	 * Score cache: the first counts[i] entries of dests[i] are destinations already scored for
	 * marble i, with their costs at the same positions in scores[i].
	 */
	public int[][] scores;
	public short[][] dests;
	public short[] counts;
	
    public BeamSearcher(Game game, int boardSize, int flags, int level) {
        super(game, boardSize);
        
        this.flags = flags;
        
        configure(level);
        
        name = new StringBuffer().append(Labels.playerTypeNames[2 + level])
                               .append(" [")
                               .append(Labels.seatName(this.game.gridType, seat))
                               .append(']')
                               .toString();
    }

    public BeamSearcher(GameState state, int flags, int level) {
        super(state);
        
        this.flags = flags;
        configure(level);
        
        // init sizes its arrays by marbleCount, so it only runs for a state that has marbles.
        if (state.marbleCount > 0) {
            init();
        }
    }

    private void configure(int level) {
        depth = levelDepths[level];
        minLen = levelWalks[level][0];
        maxLen = levelWalks[level][1];
        startSlack = levelSlacks[level][0];
        slackStep = levelSlacks[level][1];
        
        // Levels 1, 3 and 4 always take a top-cost move; levels 0 and 2 use the weighted draw.
        alwaysBest = (level == 1) || (level >= 3);
    }

    public final void onChange() {
    	aborted = true;
    }
    
    public final void loadInitial() {
    	super.loadInitial();
    	init();
    }
    
    private void init() {
        table = game.distances;
        totalCells = table.symbolCount;
        
        rowCount = table.limit;
        baseRows = game.baseRows;
        maxStep = table.maxStep;
        
        oppositeSeat = Game.opposite(side);
        if (game.getPlayerBySide(oppositeSeat) == null) {
            oppositeSeat = -1;
        }
        
        rng = new BoundedRandom();
        
        counts = new short[marbleCount];
        dests = new short[marbleCount][totalCells];
        scores = new int[marbleCount][totalCells];
    }
    
    public final int getKind() {
        return 10;
    }

    public final int computeMove() {
        int	bestIndex,
        lowCost = Integer.MAX_VALUE,
        topCost = Integer.MIN_VALUE;

        aborted = false;
        			
        super.clearPending();
        table = game.getPreviousDistances();
        
        for (int i = 0; i < marbleCount; i++) counts[i] = 0;

        startDepth = depth;
        // The start depth grows with the turn: depth 5, turn 6 and 2 players give min(2 + 12 / 12,
        // 5) = 3.
        if (depth > 2) startDepth = Math.min(2 + (game.turn * game.playerCount / 12), depth);
        
        Candidate[] cands;
        
        if ((cands = expand(startDepth, Integer.MIN_VALUE, 0, startSlack, false)) == null)return -1;
        
        int candCount = cands.length, i;
        for (i = 0; i < candCount; i++) {
            Candidate c = cands[i];
            if (c == null) break;
            
            int cost = c.cost;
            // Costs below 134217727 are multiplied by 16 so the low four bits can hold a
            // tie-break: the path length, capped at 15, for moves from the variable-length search.
            // A cost of Integer.MAX_VALUE keeps its value.
            if (cost < 134217727) {
                cost <<= 4;
                if (c.jump) cost += (Math.min(c.path.length, 15));
                c.cost = cost;
            }
            
            lowCost = Math.min(lowCost, cost);
            topCost = Math.max(topCost, cost);
        }
        
        Candidate best;
        
        // A cost of Integer.MAX_VALUE forces the top-cost pick even on weighted levels.
        if (alwaysBest | (topCost == Integer.MAX_VALUE)) {
            best = chooseBest(cands, i, topCost);
        } else {
            best = chooseWeighted(cands, i, lowCost);
        }
        
        if (best != null) {
            bestIndex = best.index;
            setPending(bestIndex, best.path);
            return 0;
        }
        return -1;
    }

    /**
     * Overwrites each cost with the weight cost - base + 1, at least 1 when base is the lowest
     * cost, then subtracts weights from a random target until it drops below zero. Costs 5, 7, 10
     * with base 5 give weights 1, 3, 6 and total 10; target 4 goes to 3, 0, then -6, picking the
     * third.
     */
    private Candidate chooseWeighted(Candidate[] cands, int count, int base) {
        int total = 0;
        
        int i = 0;
        while (i < count) {
            Candidate c = cands[i];
            
            total += (c.cost = (c.cost - base + 1));
            
            i++;
        }
        
        int target = rng.nextBounded(total);
        
        i = 0;
        while (i < count) {
            Candidate c = cands[i];
            
            target -= (c.cost);
            if (target < 0) {
                return c;
            }
            
            i++;
        }
        
        return null;
    }

    /**
     * Moves every candidate costing bestCost to the front of the array, then picks one of them at
     * random; returns null when none matches.
     */
    private Candidate chooseBest(Candidate[] candidates, int count, int bestCost) {
        int bestCount = 0;
        int i = 0;

        while (i < count) {
            if (candidates[i].cost == bestCost) {
                candidates[bestCount] = candidates[i];
                bestCount++;
            }
            i++;
        }
        
        // After the decrement bestCount is the last matching index, so the draw covers 0 to
        // bestCount.
        bestCount -= 1;
        if (bestCount < 0) {
            return null;
        }
        
        int index = 0;
        if (bestCount > 0) {
            index = rng.nextBounded(bestCount + 1);
        }
        
        return candidates[index];
    }


    /**
     * Returns null when aborted, else an array of 2 * marbleCount slots, filled from the front,
     * with any unused slots left null. Every marble is visited once, starting at startIndex and
     * wrapping.
     */
    private Candidate[] expand(int searchDepth, int bound, int startIndex, int window, boolean jump) {
        // When more candidates arrive than the array holds without a reset, writeIdx wraps and
        // overwrites the oldest entries.
        int capacity = marbleCount << 1;
        
        short[] walk;

        int written = 0;
        int	frameRow,
                writeIdx = -1;

        Thread.yield();
        if (aborted) return null;
            
        
        Candidate[] result = new Candidate[capacity];
        
        int index = startIndex;
        do {
            short occupant = cells[index];
            int row = BoardCoords.rowOf(occupant);
            int col = BoardCoords.colOf(occupant);
            
            // The high byte of a cell's score is its row; frameRow is compared with each
            // destination's row below.
            frameRow = table.scoreAt(side, row, col) >> 8;
            
            int usedCount = counts[index];
            int kind = 0;
            while (kind < 2) {
                short[] destinations;
                if (kind == 0) {
                    destinations = table.movesFrom(row, col);
                } else {
                    int len;
                    // With minLen 5 and maxLen 12 the length is 5 plus a draw from a bound of 8.
                    if (maxLen == minLen) {
                        len = minLen;
                    } else {
                        len = minLen + rng.nextBounded(maxLen - minLen + 1);
                    }
                    destinations = table.movesOfLength(row, col, len);
                }
                
                if (destinations != null) {
                    int destCount = destinations.length;
                    
                    for (int p = 0; p < destCount; p++) {
                        short dest = destinations[p];
                        
                        if (kind == 0) {
                            walk = new short[] {dest};
                        } else {
                            // A variable-length move stores the cells from linesThrough at its
                            // destination as its path; a single step stores just the destination.
                            walk = table.linesThrough(BoardCoords.rowOf(dest), BoardCoords.colOf(dest));
                        }

                        int found = 0;
                        while (found < usedCount) {
                            if (dests[index][found] == dest) break;
                            found++;
                        }

                        // Reuse the cached score of an already evaluated destination.
                        int cost;
                        if (found < usedCount) {
                            cost = scores[index][found];
                        } else {
                            // The marble stays at dest while later destinations are scored; its
                            // cell and cache count are written back only after both kinds are
                            // done.
                            cells[index] = dest;
                            cost = evaluate();
                            
                            dests[index][usedCount] = dest;
                            scores[index][usedCount] = cost;
                            usedCount++;
                        }

                        if (searchDepth == startDepth) {
                            // A top-level move scoring below the bound is shifted by rows gained:
                            // moving from row 6 to row 4 adds 20 * 2 + 200 = 240, while moving
                            // back one row subtracts 220.
                            if (cost < bound) {
                                int destRow = table.scoreAt(side, (dest >> 8), (dest & 255)) >> 8;
                                cost += (20 * (frameRow - destRow)) + (200 * Math.min(frameRow - destRow, 1));
                            }
                        }

                        if (cost >= bound) {
                            // The kept set restarts on the first entry, when a cost beats the
                            // bound by at least the window, or at the first cost of
                            // Integer.MAX_VALUE.
                            if ((writeIdx < 0) || (cost - bound >= window) || 
                                ((cost == Integer.MAX_VALUE) && (bound != Integer.MAX_VALUE))) {
                                
                                for (int i = 0; i < capacity; i++) result[i] = null;
                                written = 0;
                                writeIdx = 0;
                            }
                            
                            result[writeIdx] = new Candidate(this, kind > 0, index, walk, cost);
                            writeIdx = (writeIdx + 1) % capacity;
                            written++;

                            // The bound only rises, so kept costs never decrease in write order.
                            bound = cost;

                        }
                    }
                }
                kind++;
            }
            
            cells[index] = occupant;
            counts[index] = (short) usedCount;
            
            index++;
            if (index >= marbleCount) index = 0;
            
        } while (index != startIndex);

        // No deeper search once depth runs out or a cost of Integer.MAX_VALUE was kept.
        if ((searchDepth > 0) && (bound != Integer.MAX_VALUE)) {
            int deeper = searchDepth - 1;
            window = Math.max(window - slackStep, 1);
            int i = 0;
            int count = Math.min(written, capacity);
            
            while (i < count) {
                Candidate cand = result[i];
                byte cellIndex = cand.index;
                short oldValue = cells[cellIndex];
                short[] path = cand.path;
                
                if (cand.jump) {
                    jump = true;
                }
                
                // The move must be undone right after the recursive call so the next candidate
                // sees the unchanged board.
                game.recordMove(this, cellIndex, oldValue, path, table);
                // With bound + 1, the next level keeps only moves scoring above this level's best,
                // starting from the moved marble.
                Candidate[] subCands = expand(deeper, bound + 1, cellIndex, window, jump);
                game.undoMove(this, cellIndex, oldValue, path, table);
                
                if (subCands == null) {
                    return null;
                }
                
                int cost = cand.cost;
                int k = 0;
                int subCount = subCands.length;
                
                while (k < subCount) {
                    Candidate sub = subCands[k];
                    if (sub == null) break;
                    // A candidate's cost becomes the highest of its own cost and every cost kept
                    // in the next level.
                    cost = Math.max(cost, sub.cost);
                    k++;
                }
                
                cand.cost = cost;
                
                i++;
            }
        }
        
        return result;
    }

    /**
     * Sums, per marble, 10 * rowsUp squared plus one bonus or penalty chosen by its position, then
     * subtracts 500 per row the rearmost marble has beyond baseRows. Returns Integer.MAX_VALUE
     * once every marble counts as in the target rows.
     */
    private int evaluate() {
        int	rowTerm, cellRow, rowsUp, margin;
        
        int coordinate;
        int rearRow = -1;
        
        // The heavier penalties apply only with flag bit 2 set and a player on the opposite side.
        boolean ownGoal = (flags & 2) != 0 && oppositeSeat >= 0;
        int total = 0;
        int inTarget = 0;
        
        for (int i = 0; i < marbleCount; i++) {
            coordinate = cells[i];
            
            int value = table.scoreAt(side, (coordinate >> 8), (coordinate & 255));
            cellRow = value >> 8;
            margin = value & 255;
            // The low byte becomes an offset from the row's middle: 2 in a row where limitFor
            // gives 5 yields 4 - 5 + 1 = 0.
            margin = (margin << 1) - table.limitFor(cellRow) + 1;
            
            int deficit = rowCount - cellRow;
            // With rowCount 17 and cellRow 3 the allowed offset is min(14, 4) = 4, so an offset of
            // 6 gives outside = 2 and a penalty.
            int outside = Math.abs(margin) - Math.min(deficit, cellRow + 1);
            
            if (cellRow > rearRow) rearRow = cellRow;
            
            rowsUp = (rowCount - cellRow) - 1;
            // For rowCount 17 and cellRow 3, rowsUp is 13 and the row term 1690.
            rowTerm = rowsUp * rowsUp * 10;
            
            total += rowTerm;
            
            if (outside > 0) {
                if (ownGoal) {
                    total -= 10000;
                } else {
                    total -= 1000;
                }
            } else if (rowsUp >= rowCount - baseRows) {
                inTarget++;
                
                if (inTarget >= marbleCount) {
                    return Integer.MAX_VALUE;
                }
                total += 20000;
            } else if (rowsUp < baseRows) {
                if (ownGoal) {
                    total -= 20000;
                } else {
                    total -= 5000;
                }
            }
        }
        
        if (rearRow >= baseRows) {
            total -= (500 * (rearRow - baseRows));
        }
        
        return total;
    }
}

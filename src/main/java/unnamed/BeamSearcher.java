package unnamed;

public final class BeamSearcher extends GameState {
	private static final int[][] levelParams = { 
            {1000, 10}, 
            {300, 200}, 
            {800, 250}, 
            {800, 160}, 
            {800, 150} 
        };

        private static final byte[] levelDepths = 
            {0, 1, 3, 4, 5};

        private static final byte[][] levelPairs = { 
            {2, 4}, 
            {5, 12}, 
            {2, 12}, 
            {127, 127}, 
            {127, 127} 
        };

	private int mode, symbolCount, limit, target, maxDepth, lowDepth, highDepth, depth;
	private boolean useSecondPass;
	public boolean aborted = false;
	private int beamWidth, slack, maxStep, startSlot;
	private BoundedRandom rng;
	private BoardCoords table;
	public int[][] costs;
	public short[][] seen;
	public short[] counts;
	
    public BeamSearcher(Game game, int boardSize, int mode, int level) {
        super(game, boardSize);
        
        this.mode = mode;
        
        configure(level);
        
        name = new StringBuffer().append(Labels.playerTypeNames[2 + level])
                               .append(" [")
                               .append(Labels.seatName(this.game.gridType, sizeIndex))
                               .append(']')
                               .toString();
    }

    public BeamSearcher(GameState state, int mode, int level) {
        super(state);
        
        this.mode = mode;
        configure(level);
        
        if (state.moveCount > 0) {
            init();
        }
    }

    private void configure(int level) {
        maxDepth = levelDepths[level];
        lowDepth = levelPairs[level][0];
        highDepth = levelPairs[level][1];
        beamWidth = levelParams[level][0];
        slack = levelParams[level][1];
        
        useSecondPass = (level == 1) || (level >= 3);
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
        symbolCount = table.symbolCount;
        
        limit = table.limit;
        target = game.maxPlayers;
        maxStep = table.maxStep;
        
        startSlot = Game.opposite(sizeLimit);
        if (game.findPlayerBySlot(startSlot) == null) {
            startSlot = -1;
        }
        
        rng = new BoundedRandom();
        
        counts = new short[moveCount];
        seen = new short[moveCount][symbolCount];
        costs = new int[moveCount][symbolCount];
    }
    
    public final int getKind() {
        return 10;
    }

    public final int computeMove() {
        int	bestRow,
        lowCost = Integer.MAX_VALUE,
        topCost = Integer.MIN_VALUE;

        aborted = false;
        			
        System.currentTimeMillis();
        super.clearHighlight();
        table = game.getPreviousDistances();
        
        for (int i = 0; i < moveCount; i++) counts[i] = 0;

        depth = maxDepth;
        if (maxDepth > 2) depth = Math.min(2 + (game.turn * game.playerCount / 12), maxDepth);
        
        Candidate[] cands;
        
        if ((cands = expand(depth, Integer.MIN_VALUE, 0, beamWidth, false)) == null)return -1;
        
        int candCount = cands.length, i;
        for (i = 0; i < candCount; i++) {
            Candidate c = cands[i];
            if (c == null) break;
            
            int cost = c.cost;
            if (cost < 134217727) {
                cost <<= 4;
                if (c.extended) cost += (Math.min(c.path.length, 15));
                c.cost = cost;
            }
            
            lowCost = Math.min(lowCost, cost);
            topCost = Math.max(topCost, cost);
        }
        
        Candidate best;
        
        if (useSecondPass | (topCost == Integer.MAX_VALUE)) {
            best = chooseBest(cands, i, topCost);
        } else {
            best = chooseWeighted(cands, i, lowCost);
        }
        
        if (best != null) {
            bestRow = best.index;
            setHighlight(bestRow, best.path);
            return 0;
        }
        return -1;
    }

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


    private Candidate[] expand(int searchDepth, int bound, int startIndex, int window, boolean forcedFlag) {
        int capacity = moveCount << 1;
        
        short[] lines;
        boolean force = forcedFlag;

        int written = 0;
        int	bestScore,
                bestUsed = -1;

        Thread.yield();
        if (aborted) return null;
            
        
        Candidate[] result = new Candidate[capacity];
        
        int index = startIndex;
        do {
            short occupant = cells[index];
            int row = BoardCoords.rowOf(occupant);
            int col = BoardCoords.colOf(occupant);
            
            bestScore = table.scoreAt(sizeLimit, row, col) >> 8;
            
            int usedCount = counts[index];
            int kind = 0;
            while (kind < 2) {
                short[] paths;
                if (kind == 0) {
                    paths = table.movesFrom(row, col);
                } else {
                    int len;
                    if (highDepth == lowDepth) {
                        len = lowDepth;
                    } else {
                        len = lowDepth + rng.nextBounded(highDepth - lowDepth + 1);
                    }
                    paths = table.movesOfLength(row, col, len);
                }
                
                if (paths != null) {
                    int pathCount = paths.length;
                    
                    for (int p = 0; p < pathCount; p++) {
                        short dest = paths[p];
                        
                        if (kind == 0) {
                            lines = new short[] {(short) dest};
                        } else {
                            lines = table.linesThrough(BoardCoords.rowOf(dest), BoardCoords.colOf(dest));
                        }

                        int found = 0;
                        while (found < usedCount) {
                            if (seen[index][found] == dest) break;
                            found++;
                        }

                        // Reuse the cached score of an already evaluated destination.
                        int cost;
                        if (found < usedCount) {
                            cost = costs[index][found];
                        } else {
                            cells[index] = (short) dest;
                            cost = evaluate();
                            
                            seen[index][usedCount] = (short) dest;
                            costs[index][usedCount] = cost;
                            usedCount++;
                        }

                        if (searchDepth == depth) {
                            if (cost < bound) {
                                int destScore = table.scoreAt(sizeLimit, (dest >> 8), (dest & 255)) >> 8;
                                cost += (20 * (bestScore - destScore)) + (200 * Math.min(bestScore - destScore, 1));
                            }
                        }

                        if (cost >= bound) {
                            if ((bestUsed < 0) || (cost - bound >= window) || 
                                ((cost == Integer.MAX_VALUE) && (bound != Integer.MAX_VALUE))) {
                                
                                for (int i = 0; i < capacity; i++) result[i] = null;
                                written = 0;
                                bestUsed = 0;
                            }
                            
                            result[bestUsed] = new Candidate(this, kind > 0, index, lines, cost);
                            bestUsed = (bestUsed + 1) % capacity;
                            written++;

                            bound = cost;

                        }
                    }
                }
                kind++;
            }
            
            cells[index] = (short) occupant;
            counts[index] = (short) usedCount;
            
            index++;
            if (index >= moveCount) index = 0;
            
        } while (index != startIndex);

        if ((searchDepth > 0) && (bound != Integer.MAX_VALUE)) {
            int deeper = searchDepth - 1;
            window = Math.max(window - slack, 1);
            int i = 0;
            int count = Math.min(written, capacity);
            
            while (i < count) {
                Candidate cand = result[i];
                byte cellIndex = cand.index;
                short oldValue = cells[cellIndex];
                short[] lineSubset = cand.path;
                
                if (cand.extended) {
                    force = true;
                }
                
                game.recordMove(this, cellIndex, oldValue, lineSubset, table);
                Candidate[] subCands = expand(deeper, bound + 1, cellIndex, window, force);
                game.undoMove(this, cellIndex, oldValue, lineSubset, table);
                
                if (subCands == null) {
                    return null;
                }
                
                int cost = cand.cost;
                int k = 0;
                int subCount = subCands.length;
                
                while (k < subCount) {
                    Candidate sub = subCands[k];
                    if (sub == null) break;
                    cost = Math.max(cost, sub.cost);
                    k++;
                }
                
                cand.cost = cost;
                
                i++;
            }
        }
        
        return result;
    }

    private int evaluate() {
        int	centralness, score, frontline, margin;
        
        int coordinate;
        int maxHeight = -1;
        
        boolean enemyStartInPlay = (mode & 2) != 0 && startSlot >= 0;
        int total = 0;
        int owned = 0;
        
        for (int i = 0; i < moveCount; i++) {
            coordinate = cells[i];
            
            int value = table.scoreAt(sizeLimit, (coordinate >> 8), (coordinate & 255));
            score = value >> 8;
            margin = value & 255;
            margin = (margin << 1) - table.limitFor(score) + 1;
            
            int deficit = limit - score;
            int gain = Math.abs(margin) - Math.min(deficit, score + 1);
            
            if (score > maxHeight) maxHeight = score;
            
            frontline = (limit - score) - 1;
            centralness = frontline * frontline * 10;
            
            total += centralness;
            
            if (gain > 0) {
                if (enemyStartInPlay) {
                    total -= 10000;
                } else {
                    total -= 1000;
                }
            } else if (frontline >= limit - target) {
                owned++;
                
                if (owned >= moveCount) {
                    return Integer.MAX_VALUE;
                }
                total += 20000;
            } else if (frontline < target) {
                if (enemyStartInPlay) {
                    total -= 20000;
                } else {
                    total -= 5000;
                }
            }
        }
        
        if (maxHeight >= target) {
            total -= (500 * (maxHeight - target));
        }
        
        return total;
    }
}

package unnamed;

/**
 * Board geometry and move search. owners holds -1 for an empty cell, otherwise the owning side.
 */
public final class PathFinder {
   public int cellCount;
   public int quarter;
   public int opposite;
   public int ring;
   private int[] ringCells;
   private int homeCount;
   private int awayCount;
   public int totalCells;
   private int pathCapacity;
   private boolean diagonalFlag;
   private boolean allowMulti;
   private byte[][] owners;
   private short[][][] pathCache;
   private PuzzleController level;
   public int currentOwner;
   public boolean currentSafe;
   public int maxSteps;
   /**
    * Cells per row for each board size, e.g. the first has 9 rows holding 1, 2, 7, 6, 5, 6, 7, 2
    * and 1 cells.
    */
   private static final int[][] RING_PATHS = new int[][]{{1, 2, 7, 6, 5, 6, 7, 2, 1}, {1, 2, 3, 10, 9, 8, 7, 8, 9, 10, 3, 2, 1}, {1, 2, 3, 4, 13, 12, 11, 10, 9, 10, 11, 12, 13, 4, 3, 2, 1}};
   private static final int[] HEX_DQ = new int[]{2, 1, -1, -2, -1, 1};
   private static final int[] HEX_DR = new int[]{0, -2, -2, 0, 2, 2};
   private static final int[] HEX_DX = new int[]{0, 3, 3, 0, -3, -3};
   private static final int[] HEX_DZ = new int[]{4, 2, -2, -4, -2, 2};


   public final void setup(PuzzleController g, int r) {
      this.level = g;
      this.ring = r;
      this.ringCells = RING_PATHS[this.ring];
      this.cellCount = this.ringCells.length;
      this.homeCount = this.level.level;
      this.awayCount = this.cellCount - this.homeCount;
      this.pathCapacity = this.level.ringSize;
      // For 9 rows, quarter is 2 and opposite is 6.
      this.quarter = this.cellCount >> 2;
      this.opposite = this.cellCount - this.quarter - 1;
      this.diagonalFlag = (this.level.flags & 1) != 0;
      this.allowMulti = this.level.allowUndo;
      this.allocate();
   }

   private void allocate() {
      this.owners = new byte[this.cellCount][];
      this.pathCache = new short[this.cellCount][][];
      this.totalCells = 0;

      for(int r = 0; r < this.cellCount; ++r) {
         int n = this.ringCells[r];
         this.owners[r] = new byte[n];
         this.pathCache[r] = new short[n][];
         this.totalCells += n;

         for(int c = 0; c < n; ++c) {
            this.owners[r][c] = -1;
            this.pathCache[r][c] = null;
         }
      }

   }

   public final void copyFrom(PathFinder other) {
      // Copies owners only; both instances must use the same board size.
      for(int r = 0; r < this.cellCount; ++r) {
         System.arraycopy(other.owners[r], 0, this.owners[r], 0, this.ringCells[r]);
      }

   }

   public final void setOwners(int owner, short[] cells) {
      for(short cell : cells) {
         this.owners[rowOf(cell)][colOf(cell)] = (byte)owner;
      }

   }

   public final void moveOwner(int from, int to) {
      int r1 = rowOf(from);
      int c1 = colOf(from);
      byte owner = this.owners[r1][c1];
      this.owners[r1][c1] = -1;
      int r2 = rowOf(to);
      int c2 = colOf(to);
      this.owners[r2][c2] = (byte)owner;
   }

   public final void setOwner(int cell, int owner) {
      this.owners[rowOf(cell)][colOf(cell)] = (byte)owner;
   }

   private void clearPathCache() {
      for(int r = 0; r < this.cellCount; ++r) {
         int n = this.ringCells[r];

         for(int c = 0; c < n; ++c) {
            this.pathCache[r][c] = null;
         }
      }

   }

   // Returns the two neighbouring columns packed into one value (255 marks a missing one), or 65535 if there are none.
   public final int neighborCell(int ring, int col, int side) {
      int n1 = this.ringCells[ring];
      int c3;
      int ox;
      if(side == 0) {
         ox = col - 1;
         c3 = col + 1;
      } else {
         int ri = ring + side;
         if(ri < 0 || ri >= this.cellCount) {
            return 65535;
         }

         int n2 = this.ringCells[ri];
         // Row offset between rows of different widths. Going from 2 cells to 7 gives (7-2-1)>>1 =
         // 2, so column 0 touches columns 2 and 3. Going from 7 to 6 gives -1, so column 0 touches
         // only column 0.
         int off = n2 - n1 - 1 >> 1;
         ox = col + off;
         c3 = ox + 1;
         n1 = n2;
      }

      if(ox < n1 && c3 >= 0) {
         if(c3 >= n1) {
            c3 = 255;
         }

         if(ox < 0) {
            ox = 255;
         }

         return pack(ox, c3);
      }

      return 65535;
   }

   /**
    * Returns the empty or open cells one step away, or null if there are none. From a cell outside
    * isSafe, only cells also outside it are returned.
    */
   public final short[] neighbors(int r, int c) {
      short[] buf = new short[6];
      int count = 0;
      byte owner = this.owners[r][c];
      boolean safe = this.isSafe(owner, r, c);

      for(int s = -1; s <= 1; ++s) {
         int ro = r + s;
         int np = this.neighborCell(r, c, s);
         int pr = rowOf(np);
         int pc = colOf(np);
         // When neighborCell returns 65535, both halves are 255, so an out-of-range row is never
         // indexed.
         if(pr != 255 && (safe || !this.isSafe(owner, ro, pr)) && this.isOpen(owner, ro, pr)) {
            buf[count++] = (short)pack(ro, pr);
         }

         if(pc != 255 && (safe || !this.isSafe(owner, ro, pc)) && this.isOpen(owner, ro, pc)) {
            buf[count++] = (short)pack(ro, pc);
         }
      }

      if(count <= 0) {
         return null;
      } else {
         short[] result = new short[count];
         System.arraycopy(buf, 0, result, 0, count);
         return result;
      }
   }

   public final int ownerAt(int rc) {
      return this.cellAt(rowOf(rc), colOf(rc));
   }

   private int cellAt(int r, int c) {
      return this.owners[r][c];
   }

   public final short[] reachableCells(int ring, int col) {
      return this.reachableFrom(ring, col, Integer.MAX_VALUE);
   }

   public final short[] reachableFrom(int ring, int col, int maxLen) {
      this.clearPathCache();
      short[] buf = new short[this.totalCells];
      short[] path = new short[this.totalCells];
      this.currentOwner = this.owners[ring][col];
      this.currentSafe = this.isSafe(this.currentOwner, ring, col);
      // Without allowMulti, jumps are only over an adjacent piece.
      this.maxSteps = this.allowMulti?Integer.MAX_VALUE:1;
      // -10 marks the starting cell while searching
      this.owners[ring][col] = -10;
      // The start cell counts as empty when sliding over it, but isOpen refuses it as a landing
      // cell. It is restored right after.
      int ct = this.walkPaths(ring, col, -1, path, 0, buf, maxLen);
      this.owners[ring][col] = (byte)this.currentOwner;
      if(ct == 0) {
         return null;
      } else {
         short[] out = new short[ct];
         System.arraycopy(buf, 0, out, 0, ct);
         return out;
      }
   }

   private int walkPaths(int ring, int col, int depth, short[] path, int count, short[] found, int maxLen) {
      // A depth of -1 marks the start cell, which is neither recorded nor listed.
      if(depth < 0) {
         depth = 0;
      } else {
         int cell = pack(ring, col);
         path[depth++] = (short)cell;
         short[] snap = new short[depth];
         System.arraycopy(path, 0, snap, 0, depth);
         if(this.pathCache[ring][col] == null && (this.currentSafe || !this.isSafe(this.currentOwner, ring, col))) {
            found[count++] = (short)cell;
         }

         // The cache holds the path to this cell. walkDirection only re-enters a cell through a
         // shorter path.
         this.pathCache[ring][col] = snap;
         // The search stops at maxLen or at an occupied landing cell.
         if(depth >= maxLen || this.owners[ring][col] >= 0) {
            return count;
         }
      }

      for(int s = -1; s <= 1; ++s) {
         count = this.walkDirection(s, -1, ring, col, depth, path, count, found, maxLen);
         count = this.walkDirection(s, 1, ring, col, depth, path, count, found, maxLen);
      }

      return count;
   }

   // Moves over empty cells until an occupied one, then the same distance beyond it.
   private int walkDirection(int side, int dir, int ring, int col, int plen, short[] path, int ct, short[] buf, int maxLen) {
      int steps = this.maxSteps;

      do {
         int np = this.neighborCell(ring, col, side);
         ring += side;
         col = dir < 0?rowOf(np):colOf(np);
      } while(--steps > 0 && col != 255 && this.owners[ring][col] < 0);

      if(col != 255 && this.owners[ring][col] >= 0) {
         // Number of cells moved to reach the piece. With maxSteps 1 this is 1.
         int jump = this.maxSteps - steps;

         do {
            int np = this.neighborCell(ring, col, side);
            ring += side;
            col = dir < 0?rowOf(np):colOf(np);
         } while(--jump > 0 && col != 255 && this.owners[ring][col] < 0);

         short[] cached;
         if(col != 255 && jump <= 0 && ((cached = this.pathCache[ring][col]) == null || plen < cached.length) && this.isOpen(this.currentOwner, ring, col)) {
            ct = this.walkPaths(ring, col, plen, path, ct, buf, maxLen);
         }

         return ct;
      }

      return ct;
   }

   private boolean isOpen(int ow, int rr, int cc) {
      byte v;
      if((v = this.owners[rr][cc]) == -10) {
         return false;
      } else if(v < 0) {
         return true;
      } else if(v != ow && this.diagonalFlag) {
         return this.isSafeFlip(ow, rr, cc);
      } else {
         return false;
      }
   }

   public final short[] pathAt(int r, int c) {
      return this.pathCache[r][c];
   }

   private boolean isSafe(int owner, int ro, int col) {
      int cr;
      if((cr = rowOf(this.cellIndex(owner, ro, col))) < this.awayCount) {
         return false;
      } else if(cr > this.opposite) {
         return true;
      } else {
         int nr;
         return (nr = colOf(this.cellIndex(owner, ro, col)) + 1 - this.homeCount) >= 0 && nr < this.homeCount;
      }
   }

   private boolean isSafeFlip(int owner, int ro, int col) {
      int cr;
      if((cr = rowOf(this.cellIndex(owner, ro, col))) >= this.homeCount) {
         return false;
      } else if(cr < this.quarter) {
         return true;
      } else {
         int nr;
         return (nr = colOf(this.cellIndex(owner, ro, col)) + 1 - this.homeCount) >= 0 && nr < this.homeCount;
      }
   }

   // Rotates a cell into the frame of the given side.
   public final int cellIndex(int i, int ro, int col) {
      // Centered, doubled coordinates. With 9 rows, row 0 gives -8 and row 4 gives 0. Table entry
      // 0 maps every cell to itself.
      int qi = (ro << 1) - this.cellCount + 1;
      int ri = (col << 1) - this.ringCells[ro] + 1;
      int qi1 = HEX_DQ[i] * qi + HEX_DR[i] * ri;
      int ri1 = HEX_DX[i] * qi + HEX_DZ[i] * ri;
      int ring = qi1 + (this.cellCount << 1) - 2 >> 2;
      int col1 = ri1 + (this.ringCells[ring] << 2) - 4 >> 3;
      return pack(ring, col1);
   }

   public final int cellIndexRotated(int side, int ro, int col) {
      // Inverse rotation; side 0 stays 0.
      return this.cellIndex((6 - side) % 6, ro, col);
   }

   public final short[] allCells(int side) {
      int ri = this.cellCount;
      // Unused entries stay 0. Sized by pathCapacity, which must cover the 1+2+…+homeCount cells.
      short[] res = new short[this.pathCapacity];
      int count = 0;

      for(int ro = 0; ro < this.homeCount; ++ro) {
         --ri;
         int n = this.ringCells[ri];
         // Row ro of the home triangle takes the centered ro+1 cells. For widths 1 and 2 that
         // gives 1 and 2 cells.
         int ca = n - (ro + 1) >> 1;

         for(int cb = n - ca; ca < cb; res[count++] = (short)this.cellIndexRotated(side, ri, ca++)) {
            ;
         }
      }

      return res;
   }

   // A cell is stored as row in the high byte and column in the low byte.
   public static int pack(int ring, int col) {
      // ring and col must stay below 256. Column 255 means no cell.
      return ring << 8 | col;
   }

   public static int rowOf(int cell) {
      return cell >> 8;
   }

   public static int colOf(int cell) {
      return cell & 255;
   }

   public final int rowLength(int i) {
      return this.ringCells[i];
   }

   public static int ringCount() {
      return RING_PATHS.length;
   }

   public static int ringLength(int n) {
      return RING_PATHS[n].length;
   }

   public static int ringHalf(int n) {
      return ringLength(n) >> 2;
   }

   public static int ringMiddle(int n) {
      return RING_PATHS[n][ringHalf(n)];
   }

   public static int rangeCost(int n, int cell) {
      // Row 0 has ringHalf 2, so cells 0 to 2 give 6 and others give 3.
      return cell < ringHalf(n) + 1?6:3;
   }
}

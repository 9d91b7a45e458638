/*
 * Models a star-shaped board of hexagonal cells whose row widths come from ROW_LENGTHS, with an
 * owner byte per cell, and finds where a piece may move. setup must run first: it reads the size
 * and rules from the PuzzleController and allocates the owner and path grids. neighbors lists
 * single steps. reachableFrom runs a depth-first search through walkPaths and walkDirection that
 * finds jump landings and leaves the route to each in pathCache, which pathAt reads back. toFrame
 * turns a cell into one side's frame, so inHome, inTarget and homeCells can test home at the
 * bottom of that frame and the target at the top.
 */
package unnamed;

public final class PathFinder {
   public int rowCount;
   public int quarter;
   public int opposite;
   public int size;
   private int[] rowLengths;
   private int baseRows;
   private int baseStart;
   public int totalCells;
   private int homeSize;
   private boolean swapRule;
   private boolean fastPace;
   /**
    * -1 marks an empty cell and 0 or more a side. During a search the origin holds -10.
    */
   private byte[][] owners;
   /**
    * For each cell, the best route of landings found by the current search. A non-null entry also
    * marks the cell as visited.
    */
   private short[][][] pathCache;
   private PuzzleController game;
   /**
    * currentOwner, currentInHome and maxSteps hold the state of the running search. reachableFrom
    * sets them and walkPaths and walkDirection read them.
    */
   public int currentOwner;
   public boolean currentInHome;
   public int maxSteps;
   private static final int[][] ROW_LENGTHS = new int[][]{{1, 2, 7, 6, 5, 6, 7, 2, 1}, {1, 2, 3, 10, 9, 8, 7, 8, 9, 10, 3, 2, 1}, {1, 2, 3, 4, 13, 12, 11, 10, 9, 10, 11, 12, 13, 4, 3, 2, 1}};
   /**
    * Integer 2×2 matrices, one per side 0 to 5, applied by toFrame to doubled, centred
    * coordinates. Side 0 is the identity scaled by 2 and 4.
    */
   private static final int[] ROT_XX = new int[]{2, 1, -1, -2, -1, 1};
   private static final int[] ROT_XY = new int[]{0, -2, -2, 0, 2, 2};
   private static final int[] ROT_YX = new int[]{0, 3, 3, 0, -3, -3};
   private static final int[] ROT_YY = new int[]{4, 2, -2, -4, -2, 2};


   public final void setup(PuzzleController game, int size) {
      this.game = game;
      this.size = size;
      this.rowLengths = ROW_LENGTHS[this.size];
      this.rowCount = this.rowLengths.length;
      this.baseRows = this.game.baseRows;
      this.baseStart = this.rowCount - this.baseRows;
      this.homeSize = this.game.marbleCount;
      // For size 0 the 9 rows give quarter 2 and opposite 6, the indexes of the two widest rows
      // (width 7).
      this.quarter = this.rowCount >> 2;
      this.opposite = this.rowCount - this.quarter - 1;
      this.swapRule = (this.game.flags & 1) != 0;
      this.fastPace = this.game.fastPace;
      this.allocate();
   }

   private void allocate() {
      this.owners = new byte[this.rowCount][];
      this.pathCache = new short[this.rowCount][][];
      this.totalCells = 0;

      for(int r = 0; r < this.rowCount; ++r) {
         int n = this.rowLengths[r];
         this.owners[r] = new byte[n];
         this.pathCache[r] = new short[n][];
         this.totalCells += n;

         for(int c = 0; c < n; ++c) {
            this.owners[r][c] = -1;
            this.pathCache[r][c] = null;
         }
      }

   }

   /**
    * Copies only owner state. Both finders must be set up with the same size, because rows are
    * copied using this finder's widths.
    */
   public final void copyFrom(PathFinder other) {
      for(int r = 0; r < this.rowCount; ++r) {
         System.arraycopy(other.owners[r], 0, this.owners[r], 0, this.rowLengths[r]);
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
      this.owners[r2][c2] = owner;
   }

   public final void setOwner(int cell, int owner) {
      this.owners[rowOf(cell)][colOf(cell)] = (byte)owner;
   }

   private void clearPathCache() {
      for(int r = 0; r < this.rowCount; ++r) {
         int n = this.rowLengths[r];

         for(int c = 0; c < n; ++c) {
            this.pathCache[r][c] = null;
         }
      }

   }

   // Returns the two neighbouring columns packed into one value (255 marks a missing one), or 65535 if there are none.
   public final int neighborColumns(int row, int col, int side) {
      int length = this.rowLengths[row];
      int right;
      int left;
      if(side == 0) {
         left = col - 1;
         right = col + 1;
      } else {
         int next = row + side;
         if(next < 0 || next >= this.rowCount) {
            return 65535;
         }

         int nextLength = this.rowLengths[next];
         // Rows are centred, so the offset is half the width difference. From width 2 to width 7,
         // off = (7-2-1)>>1 = 2, so column 0 touches columns 2 and 3.
         int off = nextLength - length - 1 >> 1;
         left = col + off;
         right = left + 1;
         length = nextLength;
      }

      // From width 7 to width 6, off is -1, so column 0 gives left -1, stored as 255, and right 0.
      if(left < length && right >= 0) {
         if(right >= length) {
            right = 255;
         }

         if(left < 0) {
            left = 255;
         }

         return pack(left, right);
      }

      return 65535;
   }

   /**
    * Returns the empty or open cells one step away, or null if there are none. From a cell outside
    * inHome, only cells also outside it are returned.
    */
   public final short[] neighbors(int r, int c) {
      short[] buf = new short[6];
      int count = 0;
      byte owner = this.owners[r][c];
      boolean fromHome = this.inHome(owner, r, c);

      for(int s = -1; s <= 1; ++s) {
         int row = r + s;
         int pair = this.neighborColumns(r, c, s);
         int left = rowOf(pair);
         int right = colOf(pair);
         // When neighborColumns returns 65535, both halves are 255, so an out-of-range row is never
         // indexed.
         if(left != 255 && (fromHome || !this.inHome(owner, row, left)) && this.isOpen(owner, row, left)) {
            buf[count++] = (short)pack(row, left);
         }

         if(right != 255 && (fromHome || !this.inHome(owner, row, right)) && this.isOpen(owner, row, right)) {
            buf[count++] = (short)pack(row, right);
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

   public final int ownerAt(int cell) {
      return this.ownerAt(rowOf(cell), colOf(cell));
   }

   private int ownerAt(int r, int c) {
      return this.owners[r][c];
   }

   public final short[] reachableCells(int row, int col) {
      return this.reachableFrom(row, col, Integer.MAX_VALUE);
   }

   public final short[] reachableFrom(int row, int col, int maxLen) {
      // The cache also serves as the visited set, so it must be emptied before each search.
      this.clearPathCache();
      short[] buf = new short[this.totalCells];
      short[] path = new short[this.totalCells];
      this.currentOwner = this.owners[row][col];
      this.currentInHome = this.inHome(this.currentOwner, row, col);
      // Without fastPace, jumps are only over an adjacent piece.
      this.maxSteps = this.fastPace?Integer.MAX_VALUE:1;
      // -10 marks the starting cell while searching
      this.owners[row][col] = -10;
      // -10 is negative, so walkDirection passes over the origin as if it were empty, while isOpen
      // never lands on it.
      int count = this.walkPaths(row, col, -1, path, 0, buf, maxLen);
      this.owners[row][col] = (byte)this.currentOwner;
      if(count == 0) {
         return null;
      } else {
         short[] out = new short[count];
         System.arraycopy(buf, 0, out, 0, count);
         return out;
      }
   }

   /**
    * Depth -1 stands for the origin: nothing is recorded and every direction is tried. Otherwise
    * the cell is appended to path and a copy of the route becomes its cache entry. The cell goes
    * into found only on its first visit, and only if it is outside home or the piece started
    * inside home.
    */
   private int walkPaths(int row, int col, int depth, short[] path, int count, short[] found, int maxLen) {
      if(depth < 0) {
         depth = 0;
      } else {
         int cell = pack(row, col);
         path[depth++] = (short)cell;
         short[] snap = new short[depth];
         System.arraycopy(path, 0, snap, 0, depth);
         if(this.pathCache[row][col] == null && (this.currentInHome || !this.inHome(this.currentOwner, row, col))) {
            found[count++] = (short)cell;
         }

         this.pathCache[row][col] = snap;
         // The search stops after maxLen landings, or on a cell that holds a piece, which isOpen
         // allows only as a swap target.
         if(depth >= maxLen || this.owners[row][col] >= 0) {
            return count;
         }
      }

      // side -1, 0 or 1 picks the row above, the same row or the row below, and dir -1 or 1 picks
      // the left or right neighbour, giving six directions.
      for(int s = -1; s <= 1; ++s) {
         count = this.walkDirection(s, -1, row, col, depth, path, count, found, maxLen);
         count = this.walkDirection(s, 1, row, col, depth, path, count, found, maxLen);
      }

      return count;
   }

   // Moves over empty cells until an occupied one, then the same distance beyond it.
   private int walkDirection(int side, int dir, int row, int col, int depth, short[] path, int count, short[] found, int maxLen) {
      // With maxSteps 1 only the adjacent cell is checked, so an empty neighbour ends the walk
      // with no result. Single steps come from neighbors instead.
      int steps = this.maxSteps;

      do {
         int pair = this.neighborColumns(row, col, side);
         row += side;
         col = dir < 0?rowOf(pair):colOf(pair);
      } while(--steps > 0 && col != 255 && this.owners[row][col] < 0);

      // steps counts down from maxSteps, so maxSteps - steps is the distance k to the piece. With
      // fastPace, if cells 1 and 2 are empty and a piece is at 3, jump is 3: cells 4 and 5 must be
      // empty and 6 is the landing.
      if(col != 255 && this.owners[row][col] >= 0) {
         int jump = this.maxSteps - steps;

         do {
            int pair = this.neighborColumns(row, col, side);
            row += side;
            col = dir < 0?rowOf(pair):colOf(pair);
         } while(--jump > 0 && col != 255 && this.owners[row][col] < 0);

         short[] cached;
         // jump <= 0 means the whole mirrored distance was covered without meeting another piece.
         // A cached route is replaced only by one that is no longer, because depth < cached.length
         // gives a new length of at most cached.length.
         if(col != 255 && jump <= 0 && ((cached = this.pathCache[row][col]) == null || depth < cached.length) && this.isOpen(this.currentOwner, row, col)) {
            count = this.walkPaths(row, col, depth, path, count, found, maxLen);
         }

         return count;
      }

      return count;
   }

   /**
    * The origin and the mover's own pieces block. Another side's piece may be landed on only under
    * swapRule, and only inside the mover's target.
    */
   private boolean isOpen(int owner, int row, int col) {
      byte value;
      if((value = this.owners[row][col]) == -10) {
         return false;
      } else if(value < 0) {
         return true;
      } else if(value != owner && this.swapRule) {
         return this.inTarget(owner, row, col);
      } else {
         return false;
      }
   }

   public final short[] pathAt(int r, int c) {
      return this.pathCache[r][c];
   }

   /**
    * For size 0 and baseRows 3, baseStart is 6, so frame rows 7 and 8 are home. In row 6 the
    * offset col+1-3 must lie in 0..2, so only columns 2 to 4 count, the same cells homeCells
    * lists.
    */
   private boolean inHome(int owner, int row, int col) {
      int frameRow;
      if((frameRow = rowOf(this.toFrame(owner, row, col))) < this.baseStart) {
         return false;
      } else if(frameRow > this.opposite) {
         return true;
      } else {
         int offset;
         return (offset = colOf(this.toFrame(owner, row, col)) + 1 - this.baseRows) >= 0 && offset < this.baseRows;
      }
   }

   /**
    * Mirrors inHome at the top of the frame: frame rows below quarter count whole, and rows up to
    * baseRows-1 count only in their centred columns.
    */
   private boolean inTarget(int owner, int row, int col) {
      int frameRow;
      if((frameRow = rowOf(this.toFrame(owner, row, col))) >= this.baseRows) {
         return false;
      } else if(frameRow < this.quarter) {
         return true;
      } else {
         int offset;
         return (offset = colOf(this.toFrame(owner, row, col)) + 1 - this.baseRows) >= 0 && offset < this.baseRows;
      }
   }

   // Rotates a cell into the frame of the given side.
   public final int toFrame(int side, int row, int col) {
      // Coordinates are doubled and centred, so row 0 of 9 gives x = -8 and the middle row gives
      // 0.
      int x = (row << 1) - this.rowCount + 1;
      int y = (col << 1) - this.rowLengths[row] + 1;
      int rx = ROT_XX[side] * x + ROT_XY[side] * y;
      int ry = ROT_YX[side] * x + ROT_YY[side] * y;
      // Undoes the centring and scaling. Side 0 returns the cell unchanged. Side 3 mirrors through
      // the centre: in size 0, cell (0,0) gives x = -8, rx = 16 and new row (16+16)>>2 = 8.
      int newRow = rx + (this.rowCount << 1) - 2 >> 2;
      int newCol = ry + (this.rowLengths[newRow] << 2) - 4 >> 3;
      return pack(newRow, newCol);
   }

   public final int fromFrame(int side, int row, int col) {
      // Turning by side and then by 6 - side cancels out, and % 6 maps side 0 to itself.
      return this.toFrame((6 - side) % 6, row, col);
   }

   public final short[] homeCells(int side) {
      int row = this.rowCount;
      // Unused entries stay 0. Sized by homeSize, which must cover the 1+2+…+baseRows cells.
      short[] res = new short[this.homeSize];
      int count = 0;

      for(int k = 0; k < this.baseRows; ++k) {
         --row;
         int n = this.rowLengths[row];
         // Row k of the home triangle takes the centered k+1 cells. For widths 1 and 2 that
         // gives 1 and 2 cells.
         int col = n - (k + 1) >> 1;

         // Cells are computed in the side's own frame and then turned back into board coordinates.
         for(int end = n - col; col < end; res[count++] = (short)this.fromFrame(side, row, col++)) {
            ;
         }
      }

      return res;
   }

   // A cell is stored as row in the high byte and column in the low byte.
   public static int pack(int row, int col) {
      // row and col must stay below 256. Column 255 means no cell.
      return row << 8 | col;
   }

   public static int rowOf(int cell) {
      return cell >> 8;
   }

   public static int colOf(int cell) {
      return cell & 255;
   }

   public final int rowLength(int row) {
      return this.rowLengths[row];
   }

   public static int sizeCount() {
      return ROW_LENGTHS.length;
   }

   public static int rowsFor(int size) {
      return ROW_LENGTHS[size].length;
   }

   public static int quarterFor(int size) {
      return rowsFor(size) >> 2;
   }

   /**
    * Gives 7, 10 and 13 for sizes 0, 1 and 2.
    */
   public static int widestRow(int size) {
      return ROW_LENGTHS[size][quarterFor(size)];
   }

   public static int seatCount(int size, int baseRows) {
      // Size 0 has quarterFor 2, so base rows 0 to 2 give 6 and others give 3.
      return baseRows < quarterFor(size) + 1?6:3;
   }
}

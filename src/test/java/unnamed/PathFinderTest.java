package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Board rules: steps, jumps, Fast Pace, Swap, the home rule and a seat's frame. */
public class PathFinderTest {
   static final int SWAP = 1, OWN_GOAL = 2; // settings.speed as the Penalty row sets it

   @BeforeClass
   public static void menu() throws Exception {
      Emu.startMenu();
   }

   /**
    * Sets and saves the Game Rules and Players as their menus' Accept does, starts the game the way
    * PlayerMenu does, and stops it once the first (human) seat waits for its move, so the
    * controller's fields and board stay as its start made them.
    */
   static PuzzleController game(int size, int baseRows, int penalty, boolean fastPace, int... slots) throws Exception {
      GameSettings s = Emu.midlet.settings;
      s.setBoardSize(size, baseRows);
      s.penalty = penalty;
      s.fastPace = fastPace;
      byte[] b = new byte[slots.length];
      for (int i = 0; i < b.length; i++) b[i] = (byte) slots[i];
      s.setPlayerTypes(b);
      s.save(1 | 4);
      final Set<Thread> before = Thread.getAllStackTraces().keySet();
      final PuzzleController g = new PuzzleController(Emu.midlet, null);
      Emu.display().callSerially(() -> g.newGame(null)); // on the event thread, as from Accept
      Emu.sync();
      Emu.waitUntil("the human's turn", () -> {
         for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getState() == Thread.State.WAITING)
               for (StackTraceElement f : t.getStackTrace())
                  if (f.getClassName().equals(HumanPlayer.class.getName())) return true;
         return false;
      });
      g.stopWorker();
      return g;
   }

   /** An empty board of the game's size and rules, set up as the controller sets up its own. */
   static PathFinder empty(PuzzleController g) throws Exception {
      PathFinder p = new PathFinder();
      p.setup(g, Emu.midlet.settings.boardSize);
      return p;
   }

   static short c(int row, int col) { return (short) PathFinder.pack(row, col); }

   static Set<Short> set(short... cells) {
      Set<Short> s = new HashSet<Short>();
      if (cells != null) for (short x : cells) s.add(x);
      return s;
   }

   /** Tiny board rows: 1, 2, 7, 6, 5, 6, 7, 2, 1 (row 4 is the middle, cols 0-4). */
   @Test
   public void stepsAndJumpsOverAdjacentMarbles() throws Exception {
      PathFinder p = empty(game(0, 3, OWN_GOAL, false, 1, 0, 1));
      p.setOwner(c(4, 2), 0);
      assertEquals(set(c(3, 2), c(3, 3), c(4, 1), c(4, 3), c(5, 2), c(5, 3)), set(p.neighbors(4, 2)));
      assertNull("nothing to jump", p.reachableCells(4, 2));

      p.setOwner(c(4, 3), 3); // adjacent: blocks the step, lets the marble jump to (4,4)
      p.setOwner(c(3, 4), 3); // from (4,4) a second jump over it lands on (2,4)
      p.setOwner(c(3, 2), 3); // the landing (2,2) beyond it is taken by another marble
      p.setOwner(c(2, 2), 0);
      p.setOwner(c(4, 0), 3); // two cells away: no jump without Fast Pace
      assertEquals(set(c(3, 3), c(4, 1), c(5, 2), c(5, 3)), set(p.neighbors(4, 2)));
      assertEquals(set(c(4, 4), c(2, 4)), set(p.reachableCells(4, 2)));
      assertArrayEquals(new short[]{c(4, 4), c(2, 4)}, p.pathAt(2, 4));
      assertEquals("the search leaves the board as it was", 0, p.ownerAt(c(4, 2)));
   }

   @Test
   public void fastPaceJumpsOverFarMarblesLandingSymmetrically() throws Exception {
      PathFinder p = empty(game(0, 3, OWN_GOAL, true, 1, 0, 1));
      p.setOwner(c(4, 0), 0);
      p.setOwner(c(4, 2), 3); // two cells away: lands four cells away on (4,4)
      p.setOwner(c(5, 0), 3); // adjacent: still an ordinary jump to (6,0)
      assertEquals(set(c(4, 4), c(6, 0)), set(p.reachableCells(4, 0)));

      p.setOwner(c(4, 3), 3); // a second marble on the far side: no landing on (4,4)
      assertEquals(set(c(6, 0)), set(p.reachableCells(4, 0)));
      p.setOwner(c(4, 3), -1);
      p.setOwner(c(4, 4), 3); // the landing cell is taken
      assertEquals(set(c(6, 0)), set(p.reachableCells(4, 0)));
   }

   /** Seat 0's target is seat 3's home on top: 0/0, 1/0, 1/1, 2/2, 2/3, 2/4. */
   @Test
   public void swapLandsOnlyOnAnOpponentInTheTarget() throws Exception {
      PuzzleController g = game(0, 3, SWAP, false, 1, 0, 1);
      PathFinder p = g.grid;
      Mode me = g.getPlayer(0), other = g.getPlayer(1);
      assertEquals(3, other.side);
      g.commitMove(other, other.indexOf(c(0, 0)), c(0, 0), new short[]{c(3, 0)}, p); // off the target
      g.commitMove(me, 0, me.getWorkValue(0), new short[]{c(3, 1)}, p);
      g.commitMove(me, 1, me.getWorkValue(1), new short[]{c(3, 2)}, p);
      // From (3,1): (2,2) holds an opponent in the target, (3,0) one outside it, (3,2) my own.
      assertEquals(set(c(2, 1), c(2, 2), c(4, 0), c(4, 1)), set(p.neighbors(3, 1)));
      // From (4,1) the jumps land on (2,1) and, swapping, on (2,3), from where they go no further
      // (over (2,4) to (2,5)).
      g.commitMove(me, 2, me.getWorkValue(2), new short[]{c(4, 1)}, p);
      assertEquals(set(c(2, 1), c(2, 3)), set(p.reachableCells(4, 1)));

      g.commitMove(me, 0, c(3, 1), new short[]{c(2, 2)}, p);
      assertEquals("swapped: mine on the target", 0, p.ownerAt(c(2, 2)));
      assertEquals("swapped: the opponent's back where mine was", 3, p.ownerAt(c(3, 1)));
      assertTrue(other.indexOf(c(3, 1)) >= 0 && other.indexOf(c(2, 2)) < 0);

      PathFinder noSwap = empty(game(0, 3, OWN_GOAL, false, 1, 0, 1));
      noSwap.setOwner(c(3, 1), 0);
      noSwap.setOwner(c(2, 2), 3);
      assertFalse(set(noSwap.neighbors(3, 1)).contains(c(2, 2)));
   }

   /** Seat 0's home: 8/0, 7/0, 7/1, 6/2, 6/3, 6/4. A marble that left it may not come back. */
   @Test
   public void aMarbleOutsideItsHomeMayNotReenterIt() throws Exception {
      PathFinder p = empty(game(0, 3, OWN_GOAL, false, 1, 0, 1));
      p.setOwner(c(5, 1), 0);
      assertEquals(set(c(4, 0), c(4, 1), c(5, 0), c(5, 2), c(6, 1)), set(p.neighbors(5, 1)));
      p.setOwner(c(5, 1), 3); // seat 3 may step into seat 0's home
      assertTrue(set(p.neighbors(5, 1)).contains(c(6, 2)));

      p.setOwner(c(4, 0), 0); // jumping over (5,1) would land in the home on (6,2)
      assertNull(p.reachableCells(4, 0));
      p.setOwner(c(4, 0), 3);
      assertEquals(set(c(6, 2)), set(p.reachableCells(4, 0)));

      p.setOwner(c(7, 0), 0); // inside the home it moves freely
      assertEquals(set(c(6, 2), c(6, 3), c(7, 1), c(8, 0)), set(p.neighbors(7, 0)));
   }

   /**
    * toFrame(s, ..) turns the board by s seats: onto the board, one to one, undone by
    * fromFrame, composing by seats, keeping neighbours neighbours; homes lie on the board's
    * corners, opposite ones point-symmetric, and only at the most base rows do adjacent ones meet.
    */
   @Test
   public void rotationIntoAnotherSeatsFrame() throws Exception {
      int[][] games = {{0, 3}, {1, 3}, {1, 4}, {2, 4}, {2, 5}};
      for (int[] gr : games) {
         PuzzleController g = game(gr[0], gr[1], OWN_GOAL, false, 1, 0, 1);
         PathFinder p = g.grid;
         String what = "size " + gr[0] + " rows " + gr[1];
         int rows = p.rowCount;
         for (int s = 0; s < 6; s++) {
            Set<Integer> images = new HashSet<Integer>();
            for (int r = 0; r < rows; r++)
               for (int col = 0; col < p.rowLength(r); col++) {
                  int y = p.toFrame(s, r, col), yr = PathFinder.rowOf(y), yc = PathFinder.colOf(y);
                  assertTrue(what, yr < rows && yc < p.rowLength(yr));
                  assertTrue(what, images.add(y));
                  assertEquals(what, PathFinder.pack(r, col), p.fromFrame(s, yr, yc));
                  int one = p.toFrame(1, yr, yc);
                  assertEquals(what, p.toFrame((s + 1) % 6, r, col), one);
                  for (int side = -1; side <= 1; side++) {
                     int nb = p.neighborColumns(r, col, side);
                     for (int k = 0; k < 2; k++) {
                        int nc = k == 0 ? PathFinder.rowOf(nb) : PathFinder.colOf(nb);
                        if (nc == 255) continue;
                        int z = p.toFrame(s, r + side, nc);
                        int dr = PathFinder.rowOf(z) - yr;
                        int dx = x(p, z) - x(p, y);
                        assertTrue(what, dr == 0 ? Math.abs(dx) == 2 : Math.abs(dr) == 1 && Math.abs(dx) == 1);
                     }
                  }
               }
         }
         int base = g.baseRows, max = PuzzleController.maxBaseRows(gr[0]);
         short[][] homes = new short[6][];
         for (int s = 0; s < 6; s++) homes[s] = p.homeCells(s);
         assertEquals(base * (base + 1) / 2, set(homes[0]).size());
         for (short x : homes[0]) assertTrue(what, PathFinder.rowOf(x) >= rows - base);
         for (int s = 0; s < 6; s++) {
            short[] opp = homes[PuzzleController.opposite(s)];
            for (int k = 0; k < opp.length; k++) {
               int r = PathFinder.rowOf(homes[s][k]);
               assertEquals(what, PathFinder.pack(rows - 1 - r, p.rowLength(r) - 1 - PathFinder.colOf(homes[s][k])), opp[k]);
            }
            Set<Short> both = set(homes[s]);
            both.retainAll(set(homes[(s + 1) % 6]));
            assertEquals(what + " seats " + s + "," + (s + 1) % 6, base == max, !both.isEmpty());
            both = set(homes[s]);
            both.retainAll(set(homes[(s + 2) % 6]));
            assertTrue(what, both.isEmpty());
         }
      }
   }

   private static int x(PathFinder p, int cell) {
      return 2 * PathFinder.colOf(cell) - p.rowLength(PathFinder.rowOf(cell)) + 1;
   }
}

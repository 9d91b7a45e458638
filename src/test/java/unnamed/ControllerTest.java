package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTest.cmd;
import static unnamed.GameTest.history;
import static unnamed.GameTest.human;
import static unnamed.GameTest.open;
import static unnamed.GameTest.owners;
import static unnamed.GameTest.pos;
import static unnamed.GameTest.settle;
import static unnamed.GameTest.status;
import static unnamed.GameTest.tap;
import static unnamed.PathFinderTest.c;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PuzzleController's rules in live games on small boards: a swap taken back, targets completed
 * with a winner or a draw, and the turns a completed substitute skips.
 */
public class ControllerTest {
   @Before
   public void menu() throws Exception {
      GameTest.begin();
      Emu.midlet.settings.animationType = 1; // Sketch: with animation Off an undo at a human's turn may lose its pause
   }

   @After
   public void stop() throws Exception {
      GameTest.end();
   }

   /** Sets every player's marbles on these cells (a player with none given: on its home). */
   static void setBoard(PuzzleController g, short[]... cells) {
      PathFinder p = g.grid;
      for (int r = 0; r < p.rowCount; r++)
         for (int col = 0; col < p.rowLength(r); col++) p.setOwner(c(r, col), -1);
      for (int s = 0; s < g.slotCount; s++) {
         Mode m = g.getPlayer(s);
         short[] at = s < cells.length ? cells[s] : m.homeCells;
         for (int k = 0; k < at.length; k++) m.setWorkValue(k, at[k]);
         p.setOwners(m.side, at);
      }
   }

   /** A cell next to this one in the row below it. */
   static short below(PathFinder p, short cell) {
      int r = PathFinder.rowOf(cell), x = 2 * PathFinder.colOf(cell) - p.rowLength(r) + 1;
      for (int col = 0; ; col++)
         if (Math.abs(2 * col - p.rowLength(r + 1) + 1 - x) == 1) return c(r + 1, col);
   }

   /** Seat 0 swaps onto (2,2) in its target, held by seat 3 (its home): '*' takes it back, '#' again. */
   @Test
   public void aSwapIsUndoneAndRedone() throws Exception {
      PuzzleController g = open(1, 0, 10);
      HumanPlayer me = human();
      Mode other = g.getPlayer(1);
      short[] mine = me.homeCells.clone();
      mine[0] = c(3, 1);
      setBoard(g, mine);
      List<Integer> before = owners();
      tap(c(3, 1));
      tap(c(2, 2));
      settle("the answer", () -> pos() == 2);
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 1);
      assertEquals(Arrays.asList(0, 3), Arrays.asList(g.grid.ownerAt(c(2, 2)), g.grid.ownerAt(c(3, 1))));
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 0);
      assertEquals(before, owners());
      assertTrue(other.indexOf(c(2, 2)) >= 0 && me.indexOf(c(3, 1)) >= 0);
      Emu.key(Canvas.KEY_POUND);
      settle("redo", () -> pos() == 1);
      assertEquals(Arrays.asList(0, 3), Arrays.asList(g.grid.ownerAt(c(2, 2)), g.grid.ownerAt(c(3, 1))));
      assertTrue(other.indexOf(c(3, 1)) >= 0 && me.indexOf(c(2, 2)) >= 0);
   }

   /**
    * Seat 0 fills its target while seat 3 cannot: South wins at the round's end. Both moves taken
    * back, seat 3 is set one step from its own target too, and the same move now ends in a draw.
    */
   @Test
   public void aWinnerUndoneThenADraw() throws Exception {
      PuzzleController g = open(1, 0, 10);
      GameTest.round(); // from round 1 on a move that completes a target is checked at once
      HumanPlayer me = human();
      Mode other = g.getPlayer(1);
      short[] mine = me.targetCells.clone(), theirs = other.targetCells.clone();
      assertEquals(c(2, 2), mine[5]);
      mine[5] = c(3, 2);
      theirs[5] = c(3, 0); // far from its last empty target cell (6,4)
      setBoard(g, mine, theirs);
      tap(c(3, 2));
      tap(c(2, 2));
      settle("the end", () -> status() == 2);
      assertEquals(4, pos());
      assertEquals(3, g.outcome);
      assertTrue(Emu.texts().contains("South WON!"));

      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 3);
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 2);
      assertFalse(g.isCompleted(0));
      assertEquals(0, g.outcome);
      theirs[5] = c(5, 3); // next to (6,4): the computer takes it
      setBoard(g, mine, theirs);
      tap(c(3, 2));
      tap(c(2, 2));
      settle("the end", () -> status() == 2);
      assertEquals(4, g.outcome);
      assertTrue(Emu.texts().contains("DRAW"));
   }

   /**
    * The human resigns one step from its target; the substitute fills it but does not win, and
    * its later turns are empty entries. No longer a human game, it runs past round 5 to the
    * computers' end. Undo passes over a skipped turn to the move before; '#' redoes one entry a
    * press, back to the same end.
    */
   @Test
   public void aCompletedSubstituteSkipsItsTurns() throws Exception {
      Emu.midlet.settings.setBoardSize(1, 3); // Small: seats 2 and 4 keep out of seat 0's target
      Emu.midlet.settings.animationType = 0;
      PuzzleController g = open(1, 0, 10, 0, 10, 0);
      GameTest.round();
      HumanPlayer me = human();
      short[] mine = me.targetCells.clone();
      short last = mine[5];
      mine[5] = below(g.grid, last);
      setBoard(g, mine);
      Emu.command(cmd("Resign"));
      settle("the end", () -> status() == 2);
      assertTrue(g.isCompleted(0));
      assertTrue(g.outcome == 3 || g.outcome == 4);
      assertFalse(Emu.texts().contains("South WON!"));
      int n = pos();
      assertTrue(n > 15);
      assertEquals(last, GameTest.last(3));
      for (int i = 4; i < n; i++)
         assertEquals("entry " + i, i % 3 == 0, history().getSnapshot(i).head < 0);

      List<Integer> end = owners();
      int level = g.outcome;
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == n - 1);
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == n - 2);
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == n - 4);
      assertEquals(2, (int) (Integer) GameTest.field(GameTest.view, "slot"));
      for (int p = n - 3; p <= n; p++) {
         final int next = p;
         Emu.key(Canvas.KEY_POUND);
         settle("redo", () -> pos() == next);
      }
      settle("the end", () -> status() == 2);
      assertEquals(end, owners());
      assertEquals(level, g.outcome);
   }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PathFinderTest.c;
import static unnamed.PathFinderTest.set;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer player, made as the controller makes a substitute for a resigned player. */
public class PathSearchTest {
   @BeforeClass
   public static void menu() throws Exception {
      Emu.startMenu();
   }

   /** Tiny board, seats 2 and 4 (the board turned by two seats): the AI moves each in turn. */
   @Test
   public void aLegalMoveAtEveryLevel() throws Exception {
      PuzzleController g = PathFinderTest.game(0, 3, PathFinderTest.OWN_GOAL, false, 0, 0, 1, 0, 1);
      PathFinder p = g.grid;
      for (int level = 0; level <= 4; level++) {
         Mode cell = g.getPlayer(level % 2);
         PathSearch ai = new PathSearch(cell, g.flags, level);
         assertEquals(0, ai.play());
         int from = ai.getWorkValue(ai.pendingMove);
         short[] path = ai.pendingPath;
         short to = path[path.length - 1];
         String what = "level " + level + " " + from + "->" + to;
         assertEquals(what, cell.side, p.ownerAt(from));
         Set<Short> jumps = set(p.reachableCells(PathFinder.rowOf(from), PathFinder.colOf(from)));
         boolean step = path.length == 1 && set(p.neighbors(PathFinder.rowOf(from), PathFinder.colOf(from))).contains(to);
         if (!step) // a jump: every landing is one of the jumps' empty landings
            for (short x : path) assertTrue(what, jumps.contains(x) && p.ownerAt(x) < 0);
         g.commitMove(cell, ai.pendingMove, from, path, p);
      }
   }

   /** Five marbles in the target and the sixth next to its last empty place: it goes in. */
   @Test
   public void aWinningMoveIsTaken() throws Exception {
      PuzzleController g = PathFinderTest.game(0, 3, PathFinderTest.OWN_GOAL, false, 0, 0, 1, 0, 1);
      PathFinder p = g.grid;
      Mode me = g.getPlayer(0), other = g.getPlayer(1);
      short[] away = {c(4, 1), c(4, 2), c(4, 3), c(4, 4), c(5, 4), c(5, 5)};
      for (int k = 0; k < 6; k++) g.commitMove(other, k, other.getWorkValue(k), new short[]{away[k]}, p);
      short[] target = me.targetCells;
      assertEquals(c(2, 2), target[5]);
      for (int k = 0; k < 5; k++) g.commitMove(me, k, me.getWorkValue(k), new short[]{target[k]}, p);
      g.commitMove(me, 5, me.getWorkValue(5), new short[]{c(3, 2)}, p);
      for (int level = 0; level <= 4; level++) {
         PathSearch ai = new PathSearch(me, g.flags, level);
         assertEquals(0, ai.play());
         short[] path = ai.pendingPath;
         assertEquals("level " + level, c(3, 2), ai.getWorkValue(ai.pendingMove));
         assertEquals("level " + level, c(2, 2), path[path.length - 1]);
      }
   }
}

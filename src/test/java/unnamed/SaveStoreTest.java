package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PathFinderTest.OWN_GOAL;
import static unnamed.PathFinderTest.SWAP;
import static unnamed.PathFinderTest.c;
import static unnamed.PathFinderTest.game;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The move history, saved games in the record store, and moves sent between devices. */
public class SaveStoreTest {
   @Before
   public void menu() throws Exception {
      Emu.startMenu(); // also empties the record store
   }

   private static void assertRoute(int head, short[] path, CodedRoute r) {
      assertEquals(head, r.head);
      assertArrayEquals(path, r.path);
   }

   /** Recorded on a board turned by two seats; a completed seat's turn is an empty entry. */
   @Test
   public void undoAndRedoOverSkippedTurns() throws Exception {
      SaveStore h = new SaveStore(game(0, 3, OWN_GOAL, false, 0, 0, 1, 0, 1));
      short[] step = {c(5, 2)}, jumps = {c(5, 1), c(3, 1)}, late = {c(4, 1)};
      h.snapshot(c(6, 2), step);
      h.snapshot(-1, null);
      h.snapshot(c(7, 0), jumps);
      assertTrue(h.canUndo());
      assertFalse(h.canRedo());
      assertRoute(c(7, 0), jumps, h.undo());
      assertRoute(-1, new short[0], h.undo());
      assertRoute(c(6, 2), step, h.undo());
      assertNull(h.undo());
      assertFalse(h.canUndo());
      assertTrue(h.canRedo());
      assertRoute(-1, new short[0], h.getSnapshot(1));
      assertNull(h.getSnapshot(3));
      assertRoute(c(6, 2), step, h.redo());
      assertRoute(-1, new short[0], h.redo());
      h.snapshot(c(4, 0), late); // a move made after undoing drops the moves undone
      assertFalse(h.canRedo());
      assertNull(h.redo());
      assertNull(h.getSnapshot(3));
      assertRoute(c(4, 0), late, h.undo());
      assertRoute(-1, new short[0], h.undo());
      assertEquals(1, h.position);
   }

   /**
    * Saved under names and as the autosave (over a longer one), listed without the autosave and
    * in name order, loaded with its rules and history, its players restored (a resigned one stays
    * replaced by the computer), deleted.
    */
   @Test
   public void saveListLoadRestoreAndDelete() throws Exception {
      PuzzleController g = game(1, 3, SWAP, true, 1, 0, 0, 1, 0, 0);
      GameSettings rules = new GameSettings(Emu.midlet.settings);
      g.getPlayer(0).title = "Ann";
      g.getPlayer(0).playTime = 12345L;
      g.replaceWithComputer(1); // seat 3 resigned
      SaveStore h = new SaveStore(g);
      h.snapshot(c(10, 1), new short[]{c(9, 4)});
      h.snapshot(-1, null);
      h.snapshot(c(9, 2), new short[]{c(8, 2)});
      assertTrue(h.save(Emu.midlet, "Beta", rules));
      assertTrue(h.save(Emu.midlet, "alpha", rules));
      assertTrue(h.save(Emu.midlet, null, rules));
      Object[] saved = h.records.toArray();
      h.undo();
      h.undo();
      h.snapshot(c(9, 3), new short[]{c(8, 3)});
      assertTrue(h.save(Emu.midlet, null, rules)); // autosave again, with a shorter history

      assertEquals(Arrays.asList("alpha", "Beta"), Arrays.asList(SaveStore.listSaves(false)));
      assertTrue(Arrays.asList(SaveStore.listSaves(true)).contains("__Autosave__"));

      Emu.midlet.settings.setBoardSize(0, 3); // the loaded game's rules replace these
      Emu.midlet.settings.penalty = OWN_GOAL;
      Emu.midlet.settings.fastPace = false;
      Emu.midlet.settings.setPlayerTypes(new byte[]{1, 0, 1});
      GameSettings back = new GameSettings(Emu.midlet.settings);
      SaveStore l = new SaveStore(g);
      assertTrue(l.load("Beta", back));
      assertEquals(Arrays.asList(1, 3, SWAP, true), Arrays.asList(back.boardSize, back.baseRows, back.penalty, back.fastPace));
      assertArrayEquals(new byte[]{1, 0, 0, 1, 0, 0}, back.playerTypes);
      assertEquals(g.outcome, l.loadedOutcome);
      assertEquals(3, l.records.size());
      for (int i = 0; i < 3; i++) assertArrayEquals((byte[]) saved[i], (byte[]) l.records.elementAt(i));
      assertTrue(l.load(null, back));
      assertEquals(2, l.records.size());
      assertRoute(c(9, 3), new short[]{c(8, 3)}, l.getSnapshot(1));

      PuzzleController g2 = game(1, 3, SWAP, true, 1, 0, 0, 1, 0, 0);
      assertTrue(SaveStore.restoreRecords(g2, "Beta"));
      assertEquals("Ann", g2.getPlayer(0).title);
      assertEquals(12345L, g2.getPlayer(0).playTime);
      assertTrue(g2.getPlayer(0) instanceof HumanPlayer);
      assertTrue(g2.getPlayer(1) instanceof PathSearch);

      assertTrue(SaveStore.delete("Beta"));
      assertFalse(SaveStore.delete("Beta"));
      assertFalse(l.load("Beta", back));
      assertFalse(SaveStore.restoreRecords(g2, "Beta"));
      assertEquals(Arrays.asList("alpha"), Arrays.asList(SaveStore.listSaves(false)));
      assertTrue(SaveStore.delete("alpha"));
      assertNull(SaveStore.listSaves(false));
   }

   /**
    * A device whose board is turned by one seat sends every cell to one turned by two: each comes
    * out as the same place, so seat 3's marbles there are seat 3's marbles here.
    */
   @Test
   public void aMoveIsDecodedOnADeviceSeeingTheBoardFromAnotherSeat() throws Exception {
      PuzzleController a = game(1, 3, OWN_GOAL, false, 0, 1, 0, 1, 0, 0);
      PuzzleController b = game(1, 3, OWN_GOAL, false, 0, 0, 1, 1, 0, 0);
      Mode a3 = a.getPlayer(1), b3 = b.getPlayer(1);
      assertEquals(3, a3.seat);
      assertEquals(3, b3.seat);
      assertEquals(2, a3.side); // each sees seat 3 from its own side
      assertEquals(1, b3.side);
      int found = 0;
      for (int r = 0; r < a.grid.rowCount; r++)
         for (int col = 0; col < a.grid.rowLength(r); col++) {
            short x = c(r, col);
            CodedRoute got = CodedRoute.decode(b, CodedRoute.encode(a, x, new short[]{x}));
            assertEquals(got.head, got.path[0]);
            boolean mine = b.grid.ownerAt(got.head) == b3.side;
            assertEquals(a.grid.ownerAt(x) == a3.side, mine);
            if (mine) found++;
         }
      assertEquals(6, found);
      assertRoute(-1, new short[0], CodedRoute.decode(b, CodedRoute.encode(a, -1, null)));
   }
}

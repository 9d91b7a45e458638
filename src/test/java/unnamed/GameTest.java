package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 6 to 10 of JOBS.md: a game on the board screen, its commands and keys, saved games. */
public class GameTest {
   static BoardView view;
   static PuzzleController game;

   /** Tiny board, 3 base rows, Swap, no animation: set as Game Rules and Preferences would. */
   @Before
   public void menu() throws Exception {
      begin();
   }

   static void begin() throws Exception {
      Emu.startMenu();
      GameSettings s = Emu.midlet.settings;
      s.setBoardSize(0, 3);
      s.penalty = 1;
      s.animationType = 0;
   }

   @After
   public void stop() throws Exception {
      end();
   }

   /** Stops the game's worker; not for ever, should a failed test leave it about to wait (and miss the wake-up). */
   static void end() throws Exception {
      if (game != null) {
         Thread stop = new Thread(game::stopWorker);
         stop.setDaemon(true);
         stop.start();
         stop.join(Emu.WAIT);
      }
      game = null;
   }

   /** Game → Start → Players (these seat types) → Accept: the board screen and its controller. */
   static PuzzleController open(int... slots) throws Exception {
      players(slots);
      Emu.command(Util.acceptCommand);
      view = Emu.waitFor(BoardView.class);
      return game = BoardView.boardModel(view);
   }

   /** Game → Start: the Players menu with these seat types. */
   static PlayerMenu players(int... slots) throws Exception {
      byte[] b = new byte[slots.length];
      for (int i = 0; i < b.length; i++) b[i] = (byte) slots[i];
      Emu.midlet.settings.setPlayerTypes(b);
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM1);
      return Emu.waitFor(PlayerMenu.class);
   }

   static Object field(Object o, String name) {
      try {
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static SaveStore history() { return (SaveStore) field(game, "session"); }

   static int pos() { return history().position; }

   /** Where the move recorded at this position ended. */
   static int last(int position) {
      short[] path = history().getSnapshot(position).path;
      return path[path.length - 1];
   }

   /** The screen's state: 0 running, 1 live play, 2 ended, 3 paused. */
   static int status() { return (Integer) field(view, "status"); }

   /** The worker's wait: "awaitMove" for a human's move, "run" while paused, null while busy. */
   static String parkedIn() {
      Thread w = (Thread) field(game, "worker");
      if (w.getState() == Thread.State.WAITING)
         for (StackTraceElement f : w.getStackTrace())
            if (f.getClassName().startsWith("unnamed.")) return f.getMethodName();
      return null;
   }

   /** Waits until cond holds and the worker waits for a human or in a pause. */
   static void settle(String what, BooleanSupplier cond) throws Exception {
      Emu.waitUntil(what, () -> cond.getAsBoolean() && Arrays.asList("awaitMove", "run").contains(parkedIn()));
      Emu.sync();
   }

   /** Waits for a human's turn and returns that player. */
   static HumanPlayer human() throws Exception {
      Emu.waitUntil("a human's turn", () -> "awaitMove".equals(parkedIn()));
      Emu.sync();
      return (HumanPlayer) game.getPlayer(pos() % game.slotCount);
   }

   static void tap(int cell) throws Exception {
      int row = PathFinder.rowOf(cell);
      Emu.tap(view.pixelX(row, PathFinder.colOf(cell)), view.pixelY(row));
   }

   /** The human taps a marble and a free neighbour, the one furthest forward (up the board). */
   static short tapMove(HumanPlayer h) throws Exception {
      int from = -1;
      short to = -1;
      for (int k = 0; k < h.marbleCount; k++) {
         int x = h.getWorkValue(k);
         short[] near = game.grid.neighbors(PathFinder.rowOf(x), PathFinder.colOf(x));
         for (int i = 0; near != null && i < near.length; i++)
            if (from < 0 || PathFinder.rowOf(near[i]) - PathFinder.rowOf(x) < PathFinder.rowOf(to) - PathFinder.rowOf(from)) {
               from = x;
               to = near[i];
            }
      }
      tap(from);
      tap(to);
      return to;
   }

   /** One round: the human's tapped move, then every other player's. */
   static void round() throws Exception {
      int before = pos();
      tapMove(human());
      settle("the round", () -> pos() == before + game.slotCount);
   }

   /** Every cell's owner, row by row. */
   static List<Integer> owners() {
      List<Integer> o = new ArrayList<Integer>();
      for (int r = 0; r < game.grid.rowCount; r++)
         for (int c = 0; c < game.grid.rowLength(r); c++) o.add(game.grid.ownerAt(PathFinder.pack(r, c)));
      return o;
   }

   /** The labels of the commands the board screen shows. */
   static List<String> shown() throws Exception {
      Emu.sync();
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      List<String> out = new ArrayList<String>();
      for (Object c : (Vector) m.invoke(view)) out.add(((Command) c).getLabel());
      return out;
   }

   static Command cmd(String label) {
      for (Command c : Util.menuCommands) if (c.getLabel().equals(label)) return c;
      throw new AssertionError(label);
   }

   /** The history length of a saved game (null: the autosave). */
   static int saved(String name) {
      SaveStore s = new SaveStore(game);
      assertTrue(s.load(name, new GameSettings(Emu.midlet.settings)));
      return s.records.size();
   }

   /** Whether the menu's message box shows these lines (its image is the one they make). */
   static boolean says(SaveLoadMenu menu, String[] lines) throws Exception {
      MessageBox expected = new MessageBox(Emu.midlet, menu);
      expected.backgroundColor = menu.popup.backgroundColor;
      expected.textColor = menu.popup.textColor;
      Method build = MessageBox.class.getDeclaredMethod("buildImage", Font.class, String[].class);
      build.setAccessible(true);
      build.invoke(expected, menu.titleFont, lines);
      return Arrays.equals(MenusTest.rgb((Image) field(menu.popup, "image")), MenusTest.rgb((Image) field(expected, "image")));
   }

   static int cursor(HumanPlayer h) { return PathFinder.pack(h.cursorRow, h.cursorCol); }

   /**
    * Job 6: a move by taps, one by the cursor keys (a step, or a jump as two presses the same
    * way), the computer answering each; unregistered, the game stops at round 5.
    */
   @Test
   public void humanPlaysByTapsAndKeysUntilPleaseRegister() throws Exception {
      Emu.midlet.settings.useKeys = true; // the Cursor preference
      open(1, 0, 10);
      Mode ai = game.getPlayer(1);
      HumanPlayer h = human();
      short[] aiBefore = ai.workBoard.clone();
      short to = tapMove(h);
      settle("the computer's answer", () -> pos() == 2);
      assertEquals(to, last(0));
      assertFalse(Arrays.equals(aiBefore, ai.workBoard));

      h = human();
      aiBefore = ai.workBoard.clone();
      Emu.key(Canvas.KEY_NUM5); // picks the marble the cursor starts on
      int from = cursor(h);
      int[][] ways = {{Canvas.KEY_NUM1, Canvas.KEY_NUM9}, {Canvas.KEY_NUM3, Canvas.KEY_NUM7}, {Canvas.KEY_NUM4, Canvas.KEY_NUM6},
            {Canvas.KEY_NUM6, Canvas.KEY_NUM4}, {Canvas.KEY_NUM7, Canvas.KEY_NUM3}, {Canvas.KEY_NUM9, Canvas.KEY_NUM1}};
      int dest = -1;
      for (int w = 0; w < ways.length && dest < 0; w++) {
         int moved = 0;
         for (int n = 1; n <= 2 && dest < 0; n++) {
            int at = cursor(h);
            Emu.key(ways[w][0]);
            if (cursor(h) == at) break;
            moved++;
            short[] targets = n == 1 ? h.legalMoves : h.nearMoves;
            if (targets != null && Mode.indexOfValue(targets, cursor(h)) >= 0) dest = cursor(h);
         }
         for (; dest < 0 && moved > 0; moved--) Emu.key(ways[w][1]);
         assertTrue(dest >= 0 || cursor(h) == from);
      }
      Emu.key(Canvas.KEY_NUM5);
      settle("the computer's answer", () -> pos() == 4);
      assertEquals(from, history().getSnapshot(2).head);
      assertEquals(dest, last(2));
      assertFalse(Arrays.equals(aiBefore, ai.workBoard));

      round();
      round();
      int before = pos();
      tapMove(human());
      settle("the end", () -> status() == 2);
      assertEquals(before + 2, pos()); // the computer answered; the human's next turn is not played
      assertEquals(10, game.outcome);
      assertTrue(Emu.texts().contains("Please register Hex*Board"));
   }

   /**
    * Job 6: a tap the moment the board shows the human to move, before that first turn has begun,
    * is ignored or taken; the board screen goes on taking taps and the game goes on.
    */
   @Test
   public void tapAsTheFirstTurnIsShown() throws Exception {
      PlayerMenu menu = players(1, 0, 10);
      view = Emu.midlet.boardCanvas;
      Emu.display().callSerially(() -> menu.commandAction(Util.acceptCommand, menu));
      Emu.display().callSerially(() -> { // on the event thread, as soon as the worker shows the turn
         while ((Integer) field(view, "slot") < 0) Thread.onSpinWait();
         int cell = (game = BoardView.boardModel(view)).getPlayer(0).workBoard[0], row = PathFinder.rowOf(cell);
         view.pointerPressed(view.pixelX(row, PathFinder.colOf(cell)), view.pixelY(row));
      });
      Emu.sync();
      tapMove(human());
      settle("the computer's answer", () -> pos() == 2);
   }

   /** Job 6: a computer-only game plays itself past the unregistered limit to a winner (or a draw). */
   @Test
   public void computerOnlyGameRunsToAWinner() throws Exception {
      open(10, 0, 11);
      assertEquals(0, status());
      settle("the end", () -> status() == 2);
      assertTrue(game.step > 5);
      List<String> texts = Emu.texts();
      boolean won = texts.contains("North WON!") || texts.contains("South WON!");
      assertTrue(texts.toString(), game.outcome == 3 && won || game.outcome == 4 && texts.contains("DRAW"));
   }

   /**
    * Job 7 in a human game: '*' and Undo take back and pause, '#' and Redo step forward, Play
    * Reverse runs back to the start, Redo All and Replay to the end, '0' resumes.
    */
   @Test
   public void undoRedoReverseReplayAndResume() throws Exception {
      Emu.midlet.settings.animationType = 0; // animation Off: an undo ends before its pause is asked for
      open(1, 0, 10);
      human();
      List<Integer> start = owners();
      round();
      round();
      List<Integer> end = owners();
      List<String> live = shown();
      assertTrue(live.toString(), live.containsAll(Arrays.asList("Quit", "Resign", "Undo", "Replay", "Play Reverse", "Save")));
      assertFalse(live.toString(), live.contains("Resume") || live.contains("Redo"));

      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 3);
      assertEquals(3, status());
      assertTrue(shown().containsAll(Arrays.asList("Resume", "Redo", "Redo All")));
      Emu.command(cmd("Undo"));
      settle("undo", () -> pos() == 2);
      Emu.key(Canvas.KEY_POUND);
      settle("redo", () -> pos() == 3);
      Emu.command(cmd("Redo"));
      settle("redo", () -> pos() == 4);
      assertEquals(end, owners());

      Emu.command(cmd("Play Reverse"));
      settle("the start", () -> pos() == 0);
      assertEquals(start, owners());
      assertEquals(3, status());
      assertFalse(shown().contains("Undo"));
      Emu.command(cmd("Redo All"));
      settle("the end", () -> pos() == 4);
      assertEquals(end, owners());
      assertEquals(1, status());

      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 3);
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 2);
      Emu.command(cmd("Replay"));
      settle("the replay", () -> pos() == 4 && status() == 1);
      assertEquals(end, owners());
      Emu.key(Canvas.KEY_STAR);
      settle("undo", () -> pos() == 3);
      Emu.key(Canvas.KEY_NUM0);
      settle("resumed", () -> pos() == 4 && status() == 1);
      assertEquals(end, owners());
   }

   /**
    * Job 7: Resign hands the human's seat to the computer, the game runs by itself; Break, Step,
    * '#', '0' and Resume; Quit ends it (Save still offered); Close returns to the Game menu.
    */
   @Test
   public void resignBreakStepQuitAndClose() throws Exception {
      Emu.midlet.settings.animationType = 1; // Sketch: a move takes 150 ms a cell
      Emu.midlet.settings.substitute = 2; // Substitute: AI-AVERAGE
      open(1, 0, 10, 0, 10);
      human();
      Emu.command(cmd("Resign"));
      assertTrue(game.getPlayer(0) instanceof PathSearch);
      assertEquals(3, field(game.getPlayer(0), "depth")); // AI-AVERAGE's search depth
      assertEquals(0, status());
      assertEquals(Arrays.asList("Quit", "Break"), shown());
      Emu.waitUntil("moves", () -> pos() >= 2);

      Emu.command(cmd("Break"));
      settle("the pause", () -> status() == 3);
      int p = pos();
      Thread.sleep(400);
      assertEquals(p, pos());
      Emu.command(cmd("Step"));
      settle("a step", () -> pos() == p + 1);
      Emu.key(Canvas.KEY_POUND);
      settle("a step", () -> pos() == p + 2);
      Emu.key(Canvas.KEY_NUM0);
      assertEquals(0, status());
      Emu.waitUntil("moves", () -> pos() > p + 3);
      Emu.key(Canvas.KEY_NUM0);
      settle("the pause", () -> status() == 3);
      int q = pos();
      Emu.command(cmd("Resume"));
      Emu.waitUntil("moves", () -> pos() > q);

      Emu.command(cmd("Quit"));
      settle("the end", () -> status() == 2); // and the move being shown finished
      assertEquals(10, game.outcome);
      assertTrue(Emu.texts().contains("TERMINATED Save and resume later"));
      assertTrue(shown().containsAll(Arrays.asList("Close", "Save")));
      Emu.command(cmd("Close"));
      Emu.waitFor(GameMenu.class);
      assertFalse(((Thread) field(game, "worker")).isAlive());
   }

   /** Whether the worker is a level or more deep in a computer's search; false once the move at p is made. */
   static boolean deep(int p) {
      Thread w = (Thread) field(game, "worker");
      while (pos() == p)
         if (Arrays.stream(w.getStackTrace()).filter(f -> f.getMethodName().equals("search")).count() > 1) return true;
      return false;
   }

   /**
    * Job 7: Undo while Step has a computer think (at the end of the history) stops its search: no
    * move is made, each marble stays where the board has it, and the game goes on.
    */
   @Test
   public void undoWhileAStepIsThought() throws Exception {
      PlayerMenu menu = players(14, 0, 14);
      view = Emu.midlet.boardCanvas;
      Emu.display().callSerially(() -> menu.commandAction(Util.acceptCommand, menu));
      Emu.display().callSerially(() -> { // on the event thread, '*' after two moves, long before the end
         game = BoardView.boardModel(view);
         while (pos() < 2) Thread.onSpinWait();
         view.keyPressed(Canvas.KEY_STAR);
      });
      settle("the undo", () -> status() == 3);
      int[] at = {0};
      Thread w = (Thread) field(game, "worker");
      Emu.display().callSerially(() -> { // on the event thread, Undo as soon as the search is deep
         for (int n = 0; n < 20 && w.isAlive() && (n == 0 || pos() != at[0] || game.canAdvance()); n++) {
            at[0] = pos();
            view.commandAction(cmd("Step"), view);
            if (deep(at[0])) view.commandAction(cmd("Undo"), view); // else the move was made: again
            while (w.isAlive() && !"run".equals(parkedIn())) Thread.onSpinWait();
         }
      });
      Emu.sync();
      settle("the stopped search", () -> true);
      assertEquals(at[0], pos());
      assertFalse(game.canAdvance());
      Runnable whole = () -> {
         for (int s = 0; s < game.slotCount; s++)
            for (short x : game.getPlayer(s).workBoard) assertEquals(game.getPlayer(s).side, game.grid.ownerAt(x));
      };
      whole.run();
      Emu.command(cmd("Undo"));
      settle("undo", () -> pos() == at[0] - 1);
      whole.run();
   }

   /** Job 8: with Autosave on, __Autosave__ holds the game after 5 rounds and at its end. */
   @Test
   public void autosaveEveryFiveRoundsAndAtTheEnd() throws Exception {
      Emu.midlet.settings.autoSave = true; // Autosave
      Emu.midlet.settings.animationType = 1;
      open(1, 0, 10, 0, 10);
      human();
      Emu.command(cmd("Resign")); // the computers play on, so rounds pass quickly
      Emu.waitUntil("round 5", () -> pos() > 15);
      assertEquals(15, saved(null));
      Emu.waitUntil("more moves", () -> pos() > 16);
      Emu.command(cmd("Break"));
      settle("the pause", () -> status() == 3);
      Emu.command(cmd("Quit"));
      settle("the end", () -> status() == 2);
      assertEquals(pos(), saved(null));
   }

   /** Job 9: Save under a new name typed in the text box ("ADDED"), then over it ("REPLACED"), then under another. */
   @Test
   public void saveUnderANewNameAndOverIt() throws Exception {
      open(1, 0, 10);
      round();
      Emu.command(cmd("Save"));
      SaveLoadMenu menu = Emu.waitFor(SaveLoadMenu.class);
      assertEquals("__New Name__", menu.getItem(menu.selected).label);
      Emu.command(Util.selectCommand);
      Emu.waitFor(TextBox.class).setString("Mine");
      Emu.command(Util.acceptCommand);
      assertSame(menu, Emu.waitFor(SaveLoadMenu.class));
      assertTrue(says(menu, Labels.changeMessage("Mine", 0)));
      Emu.waitFor(BoardView.class); // the menu closes with its message
      assertEquals(Arrays.asList("Mine"), Arrays.asList(SaveStore.listSaves(true)));
      assertEquals(2, saved("Mine"));

      round();
      Emu.command(cmd("Save"));
      menu = Emu.waitFor(SaveLoadMenu.class);
      MenusTest.act(menu, Canvas.UP);
      assertEquals("Mine", menu.getItem(menu.selected).label);
      Emu.command(Util.selectCommand);
      assertTrue(says(menu, Labels.changeMessage("Mine", 1)));
      Emu.command(Util.closeCommand); // during the message: back to the board, not past it
      Emu.waitFor(BoardView.class);
      assertEquals(4, saved("Mine"));

      Emu.command(cmd("Save"));
      menu = Emu.waitFor(SaveLoadMenu.class);
      Emu.command(Util.selectCommand);
      Emu.waitFor(TextBox.class).setString("Apple");
      Emu.command(Util.acceptCommand);
      assertSame(menu, Emu.waitFor(SaveLoadMenu.class));
      MenusTest.act(menu, Canvas.DOWN); // New Name again during the message, below Apple and Mine
      MenusTest.act(menu, Canvas.DOWN);
      MenusTest.act(menu, Canvas.FIRE);
      Emu.waitFor(TextBox.class);
      Emu.command(Util.cancelCommand);
      Emu.command(Util.closeCommand);
      Emu.waitFor(BoardView.class);
      assertEquals(Arrays.asList("Apple", "Mine"), Arrays.asList(SaveStore.listSaves(true)));
   }

   /** Job 10: Restore lists the save, selecting it continues the game; Delete removes it, and Left then steps nothing. */
   @Test
   public void restoreAndDeleteASavedGame() throws Exception {
      PuzzleController first = open(1, 0, 10);
      round();
      round();
      List<Integer> board = owners();
      assertTrue(game.save("Mine"));
      Emu.command(cmd("Quit"));
      settle("the end", () -> status() == 2); // and the worker waiting, before Close stops it
      Emu.command(cmd("Close"));
      Emu.waitFor(GameMenu.class);

      Emu.key(Canvas.KEY_NUM2);
      Emu.waitFor(SaveLoadMenu.class);
      assertTrue(Emu.texts().contains("Mine"));
      Emu.command(Util.selectCommand);
      view = Emu.waitFor(BoardView.class);
      game = BoardView.boardModel(view);
      assertNotSame(first, game);
      human();
      assertEquals(4, pos());
      assertEquals(board, owners());
      assertEquals(1, status());
      round(); // it plays on
      Emu.command(cmd("Quit"));
      settle("the end", () -> status() == 2); // and the worker waiting, before Close stops it
      Emu.command(cmd("Close"));
      Emu.waitFor(GameMenu.class);

      Emu.key(Canvas.KEY_NUM2);
      SaveLoadMenu menu = Emu.waitFor(SaveLoadMenu.class);
      Emu.command(Util.deleteCommand);
      assertTrue(says(menu, Labels.changeMessage("Mine", 2)));
      assertEquals(0, menu.itemCount());
      MenusTest.act(menu, Canvas.LEFT); // steps no item of the empty list
      Emu.waitFor(GameMenu.class); // with no saves left the menu closes with its message
      assertNull(SaveStore.listSaves(true));
   }
}

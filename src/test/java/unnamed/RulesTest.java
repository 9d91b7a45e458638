package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: registration, menus and their values, the settings records. */
public class RulesTest {

   @BeforeClass
   public static void device() {
      Emu.holdAlert(); // sets up MicroEmulator's device, which Util's commands need, before any test
   }

   static void act(Canvas c, int gameAction, int times) throws InterruptedException {
      while (times-- > 0) Emu.key(c.getKeyCode(gameAction));
   }

   /** Rejected activation codes: wrong length, a character outside base32, either check sum failing. */
   @Test
   public void activationCodesRejected() {
      for (String code : new String[] { "AAAAAAAAAAA", "AAAAAAAAAAAAA", "A1AAAAAAAAAA", "AAAAAAAAAAA-",
            "ABAAAAAAAAAA" /* check characters sum to 1 */, "AAAAAAAAAAAB" /* code characters sum to 1 */ })
         assertNull(code, Util.parseActivationCode(code));
      assertFalse(Util.checkCode("12345678901234", 0, 0)); // IDs under 15 characters
      assertFalse(Util.checkCode("JOHNSMITH123456789012345", 0, 0));
      assertFalse(Util.licensed);
   }

   /**
    * RegistrationForm: one IMEI digit is refused, only ASCII letters and digits count in the name,
    * and an IMEI the device gives (leading non-digits dropped, short values skipped) is shown and kept.
    */
   @Test
   public void registrationFormRules() throws Exception {
      Emu.startMenu();
      Emu.key(Canvas.KEY_NUM4);
      RegistrationForm form = Emu.waitFor(RegistrationForm.class);
      ((TextField) form.get(1)).setString("7");
      Emu.command(Util.acceptCommand);
      assertTrue(Emu.texts().contains("IMEI must contain no less than 15 digits"));
      Emu.command(Util.closeCommand);
      Emu.waitFor(RegistrationForm.class);
      ((TextField) form.get(1)).setString("");
      for (String name : new String[] { "J. R. R. T.", "Zoë Ann" }) {
         ((TextField) form.get(0)).setString(name);
         Emu.command(Util.acceptCommand);
         assertTrue(name, Emu.texts().contains("Name must contain no less than 6 letters"));
         Emu.command(Util.closeCommand);
         Emu.waitFor(RegistrationForm.class);
      }
      Emu.command(Util.cancelCommand);
      Emu.waitFor(RegistrationScreen.class);
      assertNull(Emu.midlet.settings.authorName);

      System.setProperty("phone.IMEI", "35-2099-0017");
      System.setProperty("com.nokia.mid.imei", "IMEI 490154203237518");
      try {
         Emu.key(Canvas.KEY_NUM4);
         form = Emu.waitFor(RegistrationForm.class);
         assertEquals(Arrays.asList("Registration", "Name (First Last): ", "IMEI:", "490154203237518", "Code:"), Emu.texts());
         ((TextField) form.get(0)).setString("Zoë Anna");
         Emu.command(Util.acceptCommand);
         assertEquals("490154203237518", Emu.midlet.settings.authorUrl);
         assertEquals("Zoë Anna", Emu.midlet.settings.authorName);
      } finally {
         System.clearProperty("phone.IMEI");
         System.clearProperty("com.nokia.mid.imei");
      }
   }

   /** IndexCursor: values wrap both ways, a range clamps the value, an empty range leaves none. */
   @Test
   public void indexCursorValues() {
      IndexCursor c = new IndexCursor("Penalty:", Labels.CONFIG_VALUES[3], 7);
      assertEquals("Both", c.currentLabel());
      assertTrue(c.next());
      assertEquals("Swap", c.currentLabel());
      assertTrue(c.previous());
      assertEquals("Both", c.currentLabel());
      c.setRange(0, 1);
      assertEquals("Own Goal", c.currentLabel());
      c.setRange(1, 0);
      assertNull(c.currentLabel());
      assertFalse(c.next() || c.previous());
      c.setRange(0, 2);
      assertEquals("Swap", c.currentLabel());

      IndexCursor plain = new IndexCursor("Start");
      assertFalse(plain.next() || plain.previous());
      assertNull(plain.currentLabel());
      plain.setRange(3, 5);
      assertTrue(plain.previous());
      assertEquals("5", plain.currentLabel());
   }

   /**
    * MenuCanvas keys: on a numbered menu a number past its items does nothing, the selection stops
    * at both ends and Clear goes back; on other menus the number keys act as the arrows.
    */
   @Test
   public void menuKeys() throws Exception {
      RegistrationScreen main = Emu.startMenu();
      Emu.key(Canvas.KEY_NUM3);
      HelpMenu help = Emu.waitFor(HelpMenu.class);
      Emu.key(Canvas.KEY_NUM8);
      act(help, Canvas.UP, 1);
      assertSame(help, Emu.current());
      assertEquals(0, help.selected);
      act(help, Canvas.DOWN, 7);
      assertEquals(6, help.selected);
      Emu.key(-8); // Clear
      assertSame(main, Emu.waitFor(RegistrationScreen.class));

      Emu.key(Canvas.KEY_NUM2);
      Emu.waitFor(ConfigMenu.class);
      Emu.key(Canvas.KEY_NUM2);
      SettingsMenu menu = Emu.waitFor(SettingsMenu.class);
      Emu.key(Canvas.KEY_NUM8); // DOWN to Autosave
      Emu.key(Canvas.KEY_NUM6); // RIGHT
      assertEquals(Arrays.asList(1, "On"), Arrays.asList(menu.selected, menu.getItem(1).currentLabel()));
      Emu.key(Canvas.KEY_NUM4); // LEFT
      Emu.key(Canvas.KEY_NUM2); // UP
      assertEquals(Arrays.asList(0, "Off"), Arrays.asList(menu.selected, menu.getItem(1).currentLabel()));
   }

   /**
    * MenuCanvas taps: a tap picks the row under it but not on a row's edge pixels; on a value row
    * the right half steps forward and the left half back; taps at the list's edges scroll it.
    */
   @Test
   public void menuTaps() throws Exception {
      Emu.startMenu();
      MenuCanvas m = new MenuCanvas("Taps", 0);
      String[] labels = new String[16];
      for (int k = 0; k < labels.length; k++) labels[k] = "Row " + k;
      m.appendAll(labels, 0);
      m.setItem(1, new IndexCursor("Penalty:", Labels.CONFIG_VALUES[3], 0));
      Emu.midlet.setScreen(m);
      Emu.waitFor(MenuCanvas.class);
      int left = 10, right = m.width - 10, h = m.lineHeight;
      Emu.tap(left, m.listTop + 3 * h + h / 2);
      assertEquals(3, m.selected);
      Emu.tap(left, m.listTop + 2 * h); // top edge of row 2
      assertEquals(3, m.selected);
      Emu.tap(right, m.listTop + h + h / 2);
      assertEquals(Arrays.asList(1, "Own Goal"), Arrays.asList(m.selected, m.getItem(1).currentLabel()));
      Emu.tap(left, m.listTop + h + h / 2);
      Emu.tap(left, m.listTop + h + h / 2);
      assertEquals("Both", m.getItem(1).currentLabel());

      Emu.tap(left, m.height - 1);
      assertEquals(Arrays.asList(1, 1), Arrays.asList(m.scrollOffset, m.selected));
      Emu.tap(left, m.listTop + 3 * h + h / 2); // the fourth row shown
      assertEquals(4, m.selected);
      Emu.tap(left, m.listTop + 1);
      assertEquals(0, m.scrollOffset);
      act(m, Canvas.DOWN, 15); // the selection scrolls into view
      assertTrue(m.scrollOffset > 0);
      Emu.tap(left, m.listTop + (14 - m.scrollOffset) * h + h / 2);
      assertEquals(14, m.selected);
   }

   /** GameSettings records: a first save writes all five, a scope rewrites only its own, load reads them. */
   @Test
   public void settingsRecordsRoundTrip() throws Exception {
      Emu.startMenu();
      GameSettings s = Emu.midlet.settings;
      s.substitute = 3;
      s.setPlayerType(1, 13);
      s.save(4);
      RecordStore rs = RecordStore.openRecordStore("SBSet.dat", false);
      assertEquals(5, rs.getNumRecords());
      rs.closeRecordStore();
      GameSettings back = MenusTest.stored();
      assertEquals(Arrays.asList(3, 13), Arrays.asList(back.substitute, back.getPlayerType(1)));

      s.substitute = 0;
      s.setBoardSize(1, 4);
      s.authorName = "Ann Other";
      s.lastAddress = "P";
      s.save(8);
      back = MenusTest.stored();
      assertEquals(Arrays.asList(3, 2, "Ann Other", ""), Arrays.asList(back.substitute, back.boardSize, back.authorName, back.lastAddress));
      s.save(31);
      back = MenusTest.stored();
      assertEquals(Arrays.asList(0, 1, 4, "P"), Arrays.asList(back.substitute, back.boardSize, back.baseRows, back.lastAddress));
   }

   /**
    * Levels are clamped to the screen's limits: by the full-screen setting, with base rows following
    * the board size; a saved level that fits only in full screen turns it on as it is read, and one
    * too large even so is cut down. Game Rules' Full Screen row widens and narrows the sizes offered.
    */
   @Test
   public void levelsClampedToScreen() throws Exception {
      Emu.startMenu();
      BoardView v = Emu.midlet.boardCanvas;
      byte[] saved = new GameSettings(Emu.midlet).encodeSettings(); // Standard, 4 rows, no full screen
      v.maxBoardSize = 1;
      v.maxNormalBoardSize = 0;
      GameSettings s = new GameSettings(Emu.midlet);
      assertEquals(Arrays.asList(true, 1, 4), Arrays.asList(s.fullScreen, s.boardSize, s.baseRows));
      s.setFullScreen(false);
      assertEquals(Arrays.asList(false, 0, 3), Arrays.asList(s.fullScreen, s.boardSize, s.baseRows));
      s.setFullScreen(true);
      assertEquals(0, s.boardSize);
      assertFalse(s.decodeSettings(saved));
      assertEquals(Arrays.asList(true, 1, 4), Arrays.asList(s.fullScreen, s.boardSize, s.baseRows));
      v.maxBoardSize = 2;
      v.maxNormalBoardSize = 1;
      assertTrue(s.decodeSettings(saved));
      assertEquals(Arrays.asList(true, 2, 4), Arrays.asList(s.fullScreen, s.boardSize, s.baseRows));
      v.maxNormalBoardSize = -1;
      s.setFullScreen(false);
      assertTrue(s.fullScreen);

      v.maxNormalBoardSize = 0;
      Emu.key(Canvas.KEY_NUM2);
      Emu.waitFor(ConfigMenu.class);
      Emu.key(Canvas.KEY_NUM1);
      SetupMenu menu = Emu.waitFor(SetupMenu.class);
      assertEquals("Tiny", menu.getItem(0).currentLabel());
      act(menu, Canvas.DOWN, 5);
      act(menu, Canvas.RIGHT, 1); // Full Screen On
      act(menu, Canvas.UP, 5);
      act(menu, Canvas.LEFT, 1);
      assertEquals("Standard", menu.getItem(0).currentLabel());
      act(menu, Canvas.RIGHT, 1);
      assertEquals(Arrays.asList("Tiny", "3"), Arrays.asList(menu.getItem(0).currentLabel(), menu.getItem(1).currentLabel()));
      act(menu, Canvas.RIGHT, 1);
      act(menu, Canvas.DOWN, 1);
      act(menu, Canvas.RIGHT, 1);
      assertEquals(Arrays.asList("Small", "4"), Arrays.asList(menu.getItem(0).currentLabel(), menu.getItem(1).currentLabel()));
      act(menu, Canvas.DOWN, 4);
      act(menu, Canvas.LEFT, 1); // Full Screen Off: Tiny only, 3 rows
      assertEquals(Arrays.asList("Tiny", "3"), Arrays.asList(menu.getItem(0).currentLabel(), menu.getItem(1).currentLabel()));
   }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Jobs 3, 4, 5, 11, 12, 13 and 16 of JOBS.md, each through its screens from the main menu. */
public class MenusTest {
   /** URLs the MIDlet hands to the platform (MicroEmulator's headless device reports them as info). */
   static final List<String> requests = new ArrayList<String>();

   static {
      Message.addListener((level, title, text, t) -> {
         synchronized (requests) { if (text != null) requests.add(text); }
      });
   }

   static void act(Canvas c, int gameAction) throws InterruptedException { Emu.key(c.getKeyCode(gameAction)); }

   static void type(Form form, int index, String text) { ((TextField) form.get(index)).setString(text); }

   /** The settings as the record store holds them now. */
   static GameSettings stored() {
      GameSettings s = new GameSettings(Emu.midlet);
      s.load();
      return s;
   }

   /** The message box a screen shows over itself (its one MessageBox field), or null. */
   static MessageBox overlayOf(Object screen) throws Exception {
      for (Field f : screen.getClass().getDeclaredFields())
         if (f.getType() == MessageBox.class) {
            f.setAccessible(true);
            return (MessageBox) f.get(screen);
         }
      return null;
   }

   /** Whether box shows lines: its image is the one MessageBox draws for them in font. */
   static boolean shows(MessageBox box, Canvas on, Font font, String[] lines) throws Exception {
      Method build = MessageBox.class.getDeclaredMethod("buildImage", Font.class, String[].class);
      Field image = MessageBox.class.getDeclaredField("image");
      build.setAccessible(true);
      image.setAccessible(true);
      MessageBox expected = new MessageBox(Emu.midlet, on);
      build.invoke(expected, font, lines);
      return Arrays.equals(rgb((Image) image.get(box)), rgb((Image) image.get(expected)));
   }

   static int[] rgb(Image i) {
      int[] p = new int[i.getWidth() * i.getHeight() + 1];
      i.getRGB(p, 1, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
      p[0] = i.getWidth();
      return p;
   }

   /** Job 3: IMEI and name are checked, the details saved, Exit ends the MIDlet, the next start is unregistered. */
   @Test
   public void registerSavesDetailsAndStaysUnregistered() throws Exception {
      Emu.startMenu();
      Emu.key(Canvas.KEY_NUM4);
      RegistrationForm form = Emu.waitFor(RegistrationForm.class);
      assertEquals(Arrays.asList("Registration", "Name (First Last): ", "IMEI (digits only):", "Code:"), Emu.texts());
      type(form, 0, "Jo Do");
      type(form, 1, "1234567890"); // MicroEmulator's NUMERIC fields take no more than an int
      type(form, 2, "abcdefghijkl");
      Emu.command(Util.acceptCommand);
      Emu.waitFor(AlertForm.class);
      assertEquals(Arrays.asList("Error", "IMEI must contain no less than 15 digits"), Emu.texts());
      Emu.command(Util.closeCommand);
      assertSame(form, Emu.waitFor(RegistrationForm.class));
      type(form, 1, ""); // an empty IMEI is accepted
      Emu.command(Util.acceptCommand);
      Emu.waitFor(AlertForm.class);
      assertEquals(Arrays.asList("Error", "Name must contain no less than 6 letters"), Emu.texts());
      Emu.command(Util.closeCommand);
      Emu.waitFor(RegistrationForm.class);
      assertEquals(null, stored().authorName);

      type(form, 0, "John Smith");
      Emu.command(Util.acceptCommand);
      assertFalse(Emu.current() instanceof RegistrationForm);
      assertEquals(Arrays.asList(null, Util.joinParagraphs(TextResources.registrationThanks)), Emu.texts());
      GameSettings s = stored();
      assertEquals(Arrays.asList("John Smith", null, "ABCDEFGHIJKL"),
            Arrays.asList(s.authorName, s.authorUrl, s.authorEmail));
      Emu.command(Util.exitCommand);
      Emu.waitUntil("the MIDlet to end", Emu::ended);

      Emu.startMenu(true);
      assertEquals("John Smith", Emu.midlet.settings.authorName);
      List<String> texts = Emu.texts();
      assertTrue(texts.toString(), texts.contains("UNREGISTERED") && texts.contains("Register"));
      assertFalse(Util.licensed);
   }

   /** Job 4: the Game menu's items, Connect only with Bluetooth; a tap below the main menu's items opens nothing. */
   @Test
   public void gameMenuItems() throws Exception {
      RegistrationScreen main = Emu.startMenu();
      Emu.tap(main.width / 4, main.listTop + main.itemCount() * main.lineHeight + main.lineHeight / 2);
      assertSame(main, Emu.current()); // a tap below the last item opens nothing
      assertFalse(Emu.midlet.hasBluetooth); // BlueCove finds no stack in the test JVM
      Emu.key(Canvas.KEY_NUM1);
      GameMenu menu = Emu.waitFor(GameMenu.class);
      List<String> texts = Emu.texts();
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Start", "Restore", "Configure", "Main Menu", "Exit")));
      assertFalse(texts.contains("Connect"));
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(PlayerMenu.class);
      Emu.command(Util.closeCommand);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM2);
      Emu.waitFor(AlertForm.class);
      assertEquals(Arrays.asList("Error", "Unfortunately there are no saved games"), Emu.texts());
      Emu.command(Util.closeCommand);
      assertSame(menu, Emu.waitFor(GameMenu.class));
      Emu.key(Canvas.KEY_NUM3);
      Emu.waitFor(ConfigMenu.class);
      Emu.key(Canvas.KEY_NUM3); // its Game Menu item
      Emu.key(Canvas.KEY_NUM4); // Main Menu
      assertSame(main, Emu.waitFor(RegistrationScreen.class));

      Emu.midlet.hasBluetooth = true; // as when JSR-82 finds a device
      Emu.midlet.pushScreen(menu = new GameMenu(Emu.midlet));
      Emu.waitFor(GameMenu.class);
      assertEquals("Connect", menu.getItem(1).label);
      assertEquals(6, menu.itemCount());
      Emu.key(Canvas.KEY_NUM3);
      Emu.waitFor(AlertForm.class); // Restore, one row lower
      Emu.command(Util.closeCommand);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM6);
      Emu.waitUntil("the MIDlet to end", Emu::ended);
   }

   /** Job 5: seat types cycle, three or six seats, at least two players, Accept saves and starts the game. */
   @Test
   public void playersSetUpAndStartAGame() throws Exception {
      Emu.startMenu();
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM1);
      PlayerMenu menu = Emu.waitFor(PlayerMenu.class);
      List<String> texts = Emu.texts();
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList(Labels.COMPASS_NAMES)));
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList("HUMAN", "VOID", "AI-NOVICE", "AI-BLITZ")));
      act(menu, Canvas.DOWN);
      act(menu, Canvas.LEFT);
      assertEquals("AI-THINKER", menu.getItem(1).currentLabel()); // VOID wraps back past B TOOTH
      act(menu, Canvas.RIGHT);
      assertEquals("VOID", menu.getItem(1).currentLabel());
      Emu.command(Util.closeCommand);
      Emu.waitFor(GameMenu.class);

      Emu.midlet.settings.setBoardSize(2, 5); // whole corners as bases: three seats
      Emu.midlet.hasBluetooth = true; // as when JSR-82 finds a device: B TOOTH offered
      Emu.key(Canvas.KEY_NUM1);
      menu = Emu.waitFor(PlayerMenu.class);
      assertEquals(3, menu.itemCount());
      assertEquals(Arrays.asList("South", "HUMAN", "Wst/Nth", "AI-NOVICE", "East", "VOID"),
            Arrays.asList(menu.getItem(0).label, menu.getItem(0).currentLabel(), menu.getItem(1).label,
                  menu.getItem(1).currentLabel(), menu.getItem(2).label, menu.getItem(2).currentLabel()));
      act(menu, Canvas.DOWN);
      act(menu, Canvas.LEFT);
      act(menu, Canvas.LEFT);
      Emu.command(Util.acceptCommand);
      assertTrue(shows(menu.overlay, menu, menu.titleFont, Labels.MIN_PLAYERS_MESSAGE));
      assertSame(menu, Emu.current());
      assertEquals(10, stored().getPlayerType(2));

      act(menu, Canvas.DOWN);
      act(menu, Canvas.LEFT);
      assertEquals("B TOOTH", menu.getItem(2).currentLabel());
      act(menu, Canvas.LEFT);
      Emu.command(Util.acceptCommand);
      BoardView view = Emu.waitFor(BoardView.class);
      PuzzleController game = GameTest.game = BoardView.boardModel(view);
      try {
         GameSettings s = stored();
         assertEquals(Arrays.asList(1, 0, 14), Arrays.asList(s.getPlayerType(0), s.getPlayerType(2), s.getPlayerType(4)));
         assertEquals(2, game.slotCount);
         Emu.waitUntil("South to move", () -> {
            try { return Emu.texts().stream().anyMatch(t -> t.startsWith("South ")); } catch (InterruptedException e) { return false; }
         });
         GameTest.human(); // the worker waits for South's move, where the stop reaches it
      } finally {
         GameTest.end();
      }
   }

   /** Job 11: Game Rules edits are kept only on Accept, which shows its message; Help opens its page. */
   @Test
   public void gameRulesAcceptAndCancel() throws Exception {
      Emu.startMenu();
      Emu.key(Canvas.KEY_NUM2);
      ConfigMenu config = Emu.waitFor(ConfigMenu.class);
      Emu.key(Canvas.KEY_NUM1);
      SetupMenu menu = Emu.waitFor(SetupMenu.class);
      Emu.command(Util.helpCommand);
      Emu.waitFor(InfoForm.class);
      assertEquals("Game Rules", Emu.texts().get(0));
      Emu.command(Util.closeCommand);
      assertSame(menu, Emu.waitFor(SetupMenu.class));
      act(menu, Canvas.RIGHT); // Board Size: Standard wraps to Tiny
      assertEquals(Arrays.asList("Tiny", "3"), Arrays.asList(menu.getItem(0).currentLabel(), menu.getItem(1).currentLabel()));
      Emu.command(Util.cancelCommand);
      assertSame(config, Emu.waitFor(ConfigMenu.class));
      assertEquals(2, Emu.midlet.settings.boardSize);

      Emu.key(Canvas.KEY_NUM1);
      menu = Emu.waitFor(SetupMenu.class);
      act(menu, Canvas.LEFT); // Small
      act(menu, Canvas.DOWN);
      act(menu, Canvas.DOWN);
      act(menu, Canvas.RIGHT); // Fast Pace On
      act(menu, Canvas.DOWN);
      act(menu, Canvas.RIGHT); // Penalty Both
      Emu.command(Util.acceptCommand);
      assertTrue(shows(overlayOf(menu), menu, menu.titleFont, Labels.RULES_ACCEPTED_MESSAGE));
      GameSettings s = stored();
      assertEquals(Arrays.asList(1, 4, true, 3), Arrays.asList(s.boardSize, s.baseRows, s.fastPace, s.penalty));
      assertEquals(1, Emu.midlet.settings.boardSize);
      Emu.command(Util.closeCommand);
      assertSame(config, Emu.waitFor(ConfigMenu.class));
   }

   /** Job 12: Preferences edits are kept only on Accept, which shows its message; Help opens its page. */
   @Test
   public void preferencesAcceptAndCancel() throws Exception {
      Emu.startMenu();
      Emu.key(Canvas.KEY_NUM2);
      ConfigMenu config = Emu.waitFor(ConfigMenu.class);
      Emu.key(Canvas.KEY_NUM2);
      SettingsMenu menu = Emu.waitFor(SettingsMenu.class);
      Emu.command(Util.helpCommand);
      Emu.waitFor(InfoForm.class);
      assertEquals("Preferences", Emu.texts().get(0));
      Emu.command(Util.closeCommand);
      assertSame(menu, Emu.waitFor(SettingsMenu.class));
      act(menu, Canvas.RIGHT); // Substitute AVERAGE
      Emu.command(Util.cancelCommand);
      assertSame(config, Emu.waitFor(ConfigMenu.class));
      assertEquals(1, Emu.midlet.settings.substitute);

      Emu.key(Canvas.KEY_NUM2);
      menu = Emu.waitFor(SettingsMenu.class);
      List<String> texts = Emu.texts();
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anim.Speed:", "Msg Effect:", "Menu Selector:", "Cursor:")));
      assertFalse(texts.contains("Discovered:")); // no Bluetooth
      act(menu, Canvas.DOWN);
      act(menu, Canvas.RIGHT); // Autosave On
      act(menu, Canvas.DOWN);
      act(menu, Canvas.LEFT);
      act(menu, Canvas.LEFT); // Anim.Type Off: its options row becomes Show Paths
      act(menu, Canvas.DOWN);
      act(menu, Canvas.RIGHT); // Show Paths On
      assertTrue(Emu.texts().contains("Show Paths:"));
      act(menu, Canvas.DOWN);
      act(menu, Canvas.DOWN);
      act(menu, Canvas.LEFT); // Menu Selector Underline
      Emu.command(Util.acceptCommand);
      assertTrue(shows(overlayOf(menu), menu, menu.titleFont, Labels.PREFS_ACCEPTED_MESSAGE));
      GameSettings s = stored();
      assertEquals(Arrays.asList(true, 0, true, 1, 0), Arrays.asList(s.autoSave, s.animationType, s.showPaths, s.animationSpeed, s.menuHighlight));
      assertFalse(menu.highlight);
      Emu.command(Util.closeCommand);
      assertSame(config, Emu.waitFor(ConfigMenu.class));
   }

   /** Job 13: every help page opens and closes, links reach the platform, About shows its sections, runs one page thread after a return to it, and goes back once. */
   @Test
   public void helpPagesLinksAndAbout() throws Exception {
      RegistrationScreen main = Emu.startMenu();
      Emu.key(Canvas.KEY_NUM3);
      HelpMenu help = Emu.waitFor(HelpMenu.class);
      for (int i = 0; i < 5; i++) {
         Emu.key(Canvas.KEY_NUM1 + i);
         Emu.waitFor(InfoForm.class);
         List<String> texts = Emu.texts();
         assertEquals(Labels.HELP_MENU_ITEMS[i], texts.get(0));
         assertTrue(texts.toString(), texts.contains(TextResources.helpTexts[i][1]));
         assertEquals(TextResources.helpWithHowToConfigure[i], texts.contains("How to configure\n"));
         if (i == 0 || i == 4) {
            synchronized (requests) { requests.clear(); }
            selectLinks((Form) Emu.current());
            int n = i == 0 ? 2 : 1;
            Emu.waitUntil("platform requests", () -> { synchronized (requests) { return requests.size() == n; } });
            assertEquals(i == 0
                  ? Arrays.asList("http://www.examplesoft.example", "mailto:contact@examplesoft.example")
                  : Arrays.asList("http://www.handango.com/PlatformProductDetail.jsp?productId=218673"),
                  requestedUrls());
         }
         Emu.command(Util.closeCommand);
         assertSame(help, Emu.waitFor(HelpMenu.class));
      }

      Emu.key(Canvas.KEY_NUM6);
      InfoScreen about = Emu.waitFor(InfoScreen.class);
      Emu.waitUntil("Application page", () -> textsHave("Application", "Release:"));
      // DOWN: the next section. A key that comes while a page is being laid out is lost, so again.
      for (int tries = 0; !textsHave("Device", "Window Width:"); tries++) {
         assertTrue("Device page", tries < 3);
         Emu.key(about.getKeyCode(Canvas.DOWN));
         for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !textsHave("Device", "Window Width:"); )
            Thread.sleep(20);
      }
      Emu.key(about.getKeyCode(Canvas.FIRE));
      assertSame(help, Emu.waitFor(HelpMenu.class));
      Emu.key(Canvas.KEY_NUM6);
      InfoScreen again = Emu.waitFor(InfoScreen.class);
      Thread first = (Thread) GameTest.field(again, "scrollThread");
      Emu.display().setCurrent(new Form("Call")); // the device's own screen over About, then back
      Emu.sync();
      Emu.display().setCurrent(again);
      Emu.waitUntil("the first page thread to end", () -> !first.isAlive());
      Emu.tap(again.getWidth() / 2, again.getHeight() - 4); // the bottom strip goes back one screen
      assertSame(help, Emu.current());
      Emu.key(Canvas.KEY_NUM7);
      assertSame(main, Emu.waitFor(RegistrationScreen.class));
   }

   /** Selects each item of a form as Fire on it does (Item.select): MicroEmulator's forms focus no StringItem. */
   static void selectLinks(Form form) throws Exception {
      Method select = Item.class.getDeclaredMethod("select");
      select.setAccessible(true);
      for (int k = 0; k < form.size(); k++) {
         Item item = form.get(k); // only an item with a default command acts on select
         Emu.display().callSerially(() -> {
            try { select.invoke(item); } catch (Exception e) { throw new RuntimeException(e); }
         });
      }
      Emu.sync();
   }

   static boolean textsHave(String... s) {
      try { return Emu.texts().containsAll(Arrays.asList(s)); } catch (InterruptedException e) { return false; }
   }

   static List<String> requestedUrls() {
      List<String> out = new ArrayList<String>();
      synchronized (requests) {
         for (String r : requests) out.add(r.substring(r.indexOf(": ") + 2));
      }
      Collections.sort(out); // the headless device reports each on a thread of its own
      return out;
   }

   /** Job 16: Exit saves the settings, and the next start reads them back. */
   @Test
   public void exitSavesSettingsForTheNextStart() throws Exception {
      Emu.startMenu();
      GameSettings s = Emu.midlet.settings;
      s.substitute = 4;
      s.setBoardSize(1, 4);
      s.setPlayerType(5, 12);
      s.lastAddress = "Ann";
      Emu.key(Canvas.KEY_NUM5);
      Emu.waitUntil("the MIDlet to end", Emu::ended);
      Emu.startMenu(true);
      s = Emu.midlet.settings;
      assertEquals(Arrays.asList(4, 1, 4, 12, "Ann"), Arrays.asList(s.substitute, s.boardSize, s.baseRows, s.getPlayerType(5), s.lastAddress));
   }
}

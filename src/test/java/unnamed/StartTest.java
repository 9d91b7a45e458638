/*
 * Drives the emulated application from launch. One test shows a plain start ending at the
 * reinstall alert; the other starts past that check, at the unregistered main menu, and opens
 * Help, Configure and Register by number key, by arrows with Fire, and by tap, waiting for each
 * screen before the next input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

   /** Job 1: the product-information check fails for this source, so the start ends at its alert. */
   @Test
   public void startShowsTheCheckAlert() throws Exception {
      Emu.start();
      assertTrue(Emu.current() instanceof AlertForm);
      assertEquals(Arrays.asList("Critical Error!", "Please reinstall the application"), Emu.texts());
      assertEquals(3000, Emu.startAlert.dismissTimer.delay);
   }

   /** Job 2: behind the check, the main menu is unregistered and selects by number, arrows and tap. */
   @Test
   public void mainMenuShowsItemsAndSelects() throws Exception {
      RegistrationScreen menu = Emu.startMenu();
      assertFalse(Util.licensed);
      List<String> texts = Emu.texts();
      assertTrue(texts.toString(), texts.contains("UNREGISTERED"));
      assertTrue(texts.toString(), texts.containsAll(Arrays.asList(Labels.MAIN_MENU_ITEMS)));
      assertEquals(5, menu.itemCount());

      Emu.key(Canvas.KEY_NUM3); // Help
      Emu.waitFor(HelpMenu.class);
      Emu.command(Util.closeCommand);
      assertEquals(menu, Emu.waitFor(RegistrationScreen.class));

      // Number keys count from 1, so KEY_NUM3 opened row 2, and the selection is still there after
      // Help closes.
      assertEquals(2, menu.selected);
      Emu.key(menu.getKeyCode(Canvas.UP));
      Emu.key(menu.getKeyCode(Canvas.UP));
      // Two UPs go from row 2 to row 0, where the selection stops, and DOWN then gives row 1,
      // Configure.
      Emu.key(menu.getKeyCode(Canvas.DOWN));
      assertEquals(1, menu.selected);
      Emu.key(menu.getKeyCode(Canvas.FIRE)); // Configure
      Emu.waitFor(ConfigMenu.class);
      Emu.command(Util.closeCommand);
      Emu.waitFor(RegistrationScreen.class);

      int row = 3; // Register
      // Half a line past the row's top lands mid-row, clear of the edge pixels a tap ignores; with
      // scrollOffset 0, row 3 is at listTop plus 3.5 lines.
      Emu.tap(menu.width / 4, menu.listTop + (row - menu.scrollOffset) * menu.lineHeight + menu.lineHeight / 2);
      assertEquals(row, menu.selected);
      // The tap both selects and opens the row, so the form comes up without Fire.
      Emu.waitFor(RegistrationForm.class);
   }
}

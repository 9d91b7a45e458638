package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs HSBoard in MicroEmulator's headless device inside the test JVM. Input goes through the
 * emulator's event queue, like a real key or tap, and each call returns once the queue has run it.
 * An exception in a handler ends that MIDlet's event thread: the next call fails "event queue
 * stuck" and stderr holds the exception.
 */
public final class Emu {
   public static final long WAIT = 10000;
   public static HSBoard midlet;
   /** The alert the start ended at (the integrity check's), or null. */
   public static AlertForm startAlert;

   static { // sets up the default device, with memory RMS and no window, once per JVM
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[0]); // starts only MicroEmulator's own launcher MIDlet
   }

   /** Creates a new HSBoard in a MIDlet context of its own, on empty RMS, and calls startApp. */
   public static HSBoard start() throws Exception { return start(false); }

   /** As start(); keepStores keeps the record stores, as the device's next start of the MIDlet. */
   public static HSBoard start(boolean keepStores) throws Exception {
      holdAlert(); // a previous start's alert must not exit the MIDlet during this test
      if (!keepStores) MIDletBridge.getRecordStoreManager().deleteStores();
      MIDletBridge.setThreadMIDletContext(null); // the constructor makes and registers a new one
      midlet = new HSBoard();
      MIDletBridge.getMIDletAccess(midlet).startApp();
      Displayable d = current();
      startAlert = (d instanceof AlertForm) ? (AlertForm) d : null;
      return midlet;
   }

   /** Stops the start alert's 3 s timer (as its Close command does), which would exit the MIDlet. */
   public static void holdAlert() {
      if (startAlert != null && startAlert.dismissTimer != null) startAlert.dismissTimer.stop();
   }

   /** Starts, then shows the main menu behind the check, exactly as HSBoard.initialise would. */
   public static RegistrationScreen startMenu() throws Exception { return startMenu(false); }

   public static RegistrationScreen startMenu(boolean keepStores) throws Exception {
      start(keepStores);
      holdAlert();
      midlet.setScreen(new RegistrationScreen(midlet));
      return waitFor(RegistrationScreen.class);
   }

   public static Display display() { return Display.getDisplay(midlet); }

   private static DisplayAccess access() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

   /** Whether the MIDlet has ended: notifyDestroyed has removed its context (and event queue). */
   public static boolean ended() { return MIDletBridge.getMIDletContext(midlet) == null; }

   /** Waits until the display's event queue has run every event queued before this call, or the MIDlet ended. */
   public static void sync() throws InterruptedException {
      Display d;
      try { d = display(); } catch (NullPointerException e) { return; } // the MIDlet has ended
      CountDownLatch done = new CountDownLatch(1);
      d.callSerially(done::countDown);
      for (long end = System.currentTimeMillis() + WAIT; !done.await(20, TimeUnit.MILLISECONDS) && !ended(); )
         if (System.currentTimeMillis() > end) throw new AssertionError("event queue stuck");
   }

   /** The current screen, after pending events (such as setCurrent) have run. */
   public static Displayable current() {
      try { sync(); } catch (InterruptedException e) { throw new AssertionError(e); }
      return display().getCurrent();
   }

   /** Presses and releases a key code (Canvas.KEY_NUM1, or canvas.getKeyCode(Canvas.UP), ...). */
   public static void key(int keyCode) throws InterruptedException {
      DisplayAccess a = access(); // one lookup: the key may end the MIDlet before its release
      a.keyPressed(keyCode); a.keyReleased(keyCode); sync();
   }

   /** Presses and releases the pointer at (x, y). */
   public static void tap(int x, int y) throws InterruptedException {
      DisplayAccess a = access();
      a.pointerPressed(x, y); a.pointerReleased(x, y); sync();
   }

   /** Selects a command on the current screen, running its listener on the event thread. */
   public static void command(Command c) throws InterruptedException {
      Displayable d = current();
      display().callSerially(() -> access().commandAction(c, d));
      sync();
   }

   /** Polls cond every 20 ms until it holds (for screens that threads set); fails after WAIT ms. */
   public static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
      for (long end = System.currentTimeMillis() + WAIT; !cond.getAsBoolean(); Thread.sleep(20))
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
   }

   /** Waits until the current screen is a type, and returns it. */
   public static <T> T waitFor(Class<T> type) throws InterruptedException {
      waitUntil(type.getSimpleName(), () -> type.isInstance(current()));
      return type.cast(current());
   }

   /**
    * The text the current screen shows: a Form's title and items' labels and texts, or every
    * string a Canvas draws when it is painted once.
    */
   public static List<String> texts() throws InterruptedException {
      List<String> out = new ArrayList<String>();
      Displayable d = current();
      if (d instanceof Form) {
         out.add(d.getTitle());
         for (int i = 0; i < ((Form) d).size(); i++) {
            Item item = ((Form) d).get(i);
            if (item.getLabel() != null) out.add(item.getLabel());
            if (item instanceof StringItem) out.add(((StringItem) item).getText());
         }
         return out;
      }
      J2SEMutableImage img = (J2SEMutableImage) Image.createImage(d.getWidth(), d.getHeight());
      Graphics2D g2 = (Graphics2D) img.getImage().getGraphics();
      g2.setClip(0, 0, d.getWidth(), d.getHeight());
      final J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, img) {
         public void drawString(String s, int x, int y, int anchor) {
            out.add(s);
            super.drawString(s, x, y, anchor);
         }
      };
      final Throwable[] failed = new Throwable[1]; // caught so the event thread lives on
      display().callSerially(() -> { try { access().paint(g); } catch (Throwable t) { failed[0] = t; } });
      sync(); // the latch makes the event thread's additions to out visible here
      if (failed[0] != null) throw new AssertionError("paint failed", failed[0]);
      return out;
   }
}

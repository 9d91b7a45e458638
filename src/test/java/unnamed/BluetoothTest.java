package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnozo.hsboard.HSBoard;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.RemoteDeviceHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 14 and 15: two HSBoard instances in this JVM, each on a device of its own in BlueCove's
 * emulator (in-process server). BlueCove picks its device per thread: the host's start and event
 * thread use the host's device, every other thread (the joining side's and the program's own
 * threads) the joining side's; the host's other threads only read and write open connections.
 * Emu.midlet is switched to the side being driven.
 */
public class BluetoothTest {
   static Object hostRadio, joinRadio;
   static HSBoard host, join;

   @BeforeClass
   public static void radios() throws Exception {
      Emu.holdAlert();
      File conf = File.createTempFile("bluecove", ".properties"); // inquiries end after 1 s
      conf.deleteOnExit();
      try (FileWriter w = new FileWriter(conf)) { w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n"); }
      System.setProperty("bluecove.emulator.properties", conf.getPath());
      EmulatorTestsHelper.useThreadLocalEmulator();
      hostRadio = BlueCoveImpl.getThreadBluetoothStackID();
      BlueCoveImpl.releaseThreadBluetoothStack();
      EmulatorTestsHelper.useThreadLocalEmulator();
      joinRadio = BlueCoveImpl.getThreadBluetoothStackID();
      BlueCoveImpl.releaseThreadBluetoothStack();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(joinRadio);
   }

   @AfterClass
   public static void radiosOff() {
      BlueCoveImpl.setDefaultThreadBluetoothStackID(null); // later tests find no Bluetooth again
   }

   @After
   public void stopGames() {
      for (HSBoard m : new HSBoard[] { host, join })
         if (m != null && BoardView.boardModel(m.boardCanvas) != null) BoardView.boardModel(m.boardCanvas).stopWorker();
   }

   /** The host device's discoverable mode (set to a mode first, unless -1). */
   static int discoverable(int mode) throws Exception {
      BlueCoveImpl.setThreadBluetoothStackID(hostRadio);
      try {
         if (mode != -1) LocalDevice.getLocalDevice().setDiscoverable(mode);
         return LocalDevice.getLocalDevice().getDiscoverable();
      } finally {
         BlueCoveImpl.releaseThreadBluetoothStack();
      }
   }

   /**
    * Starts both instances behind the start check, and hosts a game with seat types (PlayerMenu
    * values) from a device that is not discoverable: the lobby makes it so (Discovered is on).
    */
   static void startBoth(int... seats) throws Exception {
      BlueCoveImpl.setThreadBluetoothStackID(hostRadio);
      Emu.startMenu();
      host = Emu.midlet;
      discoverable(DiscoveryAgent.NOT_DISCOVERABLE);
      BlueCoveImpl.setThreadBluetoothStackID(hostRadio);
      Emu.display().callSerially(() -> BlueCoveImpl.setThreadBluetoothStackID(hostRadio));
      Emu.sync();
      BlueCoveImpl.releaseThreadBluetoothStack();
      Emu.startMenu(true);
      join = Emu.midlet;
      assertTrue(host.hasBluetooth && join.hasBluetooth);
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(GameMenu.class);
      Emu.midlet = host;
      host.settings.setBoardSize(host.settings.boardSize, 3); // 3 base rows: six seats on a smaller board too
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM1);
      PlayerMenu menu = Emu.waitFor(PlayerMenu.class);
      for (int i = 0; i < menu.seatCount; i++) menu.getItem(i).value = seats[i];
      Emu.command(Util.acceptCommand);
      Emu.waitFor(LoadTask.class);
      assertEquals(DiscoveryAgent.GIAC, discoverable(-1));
   }

   static PuzzleController game(HSBoard m) throws InterruptedException {
      Emu.midlet = m;
      return BoardView.boardModel(Emu.waitFor(BoardView.class));
   }

   /** The Found form on the host, after checking its entries. */
   static Form found(String... entries) throws Exception {
      Emu.midlet = host;
      Emu.waitUntil("Found form", () -> Emu.current() instanceof Form);
      Form f = (Form) Emu.current();
      assertEquals("Found " + join.bluetoothName, f.getTitle());
      ChoiceGroup g = (ChoiceGroup) f.get(0);
      assertEquals(entries.length, g.size());
      for (int i = 0; i < entries.length; i++) assertEquals(entries[i], g.getString(i));
      return f;
   }

   /** Each seat's marbles as global cells, as this side sees them, in seat order. */
   static String board(PuzzleController c) {
      String[] seats = new String[6];
      for (int i = 0; i < c.slotCount; i++) {
         Mode m = c.getPlayer(i);
         int[] g = new int[m.workBoard.length];
         for (int k = 0; k < g.length; k++) g[k] = c.globalCell(m.workBoard[k]);
         Arrays.sort(g);
         seats[m.seat] = Arrays.toString(g);
      }
      return Arrays.toString(seats);
   }

   /**
    * Makes the joining side's human move (the first marble that can step, by two taps) once its
    * turn has begun (the game's worker waits in HumanPlayer.awaitMove); returns once its next
    * turn has begun.
    */
   static HumanPlayer move(PuzzleController jc, int cell) throws Exception {
      HumanPlayer h = (HumanPlayer) jc.getPlayer(cell);
      BoardView v = join.boardCanvas;
      short[] before = h.workBoard.clone();
      Emu.midlet = join;
      Emu.waitUntil("the human's turn", () -> Arrays.stream(((Thread) GameTest.field(jc, "worker")).getStackTrace())
            .anyMatch(f -> f.getClassName().equals("unnamed.HumanPlayer") && f.getMethodName().equals("awaitMove")));
      for (int k = 0, from; k < h.workBoard.length; k++) {
         short[] to = jc.grid.neighbors(PathFinder.rowOf(from = h.workBoard[k]), PathFinder.colOf(from));
         if (to == null) continue;
         Emu.tap(v.pixelX(PathFinder.rowOf(from), PathFinder.colOf(from)), v.pixelY(PathFinder.rowOf(from)));
         Emu.tap(v.pixelX(PathFinder.rowOf(to[0]), PathFinder.colOf(to[0])), v.pixelY(PathFinder.rowOf(to[0])));
         break;
      }
      Emu.waitUntil("the human's move", () -> !Arrays.equals(before, h.workBoard));
      Emu.waitUntil("the human's next turn", () -> !h.ready);
      return h;
   }

   /**
    * Job 14: the lobby waits for two remote players under its address and port; a peer that connects
    * (here by Manually) is shown with the free seats, declined (it sees "Connection declined"), then
    * seated and waits; Close gives the other seat to a computer, puts the device's discoverable mode
    * back and starts. The peer cannot show the
    * host's board size, so a smaller one is agreed. Moves cross both ways: after the joining side's
    * move and the host's next ones, both sides hold the same cells, each seeing them from its own seat.
    */
   @Test
   public void hostSeatsAPeerAndClosesTheLobby() throws Exception {
      startBoth(2, 7, 7, 0, 0, 0);
      String title = Emu.current().getTitle();
      assertEquals(Arrays.asList("Waiting for", "remote players", "to connect..."), Emu.texts());
      String address = title.substring(0, title.indexOf(':')), port = title.substring(title.indexOf(':') + 1);
      assertEquals(host.bluetoothAddress.replaceFirst("^0+", ""), address);
      int level = host.settings.boardSize;
      join.boardCanvas.maxBoardSize = join.boardCanvas.maxNormalBoardSize = level - 1;

      Emu.midlet = join;
      Emu.key(Canvas.KEY_NUM2);
      ServerSearchScreen search = Emu.waitFor(ServerSearchScreen.class);
      for (int attempt = 0; attempt < 2; attempt++) {
         Emu.midlet = join;
         Emu.command(Util.manuallyCommand);
         Form manual = Emu.waitFor(Form.class);
         assertEquals(attempt == 0 ? "" : address, ((TextField) manual.get(1)).getString()); // the last address used
         ((TextField) manual.get(1)).setString(address);
         ((TextField) manual.get(2)).setString(port);
         Emu.command(Util.acceptCommand);
         Form f = found("S-West", "N-West");
         if (attempt == 0) {
            Emu.command(Util.cancelCommand);
            Emu.waitFor(LoadTask.class);
            Emu.midlet = join;
            Emu.waitUntil("declined", () -> "Connection declined".equals(search.getTitle()));
         } else {
            ((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
            Emu.command(Util.acceptCommand);
         }
      }
      Emu.midlet = join;
      Emu.waitUntil("Connected!", () -> {
         try { return Emu.texts().containsAll(Arrays.asList("Connected!", "Waiting for the game", "to start ...")); } catch (InterruptedException e) { return false; }
      });
      Emu.midlet = host;
      Emu.waitFor(LoadTask.class);
      Emu.command(Util.closeCommand);
      PuzzleController hc = game(host), jc = game(join);
      assertTrue(hc.remotesReplaced);
      assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, discoverable(-1));
      assertTrue(hc.getPlayer(0) instanceof PathSearch && hc.getPlayer(1) instanceof PathSearch && hc.getPlayer(2) instanceof RemoteMode);
      assertTrue(jc.getPlayer(0) instanceof RemoteMode && jc.getPlayer(1) instanceof RemoteMode);
      assertEquals(PathFinder.rowsFor(level - 1), hc.grid.rowCount);
      assertEquals(PathFinder.rowsFor(level - 1), jc.grid.rowCount);

      HumanPlayer h = move(jc, 2);
      Emu.waitUntil("the same cells on both sides", () -> board(hc).equals(board(jc)));
      assertFalse(Arrays.equals(hc.getPlayer(2).workBoard, h.workBoard)); // each in its own frame
   }

   /**
    * Job 15: Connect finds the host by search and joins ("Connected!" is shown in the test above);
    * the host's game is played here, and a resign reaches the host: the seat is a computer there,
    * whose moves this side then plays as remote ones.
    */
   @Test
   public void joinFoundBySearchAndResign() throws Exception {
      startBoth(2, 7, 2, 0, 0, 0);
      Emu.midlet = join;
      Emu.key(Canvas.KEY_NUM2);
      ServerSearchScreen search = Emu.waitFor(ServerSearchScreen.class);
      Emu.waitUntil("a server", () -> search.itemCount() > 0);
      assertEquals("Select BT Server", search.getTitle());
      assertEquals(Arrays.asList(host.bluetoothName), Emu.texts());
      Emu.command(Util.acceptCommand);
      Form f = found("S-West");
      assertTrue(((ChoiceGroup) f.get(0)).isSelected(0)); // a lone seat is chosen already
      Emu.command(Util.acceptCommand);
      PuzzleController hc = game(host), jc = game(join);
      assertTrue(hc.getPlayer(1) instanceof RemoteMode && jc.getPlayer(0) instanceof RemoteMode && jc.getPlayer(2) instanceof RemoteMode);

      move(jc, 1);
      Emu.command(Util.resignCommand);
      assertTrue(jc.getPlayer(1) instanceof RemoteMode);
      Emu.waitUntil("the host's computer", () -> hc.getPlayer(1) instanceof PathSearch);
      short[] resigned = jc.getPlayer(1).workBoard.clone();
      Emu.waitUntil("the computer's move here", () -> !Arrays.equals(resigned, jc.getPlayer(1).workBoard));
      assertFalse(hc.remotesReplaced);
   }

   /**
    * Connect: the screen shown and hidden at once stops its spinner; a server that drops the
    * connection unanswered gives an error, and the connection is closed.
    */
   @Test
   public void searchStopsAndDroppedServer() throws Exception {
      BlueCoveImpl.setThreadBluetoothStackID(hostRadio);
      StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:EA94A1209C5311DCA248001731E6E7B5");
      String[] at = ServerSearchScreen.parseServerUrl(LocalDevice.getLocalDevice().getRecord(server).getConnectionURL(0, false));
      BlueCoveImpl.releaseThreadBluetoothStack();
      new Thread(() -> { try { server.acceptAndOpen().close(); } catch (Exception e) {} }).start();
      Emu.startMenu();
      join = Emu.midlet;
      Emu.key(Canvas.KEY_NUM1);
      Emu.waitFor(GameMenu.class);
      Emu.key(Canvas.KEY_NUM2);
      ServerSearchScreen search = Emu.waitFor(ServerSearchScreen.class);
      Emu.display().callSerially(() -> { search.hideNotify(); search.showNotify(); search.hideNotify(); search.showNotify(); });
      Emu.command(Util.manuallyCommand);
      Form manual = Emu.waitFor(Form.class);
      ((TextField) manual.get(1)).setString(at[0]);
      ((TextField) manual.get(2)).setString(at[1]);
      Emu.command(Util.acceptCommand);
      Emu.waitFor(AlertForm.class);
      assertEquals(0, RemoteDeviceHelper.openConnections());
      server.close();
   }
}

/*
 * Runs the host's Bluetooth lobby. open() finds the remote seats, makes the device discoverable if
 * settings ask, registers the service, shows the waiting text and starts a ConnectionWorker and an
 * accept thread. run() hands each accepted connection to the worker, waiting while a Found form is
 * open; commandAction on that form binds the chosen free seats to the peer's stream or declines
 * it, then clears the form and notifies the accept thread. Once no remote seat is free, or on
 * Close, close() stops accepting and restores discoverability, and the game starts.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The host's lobby: offers the game as a Bluetooth service and binds each peer that connects to
 * the remote seats it is given, then starts the game.
 */
public final class LoadTask extends MenuCanvas implements CommandListener, Runnable {
   private HSBoard hostBoard;
   private PuzzleController board;
   private ConnectionWorker monitor;
   private StreamConnectionNotifier notifier;
   private PacketStream stream;
   private Form form;
   /**
    * Set by close() or setStopped; run() checks it before each accept.
    */
   private boolean stopped;
   private int firstSlot;
   /**
    * Stays -1 when there are no remote seats, so each firstSlot..lastSlot loop runs zero times.
    */
   private int lastSlot = -1;
   /**
    * Saved mode to restore in close(); -1 means open() never changed it.
    */
   private int discoverable = -1;

   public LoadTask(HSBoard hostBoard, PuzzleController board) {
      super("", 0);
      this.hostBoard = hostBoard;
      this.board = board;
   }

   public final void open() {
      // firstSlot and lastSlot bound the remote cells.
      int count = 0;
      // Counting down, the first remote seat found sets lastSlot and the last one found sets
      // firstSlot: with remote seats 1 and 2, lastSlot is 2, firstSlot 1 and count 2.
      for(int slot = this.board.slotCount; --slot >= 0; ) {
         if (this.board.getPlayer(slot).getTimeLimit() == 20) {
            if (this.lastSlot < 0) {
               this.lastSlot = slot;
            }

            this.firstSlot = slot;
            ++count;
         }
      }

      try {
         LocalDevice device = LocalDevice.getLocalDevice();
         if (this.hostBoard.settings.discoverable) {
            // Saved before switching to general inquiry, so close() can put it back.
            this.discoverable = device.getDiscoverable();
            device.setDiscoverable(DiscoveryAgent.GIAC);
         }

         this.notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:EA94A1209C5311DCA248001731E6E7B5");
         // The title is what a peer types in Connect, Manually.
         String[] names = ServerSearchScreen.parseServerUrl(device.getRecord(this.notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
         this.updateTitle(names[0] + ':' + names[1]);
      } catch (Exception e) {
         showError(this, e);
         return;
      }

      // "+s" is the plural ending, kept only for more than one remote seat.
      String line = Labels.WAITING_MESSAGE[1];
      int plus = line.indexOf('+');
      this.addItem(new IndexCursor(Labels.WAITING_MESSAGE[0]));
      this.addItem(new IndexCursor(line.substring(0, plus) + (count > 1 ? line.substring(plus + 1) : "")));
      this.addItem(new IndexCursor(Labels.WAITING_MESSAGE[2]));
      this.addCommand(Util.closeCommand);
      this.setCommandListener(this);
      this.hostBoard.setScreen(this);
      (this.monitor = new ConnectionWorker(this)).start();
      (new Thread(this)).start();
   }

   public final void run() {
      try {
         while(!this.stopped) {
            // Blocks until a peer connects; closing the notifier in close() ends the wait with an
            // exception, which the empty catch turns into the end of the loop.
            StreamConnection connection = this.notifier.acceptAndOpen();
            // The next peer is queued only once the previous one has been answered.
            synchronized (this) {
               // The form is set through setForm and cleared in commandAction, which notifies.
               while(this.form != null) {
                  this.wait();
               }
            }

            this.monitor.enqueue(connection);
         }
      } catch (Exception e) {
      }
   }

   public final void commandAction(Command c, Displayable d) {
      int slot;
      // Only the Found form is this form; anything else is the lobby's own Close.
      if (d == this.form) {
         try {
            if (c == Util.acceptCommand) {
               // The entries were listed in cell order, one for each free remote cell.
               ChoiceGroup group = (ChoiceGroup)this.form.get(0);
               int mask = 0;
               int position = 0;
               // position advances only on free seats, matching the entries: with remote seats 1
               // and 2 and seat 1 taken, seat 2 is read at position 0, and if selected mask
               // becomes 4.
               for(slot = this.firstSlot; slot <= this.lastSlot; ++slot) {
                  if (this.isFree(slot) && group.isSelected(position++)) {
                     mask |= 1 << slot;
                  }
               }

               this.board.bindConnection(this.stream, mask);
               this.stream.sendCode(0);
            } else {
               // Any answer but 0 declines the peer.
               this.stream.sendMessage(10, null, false);
               this.stream.close();
            }
         } catch (IOException e) {
         }

         this.hostBoard.popScreen();
         synchronized (this) {
            this.form = null;
            this.notify();
         }

         // The lobby stays open while any remote seat lacks a connection.
         for(slot = this.firstSlot; slot <= this.lastSlot; ++slot) {
            if (this.isFree(slot)) {
               return;
            }
         }
      } else {
         // Close gives the seats no peer has taken to computers.
         for(slot = this.firstSlot; slot <= this.lastSlot; ++slot) {
            if (this.isFree(slot)) {
               this.board.replaceWithComputer(slot);
            }
         }

         this.board.remotesReplaced = true;
      }

      this.close();
      // close() runs first, so no new peer is accepted after the game starts.
      this.board.start();
   }

   private boolean isFree(int slot) {
      Mode mode = this.board.getPlayer(slot);
      return mode.getTimeLimit() == 20 && ((RemoteMode)mode).connection == null;
   }

   private void close() {
      this.stopped = true;
      // notify needs the worker's lock held; it wakes the worker if it waits on itself.
      synchronized (this.monitor) {
         this.monitor.notify();
      }

      try {
         this.notifier.close();
         if (this.discoverable >= 0) {
            LocalDevice.getLocalDevice().setDiscoverable(this.discoverable);
         }
      } catch (IOException e) {
      }
   }

   /**
    * Static accessors give other classes of the package the lobby's private state.
    */
   static boolean isDone(LoadTask t) {
      return t.stopped;
   }

   static void setStopped(LoadTask t, boolean stopped) {
      t.stopped = stopped;
   }

   static ConnectionWorker monitor(LoadTask t) {
      return t.monitor;
   }

   static void setStream(LoadTask t, PacketStream stream) {
      t.stream = stream;
   }

   static PacketStream stream(LoadTask t) {
      return t.stream;
   }

   static void showError(LoadTask t, Exception e) {
      t.hostBoard.pushScreen(new AlertForm(t.hostBoard, "Critical Error!", "BT Connection Error: " + e.toString()));
   }

   static int firstSlot(LoadTask t) {
      return t.firstSlot;
   }

   static int lastSlot(LoadTask t) {
      return t.lastSlot;
   }

   static PuzzleController board(LoadTask t) {
      return t.board;
   }

   static void setForm(LoadTask t, Form form) {
      t.form = form;
   }

   static Form form(LoadTask t) {
      return t.form;
   }

   static HSBoard hostBoard(LoadTask t) {
      return t.hostBoard;
   }
}

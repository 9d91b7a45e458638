/*
 * Serves incoming connections for a LoadTask one at a time: enqueue() adds a connection to a queue
 * and run() takes them in arrival order. Each connection is wrapped in a PacketStream stored on
 * the owner, and its first message must carry the peer's name and address. The worker then pushes
 * a form where the user picks which open slots that peer plays. All shared state lives in the
 * owner and is reached through LoadTask's static accessors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

public final class ConnectionWorker extends Thread {
   private final LoadTask owner;
   private StreamConnection currentConnection;
   private Vector pendingConnections;

   public ConnectionWorker(LoadTask owner) {
      this.owner = owner;
      this.pendingConnections = new Vector();
   }

   /**
    * Loops until the owner reports done. A wake-up that finds the queue still empty ends the
    * thread, and an interrupt while waiting first marks the owner stopped.
    */
   public final void run() {
      while(!LoadTask.isDone(this.owner)) {
         synchronized (this) {
            if (this.pendingConnections.size() == 0) {
               try {
                  this.wait();
               } catch (InterruptedException e) {
                  LoadTask.setStopped(this.owner, true);
                  return;
               }

               if (this.pendingConnections.size() == 0) {
                  return;
               }
            }

            this.currentConnection = (StreamConnection)this.pendingConnections.firstElement();
            this.pendingConnections.removeElementAt(0);
            // Runs while holding this worker's lock, so an enqueue() from another thread blocks
            // until the current connection's header and form are done.
            this.handleConnection(this.currentConnection);
         }
      }

   }

   /**
    * Adds under this worker's lock, then calls notify() on the object LoadTask.monitor returns.
    */
   public final void enqueue(StreamConnection connection) {
      synchronized (this) {
         this.pendingConnections.addElement(connection);
         LoadTask.monitor(this.owner).notify();
      }
   }

   private void handleConnection(StreamConnection connection) {
      try {
         LoadTask.setStream(this.owner, new PacketStream(connection, null, null));
         String peerName;
         if ((peerName = this.readHeader()) == null) {
            return;
         }

         this.showSeatChoice(peerName);
      } catch (Exception e) {
         // Any failure while reading the header or building the form goes to the owner's error
         // display.
         LoadTask.showError(this.owner, e);
      }
   }

   private String readHeader() throws IOException {
      // Only a message whose type is 1 is accepted; any other result returns null, and
      // handleConnection stops without a form. The payload holds two UTF strings, name then
      // address.
      if (LoadTask.stream(this.owner).readMessage(false) != 1) {
         return null;
      } else {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(LoadTask.stream(this.owner).payload));
         String name = stream.readUTF();
         String address = stream.readUTF();
         stream.close();
         LoadTask.stream(this.owner).name = name;
         LoadTask.stream(this.owner).address = address;
         return name;
      }
   }

   private void showSeatChoice(String peerName) {
      // A multiple choice, so more than one slot can be checked.
      ChoiceGroup group = new ChoiceGroup(Labels.playsAsMessage(peerName), Choice.MULTIPLE);

      for(int slot = LoadTask.firstSlot(this.owner); slot <= LoadTask.lastSlot(this.owner); ++slot) {
         Mode mode;
         // Lists only slots whose type is 20 and that have no connection yet. Such cells are
         // cast to RemoteMode.
         if ((mode = LoadTask.board(this.owner).getPlayer(slot)).getTimeLimit() == 20 && ((RemoteMode)mode).connection == null) {
            int index = mode.seat;
            int position = group.append(Labels.directionName(LoadTask.board(this.owner).gridType, index), null);
            // Pre-checks a slot whose title exactly matches the peer name; compareTo is
            // case-sensitive.
            if (mode.title.compareTo(peerName) == 0) {
               group.setSelectedIndex(position, true);
            }
         }
      }

      // A single listed slot is checked by default, and with none listed the form shows an empty
      // group.
      if (group.size() == 1) {
         group.setSelectedIndex(0, true);
      }

      LoadTask.setForm(this.owner, new Form("Found " + peerName, new Item[]{group}));
      LoadTask.form(this.owner).addCommand(Util.cancelCommand);
      LoadTask.form(this.owner).addCommand(Util.acceptCommand);
      // The owner handles Cancel and Accept for this form.
      LoadTask.form(this.owner).setCommandListener(this.owner);
      LoadTask.hostBoard(this.owner).pushScreen(LoadTask.form(this.owner));
   }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.StreamConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PacketStream and LinkGroup over loopback sockets, each end a PacketStream; the far ends are played here. */
public class LinkTest {
   static final ExecutorService far = Executors.newCachedThreadPool();

   @BeforeClass
   public static void device() throws Exception {
      Emu.startMenu(); // LinkGroup's owner and GameSettings need the MIDlet's board screen
   }

   @AfterClass
   public static void done() {
      far.shutdownNow();
   }

   /** A connected pair of sockets. */
   static Socket[] sockets() throws Exception {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         Socket s = new Socket(server.getInetAddress(), server.getLocalPort());
         return new Socket[] { s, server.accept() };
      }
   }

   /** A socket as the StreamConnection the program opens over Bluetooth. */
   static PacketStream stream(Socket s) throws Exception {
      return new PacketStream((StreamConnection) Proxy.newProxyInstance(LinkTest.class.getClassLoader(),
            new Class<?>[] { StreamConnection.class }, (p, m, a) -> {
               if (m.getName().equals("openInputStream")) return s.getInputStream();
               if (m.getName().equals("openOutputStream")) return s.getOutputStream();
               s.close();
               return null;
            }), null, null);
   }

   static PacketStream[] pair() throws Exception {
      Socket[] s = sockets();
      return new PacketStream[] { stream(s[0]), stream(s[1]) };
   }

   /**
    * Framing: a three-letter tag, the payload length low byte first, the payload; unknown tags read
    * as -1; a packet that arrives in pieces is read whole. A confirmed send returns once the other end acknowledges, even while another thread polls
    * the same stream (as the game's thread does while the event thread sends a resign).
    */
   @Test
   public void framingAndAcknowledgement() throws Exception {
      Socket[] s = sockets();
      PacketStream a = stream(s[0]), b = stream(s[1]);
      assertEquals(-1, b.pollMessage(true));
      byte[] data = new byte[300];
      data[299] = 7;
      a.sendMessage(8, data, false);
      byte[] head = new byte[5], body = new byte[300];
      DataInputStream raw = new DataInputStream(s[1].getInputStream());
      raw.readFully(head);
      raw.readFully(body);
      assertArrayEquals(new byte[] { 'M', 'V', 'E', 44, 1 }, head);
      assertArrayEquals(data, body);
      s[0].getOutputStream().write(new byte[] { 'X', 'Y', 'Z' });
      assertEquals(-1, b.readMessage(false));
      Future<Integer> pieces = far.submit(() -> b.readMessage(false));
      for (byte[] piece : new byte[][] { { 'M' }, { 'V', 'E', 2, 0, 5 }, { 6 } }) {
         Thread.sleep(50);
         s[0].getOutputStream().write(piece);
      }
      assertEquals(8, (int) pieces.get(5, TimeUnit.SECONDS));
      assertArrayEquals(new byte[] { 5, 6 }, b.payload);

      Future<Integer> read = far.submit(() -> b.readMessage(true));
      a.sendMessage(8, data, true);
      assertEquals(8, (int) read.get());
      assertArrayEquals(data, b.payload);

      Future<?> slowAck = far.submit(() -> {
         int code = b.readMessage(false);
         Thread.sleep(200);
         b.sendByte(0, code);
         return null;
      });
      Future<?> poller = far.submit(() -> {
         while (!slowAck.isDone()) a.pollMessage(true);
         return null;
      });
      a.sendMessage(6, null, true);
      poller.get();
   }

   /** broadcastExcept drops a peer that does not acknowledge, after sending it the end message; the others stay in order. */
   @Test
   public void failedPeerDropped() throws Exception {
      LinkGroup group = new LinkGroup(new PuzzleController(Emu.midlet, new GameSettings(Emu.midlet)), 3);
      PacketStream[][] links = { pair(), pair(), pair() };
      for (PacketStream[] l : links) group.add(l[0]);
      Future<Integer> first = far.submit(() -> links[0][1].readMessage(true));
      Future<Integer> last = far.submit(() -> links[2][1].readMessage(true));
      group.broadcastExcept(6, new byte[] { 1 }, null); // peer 1 never answers
      assertEquals(Arrays.asList(6, 6), Arrays.asList(first.get(), last.get()));
      assertEquals(2, group.count);
      assertSame(links[0][0], group.peers[0]);
      assertSame(links[2][0], group.peers[1]);
      assertEquals(Arrays.asList(6, 11), Arrays.asList(links[1][1].readMessage(false), links[1][1].readMessage(false)));
   }

   /**
    * sync offers the board size to each peer and lowers it while one refuses (as joinGame does when
    * its screen cannot show it); peers asked before are asked again, and the lowered size is kept.
    * The slots follow, local players shown as remote ones. A peer whose connection is gone is passed over.
    */
   @Test
   public void lowerLevelAgreed() throws Exception {
      GameSettings settings = new GameSettings(Emu.midlet);
      settings.setPlayerTypes(new byte[] { 1, 10, 20 });
      int level = settings.boardSize;
      LinkGroup group = new LinkGroup(new PuzzleController(Emu.midlet, settings), 3);
      List<Future<List<Integer>>> peers = new ArrayList<Future<List<Integer>>>();
      for (int max : new int[] { level, level - 1 }) {
         PacketStream[] l = pair();
         group.add(l[0]);
         peers.add(far.submit(() -> { // answers as PuzzleController.readSettings does
            List<Integer> offers = new ArrayList<Integer>();
            for (int code; (code = l[1].readMessage(false)) != 4; ) {
               if (code == 2) offers.add((int) l[1].payload[3]);
               if (code == 3) offers.add(100 + (int) l[1].payload[3]);
               if (code == 2 && l[1].payload[3] > max) l[1].sendByte(9, code);
               else l[1].sendCode(code);
            }
            l[1].sendCode(4);
            return offers;
         }));
      }
      PacketStream gone = pair()[0];
      gone.close();
      group.add(gone);
      far.submit(() -> group.sync(settings)).get(5, TimeUnit.SECONDS);
      assertEquals(Arrays.asList(level, level - 1, 120), peers.get(0).get(5, TimeUnit.SECONDS));
      assertEquals(Arrays.asList(level, level - 1, level - 1, 120), peers.get(1).get(5, TimeUnit.SECONDS));
      assertEquals(level - 1, settings.boardSize);
   }
}

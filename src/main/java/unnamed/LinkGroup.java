package unnamed;

import java.io.IOException;

/**
 * Group of peer connections.
 */
public final class LinkGroup {
  // Back-pointer
  public PuzzleController owner;

  // Connections
  public PacketStream[] peers;

  // Number of connections.
  public int count;

  // Constructor
  public LinkGroup(PuzzleController controller, int limit) {
    owner = controller;
    peers = new PacketStream[limit];
    count = 0;
  }

  // Add a peer to this group if it isn't already there and there's room.
  public final void add(PacketStream peer) {
    // Duplicates (by identity) and additions beyond capacity are dropped silently.
    if ((indexOf(peer) < 0) && (count < peers.length)) {
      peers[count++] = peer;
    }
  }

  // Find a packet-stream.  Return <0 if not found.
  private int indexOf(PacketStream peer) {
    for (int i = 0; i < count; ++i)
      if (peers[i] == peer)
        return i;
    return -1;
  }

  // Remove a peer.
  public final boolean remove(PacketStream peer) {
    // Exit if the peer isn't found.
    int index = indexOf(peer);
    if (index < 0)
      return false;
    return removeAt(index);
  }

  // Remove the peer at the given index, preserving the order
  // of the other peers in the list.
  // Return true if a remote player used this connection.
  private boolean removeAt(int index) {
    // An index past the last live peer removes nothing.
    if (index >= count)
      return false;
    PacketStream connection = peers[index];
    int numSlots = owner.slotCount;
    boolean isPlayerConnected = false;

    // Notify and close the peer.
    try {
      // The peer is sent message 11 before closing. Send errors are ignored so the close still
      // happens.
      connection.sendMessage(11, null, false);
    } catch (IOException e) {
    } // ignore the error
    connection.close();

    // Check whether a remote player used this connection.
    if (owner.hosting) {
      for (int i = 0; i < numSlots; ++i) {
        Mode cell = owner.getPlayer(i);
        if (cell.getTimeLimit() == 20) {
          RemoteMode remote = (RemoteMode)cell;
          if (remote.connection == connection)
            isPlayerConnected = true;
        }
      }
    }

    // Pull up the items in the peer-connection list.
    count--;
    // Shifts later peers down one slot. With 3 peers, removing index 0 moves 1→0 and 2→1, then
    // clears slot 2.
    for (int j = index; j < count; ++j)
      peers[j] = peers[j + 1];

    // Zero out the last peer and continue.
    peers[count] = null;
    return isPlayerConnected;
  } // end removeAt(int)

  // Close all the sockets
  public final void closeAll() {
    for (int i = 0; i < count; ++i) {
      PacketStream peer = peers[i];
      peer.close();
    }
    // Entries are closed but not sent message 11 or cleared. Resetting count makes them
    // unreachable.
    count = 0;
  }

  // Agree on a level with every peer, lowering it while a peer reports
  // a conflict, then send each peer the slots and the board.
  public final void sync(GameSettings parameters) {
    // Work on a copy in which local players (1) are shown as remote (20).
    GameSettings settings = new GameSettings(parameters.board);
    // Works on a copy so that parameters is only modified when a conflict lowers the level.
    settings.copyFrom(parameters);
    settings.copyPlayerTypes(parameters);
    // From each peer's view, the local players here are remote.
    for (int i = 0; i < 6; ++i)
      if (settings.getPlayerType(i) == 1)
        settings.setPlayerType(i, 20);
    int numSlots = owner.slotCount;

    // Check the current level for a conflict.
    // If there is a conflict, lower the level.
    int level = settings.boardSize;
    int baseRows = settings.baseRows;
    boolean conflict = false;
    boolean settled;
    // Any conflict marks the pass unsettled. Peers checked earlier accepted a higher level, so the
    // whole round repeats until one pass has no conflict.
    do {
      settled = true;
      // Check against each remote device.
      for (int i = 0; i < count; ++i) {
        PacketStream device = peers[i];
        // Offer the current level; a nonzero reply means a conflict,
        // so back down one level and offer again.
        while (level >= 0) {
          // Ends when the peer accepts the offer, cannot be reached, or the level drops below 0.
          try {
            device.sendMessage(2, settings.encodeSettings(), false);
            if (device.readMessage(false) != 0) {
              // Conflict:  back down one level.
              conflict = true;
              settled = false;
              --level;
              settings.setBoardSize(level, baseRows);
              continue;
            }
          } catch (IOException exception) {
            break;
          }
          break;
        }
      }
    } while (!settled); // loop if the level changed.

    // Keep the lowered level.
    if (conflict)
      parameters.copyFrom(settings);

    // Synchronize the slots.
    int i;
    Mode cell;
    for (int p = 0; p < count; ++p) {
      PacketStream device = peers[p];
      try {
        // Mark the remote-user cells that belong to this peer as local (1)
        // for it, and all other remote-user cells as remote (20).
        for (i = 0; i < numSlots; ++i) {
          cell = owner.getPlayer(i);
          int index = cell.seat;
          if (cell.getTimeLimit() == 20) {
            // Each peer sees its own players as local (1) and every other remote player as remote
            // (20).
            if (((RemoteMode)cell).connection == device)
              settings.setPlayerType(index, 1);
            else
              settings.setPlayerType(index, 20);
          }
        }
        // Sent in order: slots (3), message 4 with no payload, then one message 5 per cell. A send
        // error skips the rest for that peer only.
        device.sendMessage(3, settings.encodePlayerTypes(), true);
        device.sendMessage(4, null, true);

        // Send the current state of the board to the peer.
        for (i = 0; i < numSlots; ++i) {
          cell = owner.getPlayer(i);
          device.sendMessage(5, SaveStore.encodePlayer(cell), true);
        }
      } catch (IOException error) { }
    }
  } // end sync(GameSettings)

  // Broadcast a message.
  public final void broadcast(int messageType, Mode originator, byte[] data) {
    // Find the peer where the message came from.
    PacketStream source = null;
    // Only a remote cell has a connection to exclude. Otherwise every peer receives the message.
    if ((originator != null) && (originator.getTimeLimit() == 20))
      source = ((RemoteMode)originator).connection;
    for (int i = 0; i < count; ++i) {
      PacketStream destination = peers[i];
      if (destination != source) {
        try {
          destination.sendMessage(messageType, data, true);
        } catch (IOException error) {
          // Do nothing for the moment
        }
      }
    }
  }

  // Broadcast a message.
  public final void broadcastFor(int messageType, Mode originator) {
    // Find the peer where the message came from.
    PacketStream source = null;
    byte[] data = null;
    if (originator != null) {
      // The payload is the originator's index as a single byte. It is null when there is no
      // originator.
      data = new byte[1];
      data[0] = (byte)originator.seat;
      if (originator.getTimeLimit() == 20)
        source = ((RemoteMode)originator).connection;
    }
    broadcastExcept(messageType, data, source);
  }

  // Broadcast a message data for every peer except the one that originated a message.
  public final void broadcastExcept(int messageType, byte[] data, PacketStream originator) {
    int[] dropped = new int[count];
    int countDropped = 0;
    // Message 11 goes out unconfirmed; all other message types wait for an acknowledgement.
    boolean confirmed = (messageType != 11);

    for (int i = 0; i < count; ++i) {
      PacketStream peer = peers[i];
      if (peer != originator) {
        try {
          peer.sendMessage(messageType, data, confirmed);
        } catch (IOException exception) {
          // If writing to this peer throws an exception, add the
          // index to the list that we'll drop.  We can't drop it here
          // because we're still walking the list.
          dropped[countDropped++] = i;
        }
      }
    }
    // Finalize the list by dropping the peers that caused exceptions.
    while (--countDropped >= 0) {
      // Removed from the highest index down, so pending lower indices do not shift. For failures
      // at 1 and 3, index 3 goes first, then 1.
      removeAt(dropped[countDropped]);
    }
  } // end broadcastExcept(int, byte[], PacketStream)

  // Return the first peer if there are more than index peers.
  public final PacketStream get(int index) {
    if (index >= count)
      return null;
    // Returns peers[0] for any index below count.
    return peers[0];
  }

  // Find a peer with a specific address, and return it
  // if it was found.
  public final PacketStream findByAddress(String fullAddress) {
    PacketStream peer;
    for (int i = 0; i < count; ++i) {
      peer = peers[i];
      // Exact, case-sensitive match.
      if (peer.address.compareTo(fullAddress) == 0)
        return peer;
    }
    return null;
  }

  // Poll every peer except the origin and handle any message that arrived.
  public final void pollOthers(PacketStream origin) {
    for (int i = 0; i < count; ++i) {
      PacketStream peer = peers[i];
      if (peer == origin)
        continue;
      try {
        // A negative result means no message was waiting. Read errors are ignored and the peer is
        // kept.
        int messageType = peer.pollMessage(true);
        if (messageType >= 0)
          onMessage(messageType, peer.payload);
      } catch (IOException exception) {
      }
    }
  } // end pollOthers(PacketStream)

  // Handle a received message.
  public final void onMessage(int command, byte[] data) {
    // Message 10 carries a string payload for finishTurn(); message 11 is also the one removeAt()
    // sends before closing.
    if (command == 10) {
      owner.finishTurn(false, Util.bytesToString(data));
      return;
    }

    if (command == 11)
      owner.endGame();
  } // end onMessage(int, byte[])
} // end LinkGroup class

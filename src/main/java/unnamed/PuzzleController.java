/*
 * Runs one board game, turn by turn, on a background worker thread, for a set of up to six player
 * slots. newGame builds the players on the hosting side and may load a save; joinGame instead
 * reads the settings and records from a PacketStream. Either path then reaches start(), which
 * replays stored records and launches run(). run() derives the current slot and round from the
 * session position, asks that player for a move and applies it through applyMove and commitMove,
 * which update the shared grid owners and the players' work values. A nonzero phase steers redo
 * (positive) and undo (negative) through the session. Other threads change paused, phase and
 * stopped and wake the worker with notify on this controller, and declareResult turns outcome into
 * the final result.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.IOException;

public final class PuzzleController implements Runnable {
    /**
     * Indexed by baseRows - 3, so baseRows must be 3 to 5. maxBaseRows caps it at 5.
     */
    public static final int[] MARBLE_COUNTS = {6, 10, 15};
    private HSBoard board;
    /**
     * Live ownership map that every applied or undone move is written to; reset() and restart()
     * rebuild it.
     */
    public PathFinder grid;
    /**
     * Refilled from grid on each getSnapshot call rather than kept in step with it.
     */
    private PathFinder snapshot = null;
    private BoardView view;
    private GameSettings settings;
    private SaveStore session;
    /**
     * Number of occupied slots; also the modulus that splits the session position into cursor and
     * step.
     */
    public int slotCount;
    /**
     * From PathFinder.seatCount; above 3 all six slots are scanned, otherwise only slots 0, 2 and
     * 4.
     */
    public int gridType;
    public int marbleCount;
    public int baseRows;
    public int flags;
    public boolean fastPace;
    private boolean autoplay;
    /**
     * Slot of the first type-1 player, or the first occupied slot when there is none; toLocal,
     * toGlobal, localCell and globalCell shift by it.
     */
    private int rotation;
    /**
     * Index into players, not a seat, of the slot whose turn it is.
     */
    private int cursor;
    /**
     * Round number, position / slotCount; completion checks and autosave only run from round 1 on.
     */
    public int step;
    /**
     * 0 is live play, positive replays forward through the session and negative undoes; 2 keeps
     * computer-only play going after the stored moves run out.
     */
    public int phase;
    /**
     * Counts slots handed to a computer or remote player; slotCount - replacedCount <= 1 ends the
     * game.
     */
    private int replacedCount;
    /**
     * Players of type 20; while nonzero, isLocked can be true and allowsAutoplay is false.
     */
    private int remoteCount;
    private LinkGroup peers;
    public boolean hosting;
    public boolean remotesReplaced;
    /**
     * Name passed to finishTurn while locked; null when the game ended locally.
     */
    public String terminatedBy = null;
    public int typeOneCount;
    /**
     * One flag per slot, set by checkCompleted and cleared by undo, reset and restart.
     */
    private boolean[] completed;
    private boolean paused;
    private boolean stopped;
    /**
     * 0 while playing, 1 once a player completed, 2 or more when ended (3 and 4 are results), 10
     * or more an abort.
     */
    public int outcome;
    /**
     * Ordered by slot scan order; a player's seat is kept in the player itself.
     */
    private Mode[] players;
    private Thread worker;

    /**
     * When settings is null, a new GameSettings is built from the board's settings.
     */
    public PuzzleController(HSBoard board, GameSettings settings) {
        this.board = board;
        this.view = this.board.boardCanvas;
        this.settings = settings == null ? new GameSettings(this.board.settings) : settings;
        this.worker = null;
    }

    /**
     * The old worker is stopped first, so no thread still plays while the session and players are
     * rebuilt.
     */
    public final void newGame(String savedGame) {
        this.stopWorker();
        this.session = new SaveStore(this);
        this.hosting = true;
        // A save that fails to load leaves the game untouched and nothing is started.
        if (savedGame != null && !this.session.load(savedGame, this.settings)) {
            return;
        }

        this.outcome = this.session.loadedOutcome;
        // A negative loaded outcome is treated as a game still in progress.
        if (this.outcome < 0) {
            this.outcome = 0;
        }

        // Players must exist before restore writes saved state into them.
        this.initPlayers();
        if (savedGame != null) {
            SaveStore.restoreRecords(this, savedGame);
        }

        // With remote players present, start() is left to the lobby.
        if (this.remoteCount != 0) {
            (new LoadTask(this.board, this)).open();
        } else {
            this.start();
        }
    }

    public final void joinGame(PacketStream connection) {
        // hosting must be false before initPlayers(), so that every slot type of 10 or more
        // becomes a remote player (type 20) on the joining side.
        this.hosting = false;
        this.stopWorker();
        this.session = new SaveStore(this);
        // Players, records and the worker are only set up after both code 2 and code 3 arrived
        // before the code 4 that ends the settings.
        if (this.readSettings(connection)) {
            this.initPlayers();
            this.bindConnection(connection);
            this.readRecords(connection);
            this.start();
        }
    }

    /**
     * Each message is answered: its own code echoes acceptance, code 9 with the message code
     * rejects it. Code 2 counts as read even when decodeSettings fails. Any exception, such as a
     * broken link, gives false.
     */
    private boolean readSettings(PacketStream connection) {
        boolean settingsRead = false;
        boolean slotsRead = false;

        try {
            while (true) {
                int code;
                if ((code = connection.readMessage(false)) == 4) {
                    connection.sendCode(code);
                    return settingsRead && slotsRead;
                }

                byte[] data = connection.payload;
                if (code == 2) {
                    if (this.settings.decodeSettings(data)) {
                        connection.sendCode(code);
                    } else {
                        connection.sendByte(9, code);
                    }

                    settingsRead = true;
                } else if (code == 3) {
                    this.settings.decodePlayerTypes(data);
                    connection.sendCode(code);
                    slotsRead = true;
                } else {
                    connection.sendByte(9, code);
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Code 5 is applied to this controller at once, and code 6 is queued in the session for
     * replayRecords. Both are acknowledged before they are handled. Code 7 ends the list, and an
     * exception gives false.
     */
    private boolean readRecords(PacketStream connection) {
        try {
            while (true) {
                int code;
                if ((code = connection.readMessage(false)) == 7) {
                    connection.sendCode(code);
                    return true;
                }

                if (code == 5) {
                    connection.sendCode(code);
                    SaveStore.applyRecord(this, connection.payload);
                } else if (code == 6) {
                    connection.sendCode(code);
                    this.session.pushRecord(connection.payload);
                } else {
                    connection.sendByte(9, code);
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On the joining side one connection, to the host, serves every remote player, so the peer
     * group is sized 1.
     */
    private void bindConnection(PacketStream connection) {
        int index;
        Mode player;
        for (index = 0; index < this.slotCount; ++index) {
            // A getTimeLimit() of 20 marks a remote player here, which is why the cast to
            // RemoteMode holds.
            if ((player = this.players[index]).getTimeLimit() == 20) {
                ((RemoteMode) player).setConnection(connection);
            }
        }

        this.peers = new LinkGroup(this, 1);
        this.peers.add(connection);
    }

    /**
     * Bit i of mask binds players[i] to this connection. Example: mask 5 (binary 101) binds players 0
     * and 2. The do-while tests bit 0 even when mask is 0.
     */
    public final void bindConnection(PacketStream connection, int mask) {
        // Created lazily on the first connection, sized for all remote players.
        if (this.peers == null) {
            this.peers = new LinkGroup(this, this.remoteCount);
        }

        this.peers.add(connection);
        // Each set bit of the mask marks a remote player served by this connection.
        int index = 0;
        do {
            if ((mask & 1) != 0) {
                ((RemoteMode) this.players[index]).setConnection(connection);
            }

            ++index;
        } while ((mask >>= 1) != 0);
    }

    public final void start() {
        // The host sends its settings to the peers before the board is reset from them.
        if (this.hosting && this.peers != null) {
            this.peers.sync(this.settings);
        }
        this.phase = 0;
        this.reset(this.settings);
        this.view.bind(this, this.settings);
        this.board.setScreen(this.view);
        // Dialog 3 warns that the game uses a smaller board size than the board's own settings;
        // dialog 4 reports replaced remote players.
        if (this.settings.boardSize < this.board.settings.boardSize) {
            this.showDialog(3, null);
        } else if (this.remotesReplaced) {
            this.showDialog(4, null);
        }

        // Stored moves are replayed before the worker starts. autoplay is taken afterwards.
        this.cursor = this.step = 0;
        this.session.resetPosition();
        this.replayRecords();
        this.autoplay = this.allowsAutoplay();
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        try {
            // Any exception ends the worker silently through the catch below.
            while (!this.stopped) {
                // Example: slotCount 3 and position 7 give cursor 1 in round 2.
                int position = this.session.position;
                this.cursor = position % this.slotCount;
                this.step = position / this.slotCount;
                Mode cell = null;
                // A completion in a round is only declared when the turn comes back to slot 0.
                // That gives every slot the same number of turns before the game ends.
                if (this.step > 0) {
                    this.checkCompleted(false);
                    if (this.cursor == 0 && this.outcome == 1) {
                        this.declareResult();
                    }
                }
                if (this.outcome < 2) {
                    // Autosave runs at the start of rounds 5, 10, 15 and so on, never in
                    // computer-only games.
                    if (this.cursor == 0 && this.settings.autoSave && !this.autoplay && this.step > 0 && this.step % 5 == 0) {
                        this.save(null);
                    }
                    if (this.phase == 0 && this.completed[this.cursor]) {
                        // A completed player takes no turn. An empty snapshot (start -1) fills its
                        // place in the sequence instead.
                        this.session.snapshot(-1, null);
                        continue;
                    }

                    cell = this.getPlayer(this.cursor);
                    // When Util.licensed is false, a type-1 player's turn from round 5 on ends the
                    // game as an abort, since finishTurn(true, ...) sets outcome 10.
                    if (!Util.licensed && cell.getTimeLimit() == 1 && this.step >= 5) {
                        this.finishTurn(true, (String) null);
                    } else {
                        if (!this.paused) {
                            // A forward phase with nothing left to redo falls back to live play.
                            // An undo phase with nothing left switches to forward play in
                            // computer-only games, and pauses with status 3 otherwise.
                            if (this.phase >= 0 && !this.session.canRedo()) {
                                this.phase = 0;
                                if (!this.allowsAutoplay()) {
                                    this.view.setStatus(1);
                                }
                            } else if (this.phase < 0 && !this.session.canUndo()) {
                                if (this.allowsAutoplay()) {
                                    this.phase = 1;
                                } else {
                                    this.paused = true;
                                    this.view.setStatus(3);
                                }
                            }
                        }

                        this.view.selectSlot(this.cursor);
                    }
                }
                // In computer-only games nobody else drives the peers, so the worker polls them on
                // each pass.
                if (this.allowsAutoplay() && this.peers != null) {
                    this.peers.pollOthers(null);
                    if (this.stopped) {
                        break;
                    }
                }

                if (this.paused) {
                    // Pausing cancels any redo or undo run.
                    if (this.phase != 0) {
                        this.phase = 0;
                        this.view.repaint();
                    }

                    if (cell == null || cell.getTimeLimit() != 1) {
                        // The worker only waits while paused and the current cell is not type 1.
                        // paused and phase are read again under the lock, so a wake-up that came
                        // before it is not lost. stopped is checked again after waking.
                        synchronized (this) {
                            try {
                                if (this.paused && this.phase == 0)
                                    this.wait(); // Woken by wakeWorker(), resumePlayer() or setPhase()
                            } catch (InterruptedException e) {
                            }
                        }

                        if (this.stopped) {
                            break;
                        }

                        // Precedence is (outcome >= 2 && phase >= 0) || position changed. A
                        // position change while waiting means an undo or redo ran elsewhere, so
                        // the loop re-derives cursor and step. A wake-up that leaves the game
                        // paused in live play was meant for an earlier wait, so it waits again.
                        if (this.outcome >= 2 && this.phase >= 0 || position != this.session.position
                                || this.paused && this.phase == 0) {
                            continue;
                        }
                    }
                }
                // cell stays null once the game is over, and only an undo can still proceed then.
                if (cell == null && this.phase >= 0) {
                    continue;
                }

                System.gc();
                if (this.phase == 0) {
                    // play() gives a move index, or a negative value when no move was made.
                    int result = cell.play();
                    if (this.stopped) {
                        break;
                    }

                    // A move chosen after the game ended, or after an undo or redo moved the
                    // position, is dropped.
                    if (this.outcome >= 2 || position != this.session.position) {
                        continue;
                    }

                    // phase is read again because setPhase on another thread may have changed it
                    // while play() ran.
                    if (this.phase == 0) {
                        if (result >= 0) {
                            this.paused = false;
                        } else if (!this.paused) {
                            cell = this.getPlayer(this.cursor);
                            result = cell.play();
                        }

                        if (result >= 0) {
                            this.applyMove(cell, 3);
                        }
                    }
                }

                CodedRoute record;
                int from;
                if (this.phase > 0) {
                    if ((record = this.session.redo()) != null) {
                        // A negative head is a skipped turn, so only the position moves. Redo uses
                        // purpose 1 because the move is already recorded.
                        if ((from = record.head) >= 0) {
                            cell.setPending(cell.indexOf(from), record.path);
                            this.applyMove(cell, 1);
                        }
                    } else if (this.allowsAutoplay()) {
                        if (cell.play() >= 0)
                            this.applyMove(cell, 3);
                        if (this.phase != 2) {
                            this.phase = 0;
                        }
                    }
                } else if (this.phase < 0) {
                    // Stepping back moves cursor and step with it. Example: cursor 0, step 2 and
                    // slotCount 3 become cursor 2, step 1. Skipped turns are passed over until a
                    // real move is found.
                    this.outcome = 0;
                    while ((record = this.session.undo()) != null) {
                        if (--this.cursor < 0) {
                            --this.step;
                            this.cursor += this.slotCount;
                        }

                        if (record.head >= 0) {
                            break;
                        }
                    }

                    if (record != null) {
                        // The slot comes from the position after the undo, which is the slot that
                        // made that move.
                        this.undoRecord(this.session.position % this.slotCount, record);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * This replays stored records without animating or re-recording them. It stops at the end of
     * the data, on a parse error, or when the round closes at cursor 0 with outcome 1. When
     * hosting, each record goes to peers as code 6 and the end is marked with code 7, the codes
     * readRecords expects.
     */
    private void replayRecords() {
        while (true) {
            // Same split as in run(): position into cursor and step.
            this.step = this.session.position;
            this.cursor = this.step % this.slotCount;
            this.step /= this.slotCount;
            if (this.step > 0) {
                this.checkCompleted(false);
                if (this.cursor == 0 && this.outcome == 1) {
                    this.declareResult();
                    break;
                }
            }

            byte[] data;
            if ((data = this.session.nextBytes()) == null) {
                break;
            }

            try {
                CodedRoute record = CodedRoute.decode(this, data);
                Mode player = this.players[this.cursor];
                // Skipped turns, with a negative head, are neither applied nor broadcast.
                if (record.head >= 0) {
                    player.setPending(player.indexOf(record.head), record.path);
                    this.applyMove(player, 0);
                    if (this.hosting && this.peers != null) {
                        this.peers.broadcast(6, null, data);
                    }
                }
            } catch (IOException e) {
                break;
            }
        }

        if (this.hosting && this.peers != null) {
            this.peers.broadcastExcept(7, null, null);
        } else if (this.outcome < 2 && this.slotCount - this.replacedCount <= 1) {
            this.declareResult();
        }

    }

    /**
     * Bit 1 animates on the view and bit 2 records into the session and broadcasts code 8. Live
     * moves use 3, redo uses 1 because the move is already recorded, and replay in replayRecords uses
     * 0.
     */
    private void applyMove(Mode player, int purpose) {
        int move = player.pendingMove;
        short[] path = player.pendingPath;
        // Read before commitMove overwrites the work value with the destination.
        int origin = player.getWorkValue(move);
        if ((purpose & 1) != 0) {
            this.view.showMove(origin, path);
        }

        byte[] data;
        if ((purpose & 2) != 0) {
            // snapshot both records the move and returns its bytes, and those bytes are what peers
            // receive.
            data = this.session.snapshot(origin, path);
            if (this.peers != null && data != null) {
                this.peers.broadcast(8, player, data);
            }
        }

        this.commitMove(player, move, origin, path, this.grid);
        // moved is true here, so only this player's own pieces count toward completion.
        if (this.step > 0) {
            this.checkCompleted(true);
        }

        if ((purpose & 1) != 0) {
            this.view.endMove();
        }
    }

    /**
     * The last path entry is the destination, and the owner there is read before the move. If the
     * destination held a piece of side owner, that piece is put on the cell before the destination
     * (path[length - 2], or origin for a one-step path), so the two swap. Example: origin 5, path
     * {9, 12}, cell 12 owned by side 2: the mover ends on 12 and side 2's piece on 9.
     */
    public final void commitMove(Mode player, int piece, int origin, short[] path, PathFinder map) {
        int length = path.length;
        short end = path[length - 1];

        int previous;
        Mode other;
        int index;
        int owner = map.ownerAt(end);
        player.setWorkValue(piece, end);
        map.moveOwner(origin, end);
        if (owner >= 0) {
            previous = origin;
            if (length >= 2) {
                previous = path[length - 2];
            }

            map.setOwner(previous, owner);
            if ((index = (other = this.getPlayerBySide(owner)).indexOf(end)) >= 0) {
                other.setWorkValue(index, previous);
            }
        }

    }

    /**
     * A player is complete when every square in targetCells is occupied. If flag bit 2 is clear,
     * or right after a move, every occupant must be this player's own (owner == side); otherwise
     * any occupant counts. An empty target list counts as complete.
     */
    private void checkCompleted(boolean moved) {
        Mode player = this.players[this.cursor];
        short[] targets = player.targetCells;
        int length = targets.length;

        boolean ownOnly = (this.flags & 2) == 0 || moved;

        int index;
        for (index = 0; index < length; ++index) {
            int owner;
            if ((owner = this.grid.ownerAt(targets[index])) < 0 || ownOnly && owner != player.side) {
                break;
            }
        }

        // index reaches length only when no target broke the loop.
        if (index >= length) {
            this.completed[this.cursor] = true;
            // Only cells with a negative replacedType raise outcome, and only to 1.
            if (player.replacedType < 0) {
                this.outcome = Math.max(this.outcome, 1);
            }
        }

    }

    /**
     * The same slot's move one round earlier (position - slotCount) goes to the view. outcome
     * is then rebuilt: 1 if any player not replaced is still completed.
     */
    private void undoRecord(int slot, CodedRoute record) {
        this.view.selectSlot(slot);
        Mode player = this.players[slot];
        short[] path = record.path;

        int from = record.head;
        // The piece is found by where it stands now, the path's last cell.
        int piece = player.indexOf(path[path.length - 1]);
        int previousStart = -1;
        short[] previousPath = null;
        int position;
        // In round 0 there is no earlier move of this slot, so -1 and null go to the view.
        if ((position = this.session.position) >= this.slotCount) {
            CodedRoute previous;
            previousStart = (previous = this.session.getSnapshot(position - this.slotCount)).head;
            previousPath = previous.path;
        }

        this.view.showUndo(from, path, previousStart, previousPath);
        this.undoMove(player, piece, from, path, this.grid);

        // outcome is rebuilt from all the flags, because this undo may have removed the only
        // completion.
        this.completed[slot] = false;
        this.outcome = 0;
        int other = 0;

        while (true) {
            if (other >= this.slotCount) {
                this.view.repaint();
                return;
            }

            if (!this.isReplaced(other) && this.completed[other]) {
                this.outcome = 1;
                this.view.repaint();
                return;
            }

            ++other;
        }
    }

    /**
     * Reverses commitMove. The owner at the cell before the end is read before the mover goes back
     * to from, and a swapped piece returns to end. That cell is only cleared when it differs from
     * from, because otherwise the mover already occupies it again. Example: from 5, path {9, 12},
     * side 2 on 9: the mover returns to 5, side 2 to 12, and 9 is emptied.
     */
    public final void undoMove(Mode player, int piece, int from, short[] path, PathFinder map) {
        int previous;
        Mode other;
        int index;
        if (path.length <= 1) {
            previous = from;
        } else {
            previous = path[path.length - 2];
        }

        int owner = map.ownerAt(previous);
        short end = path[path.length - 1];
        player.setWorkValue(piece, from);
        map.moveOwner(end, from);
        if (owner >= 0) {
            map.setOwner(end, owner);
            if (previous != from) {
                map.setOwner(previous, -1);
            }

            if ((index = (other = this.getPlayerBySide(owner)).indexOf(previous)) >= 0) {
                other.setWorkValue(index, end);
            }
        }

    }

    private void initPlayers() {
        boolean useKeys = this.settings.useKeys;
        this.gridType = PathFinder.seatCount(this.settings.boardSize, this.settings.baseRows);
        this.slotCount = 0;
        this.replacedCount = 0;
        int firstSlot = -1;
        this.rotation = -1;
        this.peers = null;
        this.remoteCount = this.typeOneCount = 0;
        // Two passes use this stride: the first counts slots and picks rotation, the second builds
        // the players.
        int stride = this.gridType > 3 ? 1 : 2;

        int slot;
        byte type;
        int seat;
        for (slot = 0; slot < 6; slot += stride) {
            if ((type = this.settings.playerTypes[slot]) != 0) {
                ++this.slotCount;
                if (this.rotation < 0 && type == 1) {
                    this.rotation = slot;
                } else if (firstSlot < 0) {
                    firstSlot = slot;
                }
            }
        }

        if (this.rotation < 0) {
            this.rotation = firstSlot;
        }

        this.players = new Mode[this.slotCount];
        this.completed = new boolean[this.slotCount];
        // slotCount is counted again as the fill index, so it ends equal to the first count.
        slot = this.slotCount = 0;

        while (slot < 6) {
            if ((type = this.settings.playerTypes[slot]) != 0) {
                seat = slot;
                // In the paired layout, when slot 4 is empty the slot-2 player sits at seat 3, which
                // is opposite(0).
                if (slot == 2 && stride == 2 && this.settings.playerTypes[4] == 0) {
                    seat = 3;
                }

                Mode player;
                if (!this.hosting && type >= 10) {
                    type = 20;
                }

                switch (type) {
                    case 1:
                        ++this.typeOneCount;
                        player = new HumanPlayer(this, seat, this.view, useKeys);
                        break;
                    case 20:
                        ++this.remoteCount;
                        player = new RemoteMode(this, seat);
                        break;
                    // Any other type becomes a computer player with level type - 10; example: type
                    // 12 gives level 2.
                    default:
                        player = new PathSearch(this, seat, this.settings.penalty, type - 10);
                }

                this.players[this.slotCount++] = player;
            }

            slot += stride;
        }

    }

    private void reset(GameSettings source) {
        // Example: 4 base rows map to marbleCount 10. flags takes settings.penalty, and its bit
        // 2 is read by checkCompleted.
        this.baseRows = Math.min(source.baseRows, maxBaseRows(source.boardSize));
        this.marbleCount = MARBLE_COUNTS[this.baseRows - 3];
        this.flags = source.penalty;
        this.fastPace = source.fastPace;
        this.stopped = false;
        this.paused = false;
        this.grid = new PathFinder();
        // Owners are filled from each player's work board after the grid is set up empty.
        this.grid.setup(this, source.boardSize);
        // The snapshot grid exists only when hosting, so getSnapshot returns null otherwise.
        if (this.hosting) {
            this.snapshot = new PathFinder();
            this.snapshot.setup(this, source.boardSize);
        }

        this.outcome = 0;

        for (int index = 0; index < this.slotCount; ++index) {
            this.completed[index] = false;
            Mode player = this.players[index];
            player.loadBoards();
            this.grid.setOwners(player.side, player.workBoard);
        }

    }

    public final boolean requestPause() {
        // Pausing is only granted in computer-only games or during a redo or undo run. The lock
        // matches the one the worker waits under.
        synchronized (this) {
            if (this.allowsAutoplay() || this.isBusy()) {
                this.phase = 0;
                this.paused = true;
                return true;
            }

            return false;
        }
    }

    /**
     * phase becomes 1 when a redo is possible, so resuming continues through stored moves. A
     * type-1 player is interrupted because the worker does not wait for it but may be blocked
     * inside play().
     */
    public final void wakeWorker() {
        if (this.outcome < 2) {
            Mode player = this.players[this.cursor];
            this.paused = false;
            this.phase = this.canAdvance() ? 1 : 0;
            if (player.getTimeLimit() == 1) {
                player.interrupt();
            }

            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public final boolean restart() {
        this.requestPause();
        // The board goes back to the starting layout. wakeWorker then sets phase 1 when the
        // session can redo.
        this.grid.setup(this, this.settings.boardSize);
        this.session.resetPosition();

        for (int index = 0; index < this.slotCount; ++index) {
            this.completed[index] = false;
            Mode player = this.players[index];
            player.resetWorkBoard();
            this.grid.setOwners(player.side, player.workBoard);
        }

        this.outcome = 0;
        this.phase = 0;
        this.wakeWorker();
        return true;
    }

    public final boolean skipToEnd() {
        this.requestPause();
        this.phase = 0;
        // Remaining records are applied at once without animation, then play resumes.
        this.replayRecords();
        this.wakeWorker();
        return true;
    }

    public final boolean setPhase(int newPhase, boolean pause) {
        // Refused while locked. A forward request in a computer-only game is always taken,
        // becoming 2 (when pausing) or 0 if nothing can be redone. Other nonzero requests need
        // canMove.
        if (!this.isLocked()) {
            if (newPhase >= 0 && this.allowsAutoplay()) {
                if (!this.canAdvance()) {
                    newPhase = pause ? 2 : 0;
                }
            } else if (newPhase != 0) {
                if (!this.canMove(newPhase)) {
                    return false;
                }
            }

            Mode player;
            this.phase = newPhase;
            this.paused = pause;
            if ((player = this.players[this.cursor]) != null) {
                // The interrupt makes a blocked play() return, and notifyAll ends a paused wait,
                // so the new phase takes effect.
                player.interrupt();
            }

            synchronized (this) {
                this.notifyAll();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * stopped and outcome 2 are set before waking the worker, so it leaves its loop instead of
     * taking another turn. join() then waits for it to end.
     */
    public final void stopWorker() {
        if (this.worker != null) {
            this.stopped = true;
            this.outcome = 2;
            this.resumePlayer();

            try {
                this.worker.join();
            } catch (InterruptedException e) {
            }
        }

    }

    public final void endGame() {
        // resumePlayer unblocks the current player and closes the peers before the result is
        // computed.
        this.resumePlayer();
        this.declareResult();
    }

    /**
     * Ends the game. An outcome of 10 or more (an abort) is shown unchanged. Otherwise it is
     * clamped to 2 and then rises to 3 at the first completed player not replaced and to 4 at a
     * second. A single player not replaced left also gives 3.
     */
    private void declareResult() {
        // Example: three players, none replaced, only slot 1 completed, outcome 1. outcome drops
        // to min(1, 2) = 1, slot 1 sets outcome 3, and slot 2 leaves it, giving result 3 for slot
        // 1.
        int slot = -1;
        int remaining = 0;
        this.phase = 0;
        if (this.peers != null) {
            this.peers.closeAll();
            this.peers = null;
        }

        this.paused = true;
        if (this.outcome < 10) {
            this.outcome = Math.min(this.outcome, 2);

            for (int index = 0; index < this.slotCount; ++index) {
                if (!this.isReplaced(index)) {
                    ++remaining;
                    // While no winner is found, slot follows each original player, so with none it
                    // ends on the last one.
                    if (this.outcome <= 2) {
                        slot = index;
                    }

                    if (this.completed[index]) {
                        if (this.outcome > 2) {
                            this.outcome = 4;
                            break;
                        }

                        slot = index;
                        this.outcome = 3;
                    }
                }
            }

            if (this.outcome <= 2 && remaining == 1) {
                this.outcome = 3;
            }
        }

        this.view.showResult(this.outcome, slot);
        if (!this.autoplay && this.settings.autoSave) {
            this.save(null);
        }

    }

    /**
     * Clears paused, interrupts the current player and wakes the worker, then drops all peer
     * connections.
     */
    private void resumePlayer() {
        this.paused = false;
        Mode player;
        if (this.cursor >= 0 && (player = this.getPlayer(this.cursor)) != null) {
            player.interrupt();
        }

        synchronized (this) {
            this.notify();
        }

        if (this.peers != null) {
            this.peers.closeAll();
            this.peers = null;
        }

    }

    private void replaceCurrent() {
        this.replaceWithComputer(this.cursor);
    }

    /**
     * Replaces any player whose type is not 10 with a computer player and keeps the type counters in
     * step.
     */
    public final void replaceWithComputer(int index) {
        Mode player;
        int type;
        if ((type = (player = this.players[index]).getTimeLimit()) != 10) {
            ++this.replacedCount;
            // The replacement is built from the old player, and the counters below follow the old
            // type.
            this.players[index] = new PathSearch(player, this.settings.penalty, this.settings.substitute);
            if (type == 1) {
                --this.typeOneCount;
            } else if (type == 20) {
                --this.remoteCount;
            }
        }

    }

    private void makeCurrentRemote() {
        this.makeRemote(this.cursor);
    }

    /**
     * Only players with a negative replacedType change. A non-remote player becomes remote on the first
     * peer connection, so peers must be non-null here.
     */
    public final void makeRemote(int index) {
        Mode player;
        if ((player = this.players[index]).replacedType >= 0) {
            return;
        } else {
            int type = player.getTimeLimit();
            ++this.replacedCount;
            if (type != 20) {
                RemoteMode remote = new RemoteMode(player);
                remote.setConnection(this.peers.get(0));
                this.players[index] = remote;
                ++this.remoteCount;
                if (type == 1) {
                    --this.typeOneCount;
                }
            } else {
                // An already remote player only needs marking as replaced.
                player.markReplaced();
            }

        }
    }

    private void broadcastSeat(int code, Mode player) {
        if (this.peers != null) {
            this.peers.broadcastFor(code, player);
        }

    }

    private void broadcastName(int code, PacketStream source) {
        if (this.peers != null) {
            String name;
            if (source == null) {
                // Without a source, the joining side sends its bluetoothAddress and the host its
                // bluetoothName.
                name = !this.hosting ? this.board.bluetoothAddress : this.board.bluetoothName;
            } else {
                name = source.name;
            }

            this.peers.broadcastExcept(code, Util.stringToBytes(name), null);
        }

    }

    public final void pollPeers(PacketStream source) {
        if (this.peers != null) {
            this.peers.pollOthers(source);
        }

    }

    public final void handleMessage(int code, byte[] data) {
        if (this.peers != null) {
            this.peers.onMessage(code, data);
        }

    }

    /**
     * The hosting side turns the current player into a computer player. A joining side turns it into a
     * remote player. Once at most one original player remains, the game ends.
     */
    public final void resign() {
        Mode player = this.players[this.cursor];
        int type = player.getTimeLimit();
        if (this.hosting) {
            this.replaceCurrent();
            this.broadcastSeat(9, player);
            if (this.slotCount - this.replacedCount <= 1) {
                this.endGame();
            } else {
                this.showPlayerDialog(0, player);
            }
        } else {
            this.makeCurrentRemote();
            // The player stops polling before the host hears of it, so the substitute's first
            // move is left for the remote player that takes its place.
            player.interrupt();
            if (type == 1) {
                this.broadcastSeat(9, player);
            }

            if (this.slotCount - this.replacedCount <= 1) {
                this.endGame();
            } else {
                this.showPlayerDialog(0, player);
            }
        }

        player.interrupt();
    }

    /**
     * While locked, a named peer on the host is looked up by address and removed. If remove is
     * false, the others get code 10, dialog 2 is shown and the game goes on. Otherwise code 11
     * goes to all peers but the one removed. A joining side shows the dialog for a named player
     * and keeps playing, or sends its own name as code 10.
     */
    public final void finishTurn(boolean abort, String playerName) {
        if (this.isLocked()) {
            PacketStream peer = null;
            if (this.hosting) {
                if (this.peers != null) {
                    if (playerName != null) {
                        if ((peer = this.peers.findByAddress(playerName)) == null) {
                            return;
                        }

                        if (!this.peers.remove(peer)) {
                            this.broadcastName(10, peer);
                            this.showDialog(2, peer.name);
                            return;
                        }
                    }

                    this.peers.broadcastExcept(11, null, peer);
                }
            } else {
                if (playerName != null) {
                    this.showDialog(2, playerName);
                    return;
                }

                this.broadcastName(10, null);
            }

            this.terminatedBy = playerName;
        }

        if (abort) {
            // An outcome of 10 survives declareResult unclamped.
            this.outcome = 10;
        }

        this.endGame();
    }

    private void showPlayerDialog(int code, Mode player) {
        this.showDialog(code, player.title);
    }

    private void showDialog(int index, String prefix) {
        // A prefix, such as a player title or peer name, becomes the first line, above the stored
        // warning lines.
        String[] messages = Labels.WARNING_MESSAGES[index];
        String[] lines;
        if (prefix == null) {
            lines = messages;
        } else {
            lines = new String[messages.length + 1];
            lines[0] = prefix;
            System.arraycopy(messages, 0, lines, 1, messages.length);
        }

        if (lines != null) {
            MessageBox box = new MessageBox(this.board, this.view);
            this.view.showOverlay(box);
            box.setFadeLevel(0);
            box.setHoldTime(500);
            box.showMessages(null, lines);
        }

    }

    /**
     * Saves the session. It is false when no session exists.
     */
    public final boolean save(String name) {
        if (this.session == null) {
            return false;
        } else {
            return this.session.save(this.board, name, this.settings);
        }
    }

    public final PathFinder getSnapshot() {
        if (this.snapshot != null) {
            // Copied on each call, so the caller sees the grid as it is now.
            this.snapshot.copyFrom(this.grid);
        }

        return this.snapshot;
    }

    public final int getSeat(int index) {
        return this.players[index].seat;
    }

    public final int getSide(int index) {
        return this.players[index].side;
    }

    /**
     * Adding 6 keeps the result non-negative. Example: with rotation 2, toLocal(1) = (1 - 2 + 6) %
     * 6 = 5, and toGlobal(5) = 7 % 6 = 1.
     */
    public final int toLocal(int seat) {
        return (seat - this.rotation + 6) % 6;
    }

    public final int toGlobal(int seat) {
        return (seat + this.rotation) % 6;
    }

    /**
     * Example: seats 0 and 3, 1 and 4, 2 and 5 face each other.
     */
    public static int opposite(int seat) {
        return (seat + 3) % 6;
    }

    /**
     * -1 when no player has that seat.
     */
    public final int indexOfSeat(int seat) {
        int index = 0;

        while (true) {
            if (index >= this.slotCount) {
                index = -1;
                break;
            }

            if (this.players[index].seat == seat) {
                break;
            }

            ++index;
        }

        return index;
    }

    /**
     * null when no player has that side.
     */
    public final Mode getPlayerBySide(int side) {
        for (int index = 0; index < this.slotCount; ++index) {
            Mode player;
            if ((player = this.players[index]).side == side) {
                return player;
            }
        }

        return null;
    }

    public final int localCell(int cell) {
        // The cell is split into row and column and mapped into the frame turned by rotation;
        // globalCell maps back.
        return this.grid.toFrame(this.rotation, PathFinder.rowOf(cell), PathFinder.colOf(cell));
    }

    public final int globalCell(int cell) {
        return this.grid.fromFrame(this.rotation, PathFinder.rowOf(cell), PathFinder.colOf(cell));
    }

    public final Mode getPlayer(int index) {
        return this.players[index];
    }

    public static int maxBaseRows(int level) {
        // The cap keeps baseRows - 3 inside MARBLE_COUNTS in reset().
        return Math.min(PathFinder.quarterFor(level) + 1, 5);
    }

    public final boolean isCompleted(int index) {
        return this.completed[index];
    }

    private boolean isReplaced(int index) {
        if (this.players[index].replacedType >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A nonzero phase means a redo or undo run is active.
     */
    public final boolean isBusy() {
        if (this.phase != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canMove(int direction) {
        if (direction > 0) {
            return this.canAdvance();
        } else {
            return this.canRetreat();
        }
    }

    public final boolean canAdvance() {
        if (!this.isLocked() && this.session.canRedo()) {
            return true;
        }
        return false;
    }

    public final boolean canRetreat() {
        if (!this.isLocked() && this.session.canUndo()) {
            return true;
        }
        return false;
    }

    /**
     * True only when hosting with no type-1 and no remote players, so only computer players play.
     */
    public final boolean allowsAutoplay() {
        if (this.hosting && (this.typeOneCount + this.remoteCount == 0)) {
            return true;
        }
        return false;
    }

    /**
     * True while remote players exist and the game has not ended (outcome below 2).
     */
    public final boolean isLocked() {
        if (this.outcome < 2 && this.remoteCount > 0) {
            return true;
        }
        return false;
    }

    public final String getLocalName() {
        return this.board.bluetoothName;
    }
}

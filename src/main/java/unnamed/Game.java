/*
 * Runs one game session of marble moves on a hexagonal board. loadGame builds the players from the
 * settings and can restore a saved history; startGame then replays the recorded moves onto the
 * location map and starts an engine thread whose run loop either asks the side to move for a move
 * or steps through the history. The history cursor in SaveManager is the shared clock: cursor
 * divided by playerCount gives the round, and the remainder gives the side to move. UI calls such
 * as requestMove, requestPause and releaseTurn set the status and waiting fields and notify the
 * engine, which waits on this object. recordMove and undoMove keep each player's cells and the
 * location map in step.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * A game session: holds the players, the board map and the move history, and runs the engine thread
 * that asks the players for moves and replays, undoes or redoes the recorded ones.
 */
public final class Game implements Runnable {

    // marbles per player, indexed by the number of base rows minus 3
    public static final int[] MARBLE_COUNTS = {6, 10, 15};

    private HSBoard board;
    private GameCanvas view;
    private SettingsStore settings;
    private SaveManager store;

    public int playerCount; // includes humans!
    public int gridType;
    public int marblesPerPlayer;
    public int baseRows;
    public int flags;
    public boolean fastPace;

    private int pivot; // the first local player's side, or else the first occupied side
    private int currentSide; // index of the player to move
    public int turn; // number of completed rounds

    // requested replay direction: > 0 redo, < 0 undo, 0 none
    public int status;
    // while true the engine thread waits for input
    private boolean waiting;
    private boolean stopped;
    public int phase; // 2 or more: game stopped or completed

    /**
     * One entry per occupied side, in side order. A resigned player is replaced at the same index,
     * so indexes into finished stay valid.
     */
    private GameState[] players;

    public BoardCoords distances; // location map
    private BoardCoords previousDistances = null;
    /**
     * Count of players replaced by an AI; replayHistory subtracts it from playerCount to find how
     * many original players are still in play.
     */
    private int replacedCount;
    public int humanCount;
    /**
     * Per player index, set once every target cell is filled. The run loop records a finished
     * player's later turns as skipped snapshots.
     */
    private boolean[] finished;

    private Thread thread;
    /**
     * Set once in startGame and true when no human plays; it turns off autosave in the run loop
     * and in showStatus.
     */
    private boolean autoMode;

    /**
     * Builds a fresh SettingsStore from the board's settings when none is given. No engine thread
     * exists until loadGame starts one.
     */
    public Game(HSBoard board, SettingsStore given) {
        this.board = board;
        this.view = this.board.board;
        this.settings = (given == null) ? new SettingsStore(this.board.settings) : given;
        this.thread = null;
    }

    /**
     * Stops any running engine first, so at most one thread runs the loop. A null fileName starts
     * a new game from the settings; if loading a file fails, the method returns before touching
     * players or starting a thread.
     */
    public final void loadGame(String fileName) {
        stopThread();
        store = new SaveManager(this);
        if (fileName != null) {
            if (!store.load(fileName, settings)) {
                return;
            }
        }
        // A negative loaded state is clamped to 0, the running phase.
        this.phase = store.loadedState;
        if (this.phase < 0) {
            this.phase = 0;
        }
        initPlayers();
        if (fileName != null) {
            // Runs after initPlayers, so the restored session applies to players that already
            // exist.
            SaveManager.restoreSession(this, fileName);
        }
        startGame();
    }

    /**
     * The order matters: players and the map are set up before the view attaches, the cursor is
     * rewound so replayHistory re-applies the snapshots from the first, and the thread starts only
     * after that replay, at the restored position.
     */
    private void startGame() {
        status = 0;
        setupSettings(settings);
        this.view.attach(this, settings);
        board.replaceScreen(view);
        // initialise counters for replay
        currentSide = 0;
        turn = 0;
        store.resetCursor();
        replayHistory();

        // Check if all players are automatic
        autoMode = this.noHumanPlayers();

        thread = new Thread(this);
        thread.start(); // engine starts to run
    }

    public final void run() {
        try {
            while (!stopped) {
                // The cursor read at the top of the pass is kept. If a restart, replay or undo
                // moves the cursor while this thread waits or computes, the checks below start the
                // pass again.
                int counter = store.cursor;
                // With 3 players and cursor 7, for example, side 1 is to move in round 2.
                currentSide = counter % playerCount;
                turn = counter / playerCount;
                GameState player = null;
                int cid;
                if (turn > 0) {
                    checkCompleted(false);
                    if (currentSide == 0 && phase == 1) {
                        showStatus();
                    }
                }

                if (phase < 2) {
                    // Autosaves at the start of every fifth round (rounds 5, 10, ...), only for
                    // games with a human player.
                    if (currentSide == 0 && settings.autoSave && !autoMode && turn > 0 && (turn % 5) == 0) {
                        saveGame(null);
                    }
                    // a player who has completed its base skips the turn
                    if (status == 0 && finished[currentSide]) {
                        // A -1 snapshot stands for a skipped turn. Undo and redo skip records with
                        // a negative cid, so they do not apply them as moves.
                        store.snapshot(-1, null);
                        continue;
                    }
                    player = getPlayer(currentSide);
                    // Without a license, the game is aborted once a player of kind 1 is to move in
                    // round 5 or later.
                    if (!BoardUtil.licensed && player.getKind() == 1 && turn >= 5) {
                        this.finish(true);
                    } else {
                        if (!waiting) {
                            // A redo that has reached the end of the history returns to normal
                            // play; if humans take part, the view shows status popup 1.
                            if (status >= 0 && !store.canRedo()) {
                                // Redo reached the end of history. Show status popup or allow human to make move(s)
                                status = 0;
                                if (!this.noHumanPlayers()) {
                                    view.showStatus(1);
                                }
                            } else if (status < 0 && !store.canUndo()) {
                                // Undo requested beyond Start position ...
                                if (!this.noHumanPlayers()) {
                                    // With humans present, an undo past the start holds the engine
                                    // and shows popup 3. A game without humans is switched to redo
                                    // instead.
                                    waiting = true;
                                    view.showStatus(3);
                                } else {
                                    status = 1;
                                }
                            }
                        }
                        view.highlightPlayer(currentSide);
                    }
                }
                if (waiting) {
                    // move is requested or waiting input from User to handle popup
                    if (status != 0) {
                        status = 0;
                        ((Canvas) view).repaint();
                    }
                    // Players of kind 1 are not waited on here; the loop goes straight on to
                    // computeMove for them.
                    if (player == null || player.getKind() != 1) {
                        // waiting and status are read again under the lock, so an earlier
                        // wake-up is not lost
                        synchronized (this) {
                            try {
                                if (waiting && status == 0)
                                    this.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                        if (stopped) {
                            return;
                        }
                        // After waking, a stopped or completed game goes on only for an undo, and
                        // a changed cursor restarts the pass.
                        if (phase >= 2 && status >= 0) {
                            continue;
                        }
                        if (counter != store.cursor) {
                            continue;
                        }
                    }
                }
                // player is null when the phase is 2 or more or the game was aborted; only an undo
                // request continues past this point.
                if (player == null && status >= 0) {
                    continue;
                }
                System.gc(); // try to free some space before starting computation
                if (status == 0) {
                    int lastMove = player.computeMove();
                    if (stopped) {
                        return;
                    }
                    // The game may have been stopped or completed, or the cursor moved, while the
                    // move was being computed; in either case the result is dropped.
                    if (phase >= 2) {
                        continue;
                    }
                    if (counter != store.cursor) {
                        continue;
                    }
                    if (status == 0) {
                        if (lastMove >= 0) {
                            waiting = false;
                        } else {
                            // computation was interrupted; if nobody holds the engine, compute again
                            if (!waiting) {
                                // A negative result means the computation was interrupted. If no
                                // one has set waiting, the player is fetched again (it may have
                                // been replaced by an AI) and asked once more.
                                player = getPlayer(currentSide);
                                lastMove = player.computeMove();
                            }
                        }
                        if (lastMove >= 0) {
                            applyPlayerMove(player, 3); // animate and record the move
                        }
                    }
                }
                // Redo re-applies the next recorded move with flag 1, so it is animated but not
                // recorded a second time. A record with a negative cid is a skipped turn and is
                // not applied.
                if (status > 0) {
                    PathRecord rec;
                    if ((rec = store.redo()) != null) {
                        cid = rec.cid;
                        if (cid >= 0) {
                            player.setPending(player.cellAt(cid), rec.path);
                            applyPlayerMove(player, 1);
                        }
                        continue;
                    }

                    // At the end of the history with no humans, redo becomes demo play: the AI
                    // computes and records a new move. Status 2 stays set, so the demo keeps
                    // moving; any other value drops back to 0 after this one move.
                    if (this.noHumanPlayers()) {
                        // EOF has been reached while automatic redo of history
                        if (player.computeMove() >= 0) {
                            applyPlayerMove(player, 3);
                        }
                        if (status != 2) {
                            status = 0;
                        }
                    }
                    continue;
                } else if (status < 0) {
                    // Undo reopens the game and walks back over skipped records until it reaches a
                    // real move or the start. Each step moves back one side and wraps to the
                    // previous round; with 3 players, side 0 of round 2 becomes side 2 of round 1.
                    phase = 0;
                    PathRecord rec;
                    while ((rec = store.undo()) != null) {
                        if (--currentSide < 0) {
                            turn--;
                            currentSide += playerCount;
                        }
                        if (rec.cid >= 0) {
                            break; // not a skipped round
                        }
                    }
                    if (rec != null) {
                        // animate the undone move
                        undoRecord(store.cursor % playerCount, rec);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Re-applies the snapshots from the cursor onward with flag 0, so nothing is animated or
     * recorded again. It stops at the end of the data, at the start of a round in which a side has
     * completed, or on a decode error, which abandons the rest.
     */
    private void replayHistory() {
        int cid;
        for (;;) {
            // turn briefly holds the raw cursor before it is split into side and round.
            turn = store.cursor;
            currentSide = turn % playerCount;
            turn = turn / playerCount;
            if (turn > 0) {
                checkCompleted(false);
                if (currentSide == 0) {
                    if (phase == 1) {
                        showStatus();
                        break;
                    }
                }
            }
            byte[] b;
            if ((b = store.nextSnapshot()) == null) {
                break;
            }
            try {
                PathRecord rec = PathRecord.decode(this, b);
                GameState player = players[currentSide];
                if ((cid = rec.cid) >= 0) {
                    player.setPending(player.cellAt(cid), rec.path);
                    applyPlayerMove(player, 0);
                }
            } catch (IOException ignore) {
                return; // decoding error - no chance to recover
            }
        }
        if (phase < 2) {
            // When only one original player is left in play (for example 3 players with 2
            // replaced), the result is shown right away.
            if (playerCount - replacedCount <= 1) {
                // a position of single (last human) player has been loaded
                showStatus();
            }
        }
    }

    /**
     * Applies the player's selected move. Bit 0 of purposeFlag animates it, bit 1 records it in the history.
     */
    private void applyPlayerMove(GameState player, int purposeFlag) {
        int cid = player.pendingMove;
        short[] path = player.pendingPath;
        // dst comes from the pending marble index and is used three times: the view animates it,
        // the history stores it, and recordMove uses it.
        int dst = player.valueAt(cid);
        if ((purposeFlag & 1) != 0) {
            view.animate(dst, path);
        }
        if ((purposeFlag & 2) != 0) {
            store.snapshot(dst, path);
        }
        recordMove(player, cid, dst, path, distances);
        // Completion is not checked during round 0.
        if (turn > 0) {
            checkCompleted(true);
        }
        if ((purposeFlag & 1) != 0) {
            // The animation ends only after the map and the completion state have been updated.
            view.endAnimation();
        }
    }

    /**
     * Moves a marble of the player along the path and updates the map. A marble found on the end cell is moved
     * to the previous cell of the path.
     */
    public final void recordMove(GameState player, int src, int dst, short[] path, BoardCoords map) {
        int len = path.length;
        short pos = path[len - 1];
        // owner is the value the map holds at the end cell, negative if the cell is empty. It must
        // be read before map.set overwrites that cell.
        int owner = map.indexOf(pos);
        player.setCell(src, pos); // set new marble's location
        map.set(dst, pos); // update map
        if (owner >= 0) {
            int previous;
            // A one-element path has no previous path cell, so dst is used in its place.
            if (len < 2) {
                previous = dst; // path is composed of single step
            } else {
                previous = path[len - 2];
            }
            // The displaced marble is placed on the cell before the end of the path, in the map
            // and, if found, in its owner's cell list.
            map.link(previous, owner);
            GameState other;
            int index;
            if ((index = (other = getPlayerBySide(owner)).cellAt(pos)) >= 0) {
                other.setCell(index, previous);
            }
        }
    }

    /**
     * Marks the current player as finished when every target cell holds a marble that counts. The
     * scan stops at the first cell that fails.
     */
    private void checkCompleted(boolean moved) {

        GameState player = players[currentSide];
        short[] origins = player.targetCells;
        int sz = origins.length;
        int index = 0;
        // with flags bit 2 set and before a move, any marble fills a target place
        boolean anyMarble = true;
        // When flags has value 2 set, any marble counts, but only for the check made before the
        // side moves. After its own move (moved is true), only marbles of the player's own side
        // count.
        if ((flags & 2) == 0 || moved) {
            anyMarble = false;
        }
        while (index < sz) {
            int cid = distances.indexOf(origins[index]);
            if (cid < 0 || !anyMarble && cid != player.side) {
                break;
            }
            index++;
        }
        if (index >= sz) {
            finished[currentSide] = true;
            // Only a player that has not been replaced raises the phase to at least 1, so a
            // substitute completing its targets does not end the game.
            if (player.replacedKind < 0) {
                phase = Math.max(phase, 1);
            }
        }
    }

    /**
     * Restores the position from before rec for the player at position. src is the index of the
     * marble now on the end cell of the path. The same side's move from one round earlier is
     * passed to the view together with the undone path.
     */
    private void undoRecord(int position, PathRecord rec) {
        view.highlightPlayer(position);
        GameState player = players[position];
        short[] path = rec.path;
        int cid = rec.cid;
        int src = player.cellAt(path[path.length - 1]);
        int last = -1;
        short[] lastPath = null;
        int snapshotId = store.cursor;
        // That earlier move exists only after a full round of history; with 3 players, for
        // example, the cursor must be at least 3.
        if (snapshotId >= playerCount) {
            // the move made one round earlier
            PathRecord prev = store.snapshotAt(snapshotId - playerCount);
            last = prev.cid;
            lastPath = prev.path;
        }
        view.animateAi(cid, path, last, lastPath);
        undoMove(player, src, cid, path, distances);

        // The undone player is no longer finished. The phase is recomputed as 1 if any player that
        // has not been replaced is still finished, and 0 otherwise.
        finished[position] = false;
        phase = 0;
        for (int i = 0; i < playerCount; i++) {
            if (isReplaced(i) || !finished[i]) {
                continue;
            }
            phase = 1;
            break;
        }
        ((Canvas) view).repaint();
    }

    /**
     * Reverts recordMove(): the marble goes back and a displaced marble returns to the end cell of the path.
     */
    public final void undoMove(GameState player, int src, int dst, short[] path, BoardCoords map) {
        int previous;
        int len = path.length;
        short pos = path[len - 1];
        if (len <= 1) { // path is composed of single step
            previous = dst;
        } else {
            previous = path[len - 2];
        }
        // owner is the value the map holds at the previous cell, where recordMove put the
        // displaced marble. It must be read before the mover is moved back.
        int owner = map.indexOf(previous);

        player.setCell(src, dst); // return marble back
        map.set(pos, dst);
        if (owner >= 0) {
            map.link(pos, owner);
            // When previous equals dst (a one-element path), the cell was just set for the
            // returning marble, so it is not cleared.
            if (previous != dst) {
                map.link(previous, -1);
            }
            GameState other;
            int index;
            if ((index = (other = getPlayerBySide(owner)).cellAt(previous)) >= 0) {
                other.setCell(index, pos);
            }
        }
    }

    /**
     * This method is called when user enters new game settings and starts game, also when it is loaded.
     */
    private void initPlayers() {

        boolean keyInput = settings.keyInput;
        gridType = BoardCoords.gridTypeOf(settings.boardSize, settings.baseRows);
        playerCount = 0;
        replacedCount = 0;
        int first = -1;
        pivot = -1;
        humanCount = 0;
        // small grids use every second side only
        int inc = (gridType > 3) ? 1 : 2;
        // The first pass counts players and picks the pivot: the first side with mode 1, otherwise
        // the first occupied side.
        for (int i = 0; i < 6; i += inc) {
            byte mode;
            if ((mode = settings.playerTypes[i]) != 0) {
                playerCount++;
                if (pivot < 0 && (mode == 1)) {
                    pivot = i;
                } else if (first < 0) {
                    first = i;
                }
            }
        }
        if (pivot < 0) {
            pivot = first;
        }
        players = new GameState[playerCount];
        finished = new boolean[playerCount];
        // playerCount is reset and reused as the fill index of the second pass, so it ends at the
        // same count.
        playerCount = 0;
        for (int i = 0; i < 6; i += inc) {
            byte mode;
            if ((mode = settings.playerTypes[i]) == 0) {
                continue;
            }
            int side = i;
            // A small grid offers sides 0, 2 and 4. When side 4 is empty, the player at side 2 is
            // placed at side 3 instead.
            if (i == 2 && inc == 2) {
                if (settings.playerTypes[4] == 0) {
                    side = 3; // two players: use the opposite side
                }
            }
            GameState player;
            switch (mode) {
                case 1:
                    humanCount++;
                    player = new GameSession(this, side, view, keyInput);
                    break;
                default:
                    // Any mode other than 1 becomes an AI, with mode minus 10 as its last
                    // argument; mode 12, for example, passes 2.
                    player = new BeamSearcher(this, side, settings.penalty, mode - 10);
                    break;
            }
            players[playerCount++] = player;
        }
    }

    private void setupSettings(SettingsStore settings) {
        // Base rows are capped by what the board size allows, then looked up in MARBLE_COUNTS; 4
        // rows, for example, give 10 marbles. The table covers only 3 to 5 rows.
        baseRows = Math.min(settings.baseRows, Game.maxBaseRows(settings.boardSize));
        marblesPerPlayer = MARBLE_COUNTS[baseRows - 3];
        flags = settings.penalty;
        fastPace = settings.fastPace;
        stopped = false;
        waiting = false;

        // Builds new maps and writes each player's initial cells into the location map. It must
        // run after initPlayers, because it reads players and finished.
        distances = new BoardCoords();
        distances.init(this, settings.boardSize);
        previousDistances = new BoardCoords();
        previousDistances.init(this, settings.boardSize);
        phase = 0;
        for (int i = 0; i < playerCount; i++) {
            finished[i] = false;
            GameState player = players[i];
            player.loadInitial();
            distances.setCells(player.side, player.cells);
        }
    }

    /**
     * Holds the engine by clearing status and setting waiting, but only when no human plays or a
     * replay request is pending. Returns whether the pause was set.
     */
    public final boolean requestPause() {
        synchronized (this) {
            if (this.noHumanPlayers() || this.hasPendingAction()) {
                status = 0;
                waiting = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Resumes the engine after a pause. status becomes 1 (redo) when the history has moves ahead,
     * and 0 otherwise. Does nothing once the phase is 2 or more.
     */
    public final void releaseTurn() {
        if (phase >= 2) {
            return;
        }
        GameState player = players[currentSide];
        waiting = false;
        status = hasNextMove() ? 1 : 0;
        if (player.getKind() == 1) {
            player.onChange();
        }
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Pauses, rewinds the map, the cursor and every player to the start, then resumes. If the
     * history has moves ahead, releaseTurn sets status 1 and the engine replays them.
     */
    public final boolean restartGame() {
        requestPause();

        // reset my fields
        distances.init(this, settings.boardSize);
        store.resetCursor();
        // ... and players

        for (int i = 0; i < playerCount; i++) {
            finished[i] = false;
            GameState player = players[i];
            player.restoreState();
            distances.setCells(player.side, player.cells);
        }
        phase = 0;
        status = 0;

        releaseTurn();
        return true;
    }

    public final boolean replayAll() {
        requestPause();
        status = 0;
        replayHistory();
        releaseTurn();
        return true;
    }

    /**
     * status is positive for redo and negative for undo. With no humans, a forward request with
     * nothing left to redo becomes 2 (keep playing) when waiting, and 0 otherwise. In other cases
     * a direction with nothing to step to is refused and false is returned without changing
     * anything.
     */
    public final boolean requestMove(int status, boolean waiting) {
        boolean enabled = true;
        if (status >= 0 && this.noHumanPlayers()) {
            if (!hasNextMove()) {
                status = waiting ? 2 : 0;
            }
        } else if (status != 0) {
            enabled = canMove(status);
        }
        if (enabled) {
            this.status = status;
            this.waiting = waiting;
            GameState player;
            if ((player = players[currentSide]) != null) {
                player.onChange();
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
     * Sets stopped and phase 2, wakes the engine and joins it, so the caller goes on only after
     * run has returned. Does nothing when no thread was started.
     */
    public final void stopThread() {
        if (thread != null) {
            stopped = true;
            phase = 2;
            wakeThread();
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Evaluates the final phase and the winner among the players still in play, then shows the result.
     */
    private void showStatus() {
        int winner = -1;
        int activeCount = 0;
        this.status = 0;
        this.waiting = true;
        // Phase 10, set by finish on abort, is passed to the view unchanged.
        if (phase < 10) {
            // Among players that have not been replaced, the winner starts as the last active one.
            // A first finished player sets phase 3 and becomes the winner; a second one sets phase
            // 4 and ends the scan.
            phase = Math.min(phase, 2);
            for (int i = 0; i < playerCount; i++) {
                if (isReplaced(i)) {
                    continue;
                }
                activeCount++;
                if (phase <= 2) {
                    winner = i;
                }
                if (finished[i]) {
                    if (phase > 2) {
                        phase = 4;
                        break;
                    }
                    winner = i;
                    phase = 3;
                }
            }
            // If only one active player remains, that player is the winner with phase 3.
            if (phase <= 2 && activeCount == 1) {
                phase = 3;
            }
        }
        view.showPhase(phase, winner);
        if (!autoMode && settings.autoSave) {
            saveGame(null);
        }
    }

    /**
     * Clears waiting, so the loop does not wait again, and tells the current player about the
     * change before notifying the waiting engine.
     */
    private void wakeThread() {
        waiting = false;
        GameState player;
        if (currentSide >= 0 && (player = getPlayer(currentSide)) != null) {
            player.onChange();
        }
        synchronized (this) {
            this.notify();
        }
    }

    private void replaceCurrent() {
        replacePlayerWithAi(currentSide);
    }


    /**
     * Wraps the player at position in an AI at the substitute level from the settings. A player
     * already of kind 10 is left unchanged. Replacing a kind-1 player lowers humanCount.
     */
    public final void replacePlayerWithAi(int position) {
        GameState oldPlayer = players[position];
        int oldKind = oldPlayer.getKind();
        if (oldKind != 10) {
            replacedCount++;
            players[position] = new BeamSearcher(oldPlayer, settings.penalty, settings.substitute);
            if (oldKind == 1) {
                --humanCount;
            }
        }
    }

    public final void resignCurrent() {
        // The old player object is kept so that its name goes into the dialog and it receives
        // onChange after the replacement.
        GameState player = players[currentSide];
        replaceCurrent();
        // When no human is left, the turn ends and the result is shown at once.
        if (humanCount <= 0) {
            // no human player left
            endTurn();
        } else {
            showPlayerDialog(0, player);
        }
        player.onChange();
    }

    public final void finish(boolean abort) {
        if (abort) {
            phase = 10;
        }
        endTurn();
    }

    private void endTurn() {
        wakeThread();
        showStatus();
    }

    private void showPlayerDialog(int status, GameState player) {
        showDialog(status, player.name);
    }

    /**
     * When a prefix is given, it becomes the first line, before the message lines of that index;
     * two message lines, for example, become three.
     */
    private void showDialog(int index, String prefix) {
        String[] lines = Labels.replacedMessage[index];
        String[] text;
        if (prefix == null) {
            text = lines;
        } else {
            int count = lines.length;
            text = new String[count + 1];
            text[0] = prefix;
            System.arraycopy(lines, 0, text, 1, count);
        }
        if (text == null) {
            return;
        }
        MessagePopup popup = new MessagePopup(board, view);
        view.showPopup(popup);
        // The popup is given a hold time of 500.
        popup.setHoldTime(500);
        popup.show(null, text);
    }

    /**
     * Returns false when no game has been loaded yet. A null name is what the autosave calls pass.
     */
    public final boolean saveGame(String newName) {
        if (store == null) {
            return false;
        }
        return store.save(board, newName, settings);
    }

    /**
     * Refills the spare map from the current one on each call and returns that same object.
     */
    public final BoardCoords getPreviousDistances() {
        if (previousDistances != null) {
            previousDistances.copyFrom(distances);
        }
        return previousDistances;
    }

    public final int getSeat(int position) {
        return players[position].seat;
    }

    public final int getSide(int index) {
        return players[index].side;
    }

    public final int relativeSide(int side) {
        // Rotates sides so that the pivot becomes side 0; adding 6 keeps the result non-negative.
        // With pivot 4, side 1 gives 3, and absoluteSide(3) gives 1 back.
        return (side - pivot + 6) % 6;
    }

    public final int absoluteSide(int side) {
        return (side + pivot) % 6;
    }

    public static int opposite(int side) {
        return (side + 3) % 6;
    }

    /**
     * Returns -1 when no player has that seat.
     */
    public final int indexOfSeat(int side) {
        for (int index = 0; index < this.playerCount; index++) {
            if (players[index].seat == side) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns null when no player sits on that side.
     */
    public final GameState getPlayerBySide(int side) {
        for (int index = 0; index < playerCount; index++) {
            GameState source;
            if ((source = players[index]).side == side) {
                return source;
            }

        }
        return null;
    }

    /**
     * Translates a cell between board coordinates and pivot-relative ones; globalCell goes the
     * other way.
     */
    public final int localCell(int cid) {
        return distances.forwardDistance(pivot, BoardCoords.rowOf(cid), BoardCoords.colOf(cid));
    }

    public final int globalCell(int cid) {
        return distances.backwardDistance(pivot, BoardCoords.rowOf(cid), BoardCoords.colOf(cid));
    }

    public final GameState getPlayer(int position) {
        return players[position];
    }

    public static int maxBaseRows(int boardSize) {
        // One more than the board's ring, capped at 5; a ring of 3, for example, gives 4.
        return Math.min(BoardCoords.ringOf(boardSize) + 1, 5);
    }

    public final boolean isFinished(int index) {
        return finished[index];
    }

    private boolean isReplaced(int index) {
        // A replacedKind of 0 or more marks a player that has been replaced by an AI.
        return players[index].replacedKind >= 0;
    }

    public final boolean noHumanPlayers() {
        if (humanCount == 0) {
            return true;
        }
        return false;
    }

    public final boolean hasPendingAction() {
        if (status != 0) {
            return true;
        }
        return false;
    }

    public final boolean canMove(int direction) {
        if (direction > 0) {
            return hasNextMove();
        } else {
            return hasPreviousMove();
        }
    }

    public final boolean hasNextMove() {
        return store.canRedo();
    }

    public final boolean hasPreviousMove() {
        return store.canUndo();
    }
}

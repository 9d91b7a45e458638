/*
 * Runs a turn-based board game on its own thread, with undo and redo. start restores or creates a
 * MoveHistory, builds the players from the seat settings, configures a fresh BoardState, replays
 * the recorded plies onto it and then starts run. run works out the current player and round from
 * the history's ply count. It then records an empty ply for a passed player, or asks the player to
 * decide, redoes a recorded ply or undoes back to the last real move, as mode selects. applyPath
 * and unapplyPath keep board owners and each Player's token squares in step, including tokens
 * swapped with another player. Calls from other threads (halt, resumeGame, requestMode, stop)
 * change waiting and mode and wake the loop through this object's monitor.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import java.io.IOException;

//====================================================================
// Game loop: runs the moves of all players, with undo and redo
//====================================================================

public final class GameLoop implements Runnable
{
    /**
     * Indexed by sizeLevel - 3 in configure, so size levels 3, 4 and 5 give 6, 10 and 15 tokens
     * per player.
     */
    public static final int[] TOKEN_COUNTS = { 6, 10, 15 };
    
    private HSBoard board;
    public BoardState boardState;
    /**
     * Second board that getPreviewState refills from boardState on every call, so a caller can try
     * moves without touching the live board.
     */
    private BoardState previewState = null;
    private GameView view;
    private GameSettings settings;
    private MoveHistory history;
    
    public int playerCount;    // number of participants in current game
    public int boardSize;        // board size
    public int tokenCount;     //number of tokens per player
    public int sizeLevel;
    public int moveFlags;
    public boolean extraFlag;
    private boolean noHumans;

    /**
     * setupPlayers sets this to the first human seat, or else to the first occupied seat;
     * relativeSeat, absoluteSeat and the count methods rotate seats by it modulo 6.
     */
    private int seatOffset;       // offset of prime seat index from initial
    private int currentPlayer;    // index of current Player
    public int round;           // ordinal of current move
    /**
     * Value 2 is set by requestMode for automatic stepping with no humans: redo keeps asking the
     * player for moves once the redo stack is empty.
     */
    public int mode;               // > 0: redo, < 0: undo, zero: advance
    private int replacedCount;    // number of players replaced by the computer

    public int humanCount;
    /**
     * Per-player flag set by updatePassed once every target is filled; in normal play a passed
     * player gets an empty ply (-1) recorded instead of a move.
     */
    private boolean[] passed;
    /**
     * While true the loop parks on this object's monitor; halt and updatePhase set it, and
     * resumeGame, wakeLoop and requestMode clear or reset it.
     */
    private boolean waiting;
    /**
     * Checked at the top of each loop pass and after each blocking call, so that stop makes run
     * return.
     */
    private boolean stopRequested;
    /**
     * 0 while playing, at least 1 once a player with a negative rank has passed, 2 or more when
     * play is over, and 10 after finish(true); from 2 on, run no longer asks players for moves.
     */
    public int phase;

    // Array of players, by seating order
    private Player[] players;

    private Thread thread;
    
        
    /**
     * The view is the board's store; null settings are replaced by settings built from the board's
     * profile. No thread starts until start.
     */
    public GameLoop(HSBoard board, GameSettings settings)
    {
        this.board = board;
        this.view = this.board.store;
        this.settings = (settings != null) 
                        ? settings : new GameSettings(this.board.profile);
        this.thread = null;
    }


    public final void start(String historyData)
    {
        // Ends any earlier loop thread first, so only one thread runs the loop on this object.
        stop();
        
        history = new MoveHistory(this);
        if (historyData != null)
        {
            // A failed restore is logged and the game is not started. A saved phase below zero is
            // clamped to 0.
            if (!history.restore(historyData, settings))
            {
                HSBoard.log("Error restoring history !!!");
                return;
            }
        }
        phase = history.savedPhase;
        if (phase < 0) phase = 0;
        
        // Players must exist before the saved data is applied, and startGame needs them to place
        // their tokens.
        setupPlayers();
        if (historyData != null)
        {
            MoveHistory.applySaved(this, historyData);
        }
        startGame();
    }

    
    private void startGame()
    {
        // configure builds the boards from the players, history is rewound, and every recorded ply
        // is then reapplied without repaint; the thread is started last, so run begins on the
        // replayed position.
        mode = 0;
        
        configure(settings);
        view.init(this, settings);
        board.setScreen(view);
        currentPlayer = 0;
        round = 0;
        history.rewind();
        replayHistory();

        noHumans = noHumanPlayers();
        thread = new Thread(this);
        thread.start();
        
        // RUN the game
    }
    
    
    /**
     * Each pass derives the turn from history: with 3 players and plyCount 7, player 1 is to move
     * in round 2. The pass then applies one step (a new move, a redo or an undo) or parks the
     * thread until it is woken.
     */
    public final void run()
    {
        try
        {
            int plyCount;
            while (true)
            {
                if (stopRequested) return;

                plyCount = history.plyCount;
                currentPlayer = plyCount % playerCount;
                round = plyCount / playerCount;
                Player p = null;
                // Passes are only checked from round 1 on. A pending end (phase 1) is settled only
                // when player 0 is due, so the round in progress is played out.
                if (round > 0)
                {
                    updatePassed(false);
    
                    if (currentPlayer == 0 && phase == 1)
                    {
                        updatePhase();
                    }
                }
                if (phase < 2)
                {
                    if (currentPlayer == 0 && 
                        settings.autoSave && !noHumans)
                    {
                        // Autosaves at the start of every fifth round when a human plays, e.g.
                        // rounds 5, 10, 15.
                        if ((round > 0) && (round % 5 == 0))
                        {
                            saveHistory(null);
                        }
                    }
                    // A passed player in normal play gets an empty ply, so the ply count, and with
                    // it the turn order, moves on.
                    if (mode == 0 && passed[currentPlayer])
                    {
                        history.add(-1, null);
                        continue;
                    }
                    p = playerByIndex(currentPlayer);
                    // Outside the full version, a type 1 player reaching round 5 ends the game
                    // through finish(true), which sets phase 10.
                    if (!Config.fullVersion &&
                        (p.getType() == 1) && round >= 5)
                    {
                        finish(true);
                    }
                    else 
                    {
                        if (!waiting)
                        {
                            // At the end of the redo stack the loop falls back to normal play;
                            // status 1 is shown only when a human plays.
                            if (mode >= 0 && !history.canRedo())
                            {
                                mode = 0;
                                if (!noHumanPlayers())
                                {
                                    view.showStatus(1);
                                }
                            }
                            else if (mode < 0 && !history.canUndo())
                            {
                                // Undo has reached the start: with only computers the loop
                                // switches to redo, otherwise it parks and shows status 3.
                                if (noHumanPlayers()) mode = 1;
                                else
                                {
                                    waiting = true;
                                    view.showStatus(3);
                                }
                            }
                        }
                        view.setCurrentPlayer(currentPlayer);
                    }
                }
                if (waiting)
                {
                    // Any pending step is cleared so the wait below actually holds.
                    if (mode != 0)
                    {
                        mode = 0;
                        view.repaint();
                    }
                    // A type 1 player is not parked here; it goes on to decide below. waiting
                    // and mode are read again under the lock, so an earlier wake-up is not lost.
                    if (p == null || p.getType() != 1)
                    {
                        synchronized (this)
                        {
                            try { if (waiting && mode == 0) wait(); } 
                            catch (InterruptedException e) {}
                        }
                        if (stopRequested) return;
                        // After waking, the pass restarts if the game ended (unless undoing) or a
                        // ply was added meanwhile, because currentPlayer and round are then stale.
                        if ((phase >= 2 && mode >= 0) || 
                            plyCount != history.plyCount)
                        {
                            continue;
                        }
                    }
                }
                if (p != null || mode < 0)
                {
                    System.gc();
                    
                    if (mode == 0)
                    {
                        // A non-negative result is the chosen move staged on the player; a
                        // negative one means no move yet.
                        int pos = p.decide();
                        if (stopRequested) return;
                        
                        // Check to be sure that current player
                        // hasn't changed in the meanwhile. 
                        // That also double checks that game 
                        // is not at end while we're waiting.
                        // If player could not decide,
                        // then start waiting for his move
                        // and enable timer display
                        if (phase >= 2 || plyCount != history.plyCount)
                        {
                            continue;
                        }
                        if (mode == 0)
                        {
                            // With no move and not already waiting, decide is asked once more of
                            // the player now in the seat, which replacePlayer may have swapped in
                            // meanwhile.
                            if (pos >= 0) waiting = false;
                            else if (!waiting)
                            {
                                p = playerByIndex(currentPlayer);
                                pos = p.decide();
                            }
                            if (pos >= 0)
                            {
                                // repaint and add to history
                                applyMove(p, 3);
                            }
                        }
                    }
                    if (mode > 0)
                    {
                        MoveRecord rec;
                        if ((rec = history.redo()) != null)
                        {
                            int pos;
                            // A negative recorded position is a pass and is consumed without a
                            // board change; a real move is staged from the record and applied with
                            // repaint only, since the ply is already in history.
                            if ((pos = rec.position) >= 0)
                            {
                                p.setMove(p.indexOf(pos), rec.path);
                                // repaint only
                                applyMove(p, 1);
                            }
                        }
                        else if (noHumanPlayers())
                        {
                            // mode = 2 means "Step in Automatic Mode"
                            // that is, we are stepping but still
                            // hitting player for a move
                            if (p.decide() >= 0)
                                applyMove(p, 3);
                            // Mode 2 keeps stepping automatically; any other mode returns to
                            // normal play after this one move.
                            if (mode != 2) mode = 0;
                        }
                    }
                    else if (mode < 0)
                    {
                        MoveRecord rec;
                        
                        // Undo pops plies, stepping player and round back, until one with a real
                        // move. With 3 players at player 0 in round 2, popping a pass and then a
                        // move ends at player 1 in round 1.
                        phase = 0;
                        while ((rec = history.undo()) != null)
                        {
                            currentPlayer--;
                            if (currentPlayer < 0)
                            {
                                round--;
                                currentPlayer += playerCount;
                            }
                            if (rec.position >= 0) break;
                        }
                        
                        if (rec != null)
                        {
                            // After the pops, plyCount modulo playerCount is the player of the ply
                            // just removed.
                            unapplyMove(history.plyCount % playerCount, rec);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception ends the loop thread after logging the round and the player to move.
            HSBoard.log("Game Run Exception : " 
                        + e.toString() + "\nMove Count =" + (round + 1)
                        + "  Who Moves = " + currentPlayer);
            e.printStackTrace();
        }
    }
    
    
    private void replayHistory()
    {
        // Reads history records one by one and applies them with flags 0, so there is no repaint
        // and nothing is recorded again. It stops at the end of the records, on a read error, or
        // when a pending end is settled at a round start.
        for (;;)
        {
            // round briefly holds the ply count before it is split into player and round.
            round = history.plyCount;
            currentPlayer = round % playerCount;
            round = round / playerCount;
            if (round > 0)
            {
                updatePassed(false);
                if (currentPlayer == 0 && phase == 1)
                {
                    updatePhase();
                    break;
                }
            }
            byte[] record;
            if ((record = history.nextRecord()) == null)
            {
                break;
            }
            
            try
            {
                MoveRecord rec = MoveRecord.read(this, record);
    
    
                Player p = players[currentPlayer];
                
                int pos;
                if ((pos = rec.position) >= 0) 
                {
                    p.setMove(p.indexOf(pos), rec.path);
                    applyMove(p, 0);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
        }
        // If at most one player has not been replaced by the computer, updatePhase declares the
        // end at once.
        if (phase < 2 && playerCount - replacedCount <= 1)
        {
            updatePhase();
        }
    }

    
    // flags: 1 = repaint, 2 = add to history
    private void applyMove(Player p, int flags)
    {
        // Takes the move staged on p: moveToken is a token index and finalPos is that token's
        // current square, while the path's last entry is where it ends. The same square and path
        // go into history, so redo and undo can rebuild the move.
        int pos = p.moveToken;
        short[] tokens = p.movePath;
        int finalPos = p.positionOf(pos);
        
        if ((flags != 0) && (flags & 1) != 0)
        {
            view.showMove(finalPos, tokens);
        }
        
        if ((flags != 0) && (flags & 2) != 0)
        {
            // The ply being recorded must belong to currentPlayer; a mismatch is only logged and
            // the move is still recorded.
            if (history.plyCount % playerCount != currentPlayer)
            {
                HSBoard.log("Make Move: invalid Player order "
                            + history.plyCount % playerCount + ", expected " + currentPlayer);
            }
            history.add(finalPos, tokens);
        }
        // The board changes in every case, including replay with flags 0.
        applyPath(p, pos, finalPos, tokens, boardState);

        if (round > 0)
        {
            // moved=true makes updatePassed count only the mover's own tokens on its targets,
            // whatever moveFlags holds.
            updatePassed(true);
        }
        
        if ((flags != 0) && (flags & 1) != 0)
        {
            view.endMove();
        }
    }
    
        
    public final void applyPath(Player p, int startPos, int finalPos,
                                short[] tokens,
                                BoardState b)
    {
        // Moves p's token from square finalPos to the path's last square. swap is the
        // destination's owner before the move; if it is set, that player's token is put on the
        // path's second-to-last square, or on the origin square for a one-square path. For
        // example, a path {a, b} onto an occupied b sends the occupant to a.
        int tlen = tokens.length;
        short token = tokens[tlen - 1];
        int swap = b.ownerAt(token);
        
        p.setPosition(startPos, token);

        // The origin square must belong to p's side; a mismatch is only logged and the move goes
        // ahead.
        if (b.ownerAt(finalPos) != p.boardPos)
        {
            HSBoard.log("ApplyPath: Invalid owner  " 
                        + b.ownerAt(finalPos)
                        + '\n' + "      Row " + BoardState.row(finalPos)
                        + "       , column " + BoardState.column(finalPos)
                        + '\n' + "      Player index = "
                        + p.index
                        + '\n' + "      PlyCount " + history.plyCount
                        + '\n' + "      Move No " + (round + 1)
                        + '\n' + "      Who Moves = " + currentPlayer
                        + '\n' + "      Player Index = " + p.index
                        + '\n' + "      Player BrdPos = " + p.boardPos);
            HSBoard.log("Player tokens: ");
        
            short[] ptokens = p.tokens;
            short t;
            for (int i = 0; i < tokenCount; ++i)
            {
                t = ptokens[i];
                System.out 
                      .print(" " + Integer.toHexString(t));
            }
            HSBoard.log("<<--->>");
        }
        
        b.move(finalPos, token);
        if (swap >= 0)
        {
            int sw = finalPos;
            if (tlen >= 2) sw = tokens[tlen - 2];
            b.setOwner(sw, swap);
            
            Player sp = playerAtPos(swap);
            int index;
            // The swapped player's entry is found by its old square, which is the path's last
            // entry, and set to its new square.
            if ((index = sp.indexOf(token)) >= 0)
            {
                sp.setPosition(index, sw);
            }
            else
            {
                HSBoard.log("ApplyPath: Invalid swap position: "
                            + Integer.toHexString(sw)
                            + '\n' + "      Swapped Player Index "
                            + sp.index
                            + '\n' + "      Swapped Player BrdPos"
                            + sp.boardPos
                            + '\n' + "      plyCount " + history.plyCount
                            + '\n' + "      Move No " + (round + 1)
                            + '\n' + "      Who Moves = " + currentPlayer
                            + '\n' + "      Player Index = " + p.index
                            + '\n' + "      Player BrdPos = " + p.boardPos);
                            
                HSBoard.log(" Swapped Player Tokens: ");
                short t;
                short[] ptokens = sp.tokens;
                for (int i = 0; i < tokenCount; ++i)
                {
                    t = ptokens[i];
                    System.out.print(Integer.toHexString(t) + "  " );
                }
                HSBoard.log("<>");
            }
        }
    }
    
    // Marks the current player as passed when all his targets are taken
    private void updatePassed(boolean moved)
    {
        // Walks p's targets and stops at the first empty one, or, when occupy is set, at the first
        // one held by another side; reaching the end marks the player passed. With moveFlags bit 2
        // set and no move just made, targets filled by any side count.
        Player p = players[currentPlayer];
        short[] dests = p.targets;
    
        int dlen = dests.length;
        int di, dc, pos;
        boolean occupy = 
              ((moveFlags & 2) == 0 || moved);
    
        int side = p.boardPos;
        for (di = 0; di < dlen; ++di)
        {
            pos = dests[di];
    
            dc = boardState.ownerAt(pos);
    
            if (dc < 0) break;
            if (occupy && dc != side) break;
        }
        if (di >= dlen)
        {
            passed[currentPlayer] = true;
            // A passed player whose rank is negative raises phase to at least 1, so run settles
            // the end at the next round start.
            if (p.rank < 0)
            {
                phase = Math.max(phase, 1);
            }
        }
    }
    
    private void unapplyMove(int plrIdx, MoveRecord rev)
    {
        view.setCurrentPlayer(plrIdx);
        Player p = players[plrIdx];
        short[] tokens = rev.path;
        int pos = rev.position;
        // rev.position is the square the token left and the path's last entry is where it stands
        // now, so startPos is the index of the token found there.
        int startPos = p.indexOf(tokens[tokens.length - 1]);
        
        if (plrIdx != currentPlayer)
        {
            HSBoard.log("DEAPPLY PATH: Invalid player order :" 
                        + plrIdx + " ,expected  " + currentPlayer);
            HSBoard.log("Player tokens: ");
            short[] ptokens = p.tokens;
            short t;
            for (int i = 0; i < tokenCount; ++i)
            {
                t = ptokens[i];
                System.out.print(" " + Integer.toHexString(t));
            }
            HSBoard.log("");
        }
            
        if (startPos < 0)
        {
            HSBoard.log("Starting Position = " 
                        + Integer.toHexString(pos));
            HSBoard.log("Path = " + tokens);
            if (tokens != null) {
                HSBoard.log("Path[0] = " 
                            + Integer.toHexString(tokens[0]));
            }
            HSBoard.log("Hist " + history.plyCount);
            short t;
            short[] ptokens = p.tokens;
            for (int i = 0; i < tokenCount; ++i)
            {
                t = ptokens[i];
                System.out
                      .print(" " + Integer.toHexString(t));
            }
            HSBoard.log("<<--->>");
        }

        int ppos = -1;
        short[] pptokens = null;
        int ply;
        // The same player's previous ply exists only once plyCount reaches playerCount; e.g. with
        // 3 players and plyCount 4 it is record 1. The view uses it as context for the undo.
        if ((ply = history.plyCount) >= playerCount)
        {
            MoveRecord prev = history.get(ply
                                              - playerCount);
            ppos = prev.position;
            pptokens = prev.path;
        }
        view.showUndo(pos, tokens, ppos, pptokens);

        unapplyPath(p, startPos, pos, tokens, boardState);
        // After the undo this player no longer counts as passed; phase becomes 1 only if some
        // player with a negative rank is still passed.
        passed[plrIdx] = false;
        phase = 0;
        for (int i = 0; i < playerCount; ++i)
        {
            if (!isActive(i) && passed[i])
            {
                phase = 1;
                break;
            }
        }
        view.repaint();
    }
    
    public final void unapplyPath(Player p, int startPos, int pos,
                                  short[] tokens,
                                  BoardState b)
    {
        // Reverses applyPath. sw is the square where a swapped occupant was put (second-to-last
        // path square, or pos for a one-square path), and its owner is read before b.move changes
        // the owners.
        int tlen = tokens.length;
        short token = tokens[tlen - 1];
        int sw = pos;
        if (tlen > 1) sw = tokens[tlen - 2];
        int swap = b.ownerAt(sw);
        
        p.setPosition(startPos, pos);
        b.move(token, pos);
        
        if (swap >= 0)
        {
            // The swapped player goes back to the destination square, and an intermediate sw is
            // emptied.
            b.setOwner(token, swap);
            if (sw != pos)
                b.setOwner(sw, -1);
            
            Player sp = playerAtPos(swap);
            int index;
            // The swapped token is found by its square sw and its entry set back to the
            // destination square.
            if ((index = sp.indexOf(sw)) >= 0)
            {
                sp.setPosition(index, token);
            }
            else
            {
                HSBoard.log("DEAPPLY PATH: Invalid swap position: "
                            + Integer.toHexString(sw)
                            + '\n' + "      Swapped Player Index "
                            + sp.index
                            + '\n' + "      Swapped Player BrdPos"
                            + sp.boardPos
                            + '\n' + "      plyCount " + history.plyCount
                            + '\n' + "      Move No " + (history.plyCount / playerCount + 1)
                            + '\n' + "      Who Moves = " + currentPlayer
                            + '\n' + "      Player Index = " + p.index
                            + '\n' + "      Player BrdPos = " + p.boardPos);
                HSBoard.log(" Swapped Player Tokens: ");
                short t;
                short[] ptokens = sp.tokens;
                for (int i = 0; i < tokenCount; ++i)
                {
                    t = ptokens[i];
                    System.out.print(Integer.toHexString(t) + "  ");
                }
                
                HSBoard.log("<<--->>");
            }
        }
    }
    
    
    
    private void setupPlayers()
    {
        // Scans six seats, using only seats 0, 2 and 4 on boards of size 3 or less. The first pass
        // counts the players and picks seatOffset, the second builds them in seat order.
        boolean autoPlay = settings.autoPlay;
    
        boardSize = BoardState.sizeOf(settings.boardType, settings.size);
        playerCount = 0;
        replacedCount = 0;
        seatOffset = -1;
        int defSlot = -1;
        humanCount = 0;
        int slotStep;
        
        slotStep = boardSize > 3 ? 1 : 2;
    
        int s;
        byte p;
        
        for (s = 0; s < 6; s += slotStep)
        {
            if ((p = settings.seats[s]) == 0) continue;
            playerCount++;
            if (seatOffset < 0 && p == 1) seatOffset = s;
            else
            {
                if (defSlot < 0) defSlot = s;
            }
        }
        if (seatOffset < 0)
            seatOffset = defSlot;
    
        players = new Player[playerCount];
        passed = new boolean[playerCount];
        playerCount = 0;
    
        for (s = 0; s < 6; s += slotStep)
        {
            if ((p = settings.seats[s]) == 0) continue;
            
            // On small boards seat 2 plays from seat 3 when seat 4 is empty
            int slot = s;
            if ((s == 2) && (slotStep == 2) 
                && (settings.seats[4] == 0))
            {
                slot = 3;
            }
            
            Player player;
            // Seat value 1 is a human; any other non-zero value is a computer whose level is the
            // value minus 10, so 12 gives level 2.
            switch(p)
            {
                case 1:
                    ++humanCount;
                    player = new HumanPlayer(this, slot, view,
                                         autoPlay);
                    break;
                    
                default:
                    player = new ComputerPlayer(
                                      this, slot, 
                                      settings.moveFlags,
                                      (p - 10));
                    break;
            }
            players[playerCount++] = player;
        }
    }
    
    private void configure(GameSettings settings)
    {
        // sizeLevel is capped by the board type's maxPlayers and must fall in 3 to 5 to index
        // TOKEN_COUNTS.
        sizeLevel = Math.min(settings.size, 
                                         maxPlayers(settings.boardType));
        tokenCount = TOKEN_COUNTS[sizeLevel - 3];
    
        moveFlags = settings.moveFlags;
        extraFlag = settings.extraFlag;

        stopRequested = false;
        waiting = false;
        boardState = new BoardState();
        boardState.init(this, settings.boardType);
        previewState = new BoardState();
        previewState.init(this, settings.boardType);
    
        phase = 0;
        // Needs players already built: each is prepared and its tokens placed on the new board.
        for (int i = 0; i < playerCount; ++i)
        {
            passed[i] = false;
            Player pl = players[i];
    
            pl.prepare();
    
            boardState.place(pl.boardPos, pl.tokens);
        }
    }


    public final boolean halt()
    {
        // Only succeeds with no humans or with a step pending. It stops stepping and parks the
        // loop, and changes both flags under the monitor the loop waits on.
        synchronized (this)
        {
            if (noHumanPlayers() || hasPending())
            {
                mode = 0;
                waiting = true;
                return true;
            }
            return false;
        }
    }

    
    public final void resumeGame() 
    {
        // Does nothing once the game is over. With redo available the loop resumes replaying; type
        // 1 players, which run does not park on the monitor, are interrupted as well.
        if (phase >= 2)
        {
            return;
        }
        
        Player p = players[currentPlayer];

        waiting = false;
        mode = canRedo()? 1 : 0;
        if (p.getType() == 1)
        {
            p.interrupt();
        }
        synchronized (this)
        {
            notifyAll();
        }
    }
    
    
    public final boolean restart()
    {
        // Resets the board to its initial layout and rewinds history without replaying it, clears
        // passes and resets each player before resuming. Always returns true.
        halt();
        
        boardState.init(this, settings.boardType);
        history.rewind();
        for (int i = 0; i < playerCount; ++i)
        {
            passed[i] = false;
            Player pl = players[i];
            pl.reset();
            boardState.place(pl.boardPos, pl.tokens);
        }
        
        phase = 0;
        mode = 0;
        resumeGame();
        return true;
    }
    
    
    public final boolean reload()
    {
        // Parks the loop, applies whatever records history yields onto the current board, then
        // resumes. Always returns true.
        halt();
        
        mode = 0;
        replayHistory();
        resumeGame();
        return true;
    }
    
    
    public final boolean requestMode(int newMode, boolean autoStep)
    {
        // Positive asks for redo, negative for undo, zero for normal play. With no humans, a
        // non-negative request always succeeds and becomes 2 (autoStep) or 0 when there is nothing
        // to redo; otherwise a step is honoured only if history can go that way, and a refusal
        // returns false and leaves mode unchanged.
        boolean done = true;
        if (newMode >= 0 && noHumanPlayers())
        {
            if (!canRedo())
                newMode = autoStep ? 2 : 0;
            done = true;
        }
        else if (newMode != 0)
        {
            done = canStep(newMode);
        }
        
        if (done)
        {
            mode = newMode;
            waiting = autoStep;
            Player pl;
            if ((pl = players[currentPlayer]) != null)
            {
                pl.interrupt();
            }
            synchronized (this)
            {
                notifyAll();
            }
            return true;
        }
        return false;
    }
    
        
    public final void stop()
    {
        // Sets the stop flag and ends play, wakes the loop, and waits for the thread to finish. It
        // must not be called on the loop thread, since join would wait on itself.
        if (thread != null)
        {
            stopRequested = true;
            phase = 2;
            wakeLoop();
    
            // We need to wait that the main loop ends
            // to continue
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    
    private void endTurn()
    {
        wakeLoop();
        updatePhase();
    }
    
    
    private void updatePhase()
    {
        // Parks the loop and decides the result. Phase 10 and above is kept as it is; otherwise
        // phase is capped at 2 and players with negative rank are scanned. One passed gives phase
        // 3, and a second gives phase 4. If none passed but exactly one such player remains, the
        // result is phase 3. Example: phase 1, ranks -1, -1, 0, only player 0 passed: phase 3 and
        // passSeat 0.
        int passSeat = -1;
        int activeCount = 0;
        mode = 0;
        waiting = true;
        if (phase < 10)
        {
            phase = Math.min(phase, 2);
            for (int i = 0; i < playerCount; ++i)
            {
                if (isActive(i))
                {
                    continue;
                }
                ++activeCount;
                if (phase <= 2) 
                    passSeat = i;

                if (passed[i])
                {
                    if (phase > 2)
                    {
                        phase = 4;
                        break;
                    }
                    passSeat = i;
                    phase = 3;
                }
            }
            if (!(phase > 2) && (activeCount == 1))
            {
                phase = 3; // only one player left
            }
        }
        view.showResult(phase, passSeat);
        if (!noHumans && settings.autoSave)
        {
            saveHistory(null);
        }
    }
    
    
    private void wakeLoop()
    {
        // notify wakes a single waiter; in this class only the loop thread waits on this monitor.
        waiting = false;
        Player pl;
        if (currentPlayer >= 0 && (pl = playerByIndex(currentPlayer)) != null)
        {
            pl.interrupt();
        }
        synchronized (this)
        {
            notify();
        }
    }


    private void replaceCurrentPlayer()
    {
        replacePlayer(currentPlayer);
    }
    

    public final void replacePlayer(int plrNdx)
    {
        // Type 10 players stay as they are; any other is replaced by a ComputerPlayer built from
        // it at the settings' computer level. replacedCount feeds the end check in replayHistory.
        Player plr = players[plrNdx];
        int type = plr.getType();
        if (type == 10)
            return;
        replacedCount++;
        players[plrNdx] = new ComputerPlayer(plr, 
                                             settings.moveFlags, 
                                             settings.computerLevel);
        if (type == 1)
            --humanCount;
    }
    
    
    public final void playerQuit()
    {
        // The old player is kept so it can be interrupted after the swap; when the last human
        // quits, the game ends through endTurn.
        final Player plr = players[currentPlayer];
        replaceCurrentPlayer();
        if (humanCount <= 0)
        {
            endTurn();
        }
        else
        {
            showMessage(0, plr);
        }
        plr.interrupt();
    }    
    
    public final void finish(boolean computersLeft)
    {
        // Phase 10 is left unchanged by updatePhase and reported as the result.
        if (computersLeft)
        {
            phase = 10;
        }
        endTurn();
    }        

    
    private void showMessage(int msg, Player plr)
    {
        showMessage(msg, plr.name);
    }
    
    
    private void showMessage(int msg, String playerName)
    {
        // Text lines for msg come from Labels.resignTexts, prefixed with the player's name when
        // given, and are shown in a HelpDialog with a delay of 500.
        String[] entry = Labels.resignTexts[msg];
        String[] texts;
        if (playerName == null) texts = entry;
        else
        {
            int elen = entry.length;
            texts = new String[elen + 1];
            texts[0] = playerName;
            System.arraycopy(entry, 0, texts, 1, elen);
        }
        if (texts == null) return;
        
        HelpDialog dlg = new HelpDialog(board, view);
        view.showDialog(dlg);
        dlg.setDelay(500);
        dlg.setTexts(null, texts);
    }


    // Interface methods
    public final boolean saveHistory(String name)
    {
        // Returns false before start has created a history.
        if (history == null)
            return false;
        return history.save(board, name, settings);
    }
    
    
    public final BoardState getPreviewState()
    {
        // Copies the live board on every call, so changes made to an earlier preview are
        // discarded.
        if (previewState != null)
        {
            previewState.copyFrom(boardState);
        }
        return previewState;
    }
    
    
    public final int getPlayerSlot(int plrNdx)
    {
        return players[plrNdx].index;
    }
    
    
    public final int getPlayerPos(int plrNdx)
    {
        return players[plrNdx].boardPos;
    }    
    
    
    public final int relativeSeat(int slot)
    {
        // Adding 6 keeps the result non-negative: with seatOffset 4, slot 1 gives (1 - 4 + 6) % 6
        // = 3, and absoluteSeat(3) gives back 1.
        return (slot - seatOffset + 6) % 6;
    }
    
    
    public final int absoluteSeat(int playerNdx)
    {
        return (playerNdx + seatOffset) % 6;
    }
    
    
    public static int oppositeSeat(int playerNdx)
    {
        // Seat across the six-seat ring, e.g. 1 gives 4.
        return (playerNdx + 3) % 6;
    }
    
    
    public final int playerIndexOf(int plrNdx)
    {
        // Maps a seat slot (Player.index) to its place in the players array, or -1 if no player
        // sits there.
        Player plr;
        for (int i = 0; i < playerCount; ++i)
        {
            plr = players[i];
            if (plr.index == plrNdx) 
                return i;
        }
        return -1;
    }    
    public final Player playerAtPos(int pos)
    {
        // Finds the player owning a board side; applyPath and unapplyPath use it to find a swapped
        // token's owner. Returns null when no player has that side.
        Player plr;
        for (int i = 0; i < playerCount; ++i)
        {
            plr = players[i];
            if (plr.boardPos == pos) 
                return plr;
        }
        return null;
    }
    
        
    public final int countFor(int pos)
    {
        // Passes seatOffset with the row and column of pos, so BoardState counts relative to the
        // prime seat.
        return boardState.countOwn(seatOffset, 
                                        BoardState.row(pos), 
                                        BoardState.column(pos));
    }
    
    
    public final int countOther(int pos)
    {
        return boardState.countOther(seatOffset,
                                        BoardState.row(pos),
                                        BoardState.column(pos));
    }
    
    public final Player playerByIndex(int plrNdx)
    {
        return players[plrNdx];
    }
    
    public static int maxPlayers(int boardSize)
    {
        // One more than the size index, capped at 5; configure uses it to cap sizeLevel.
        return Math.min(BoardState.sizeIndex(boardSize) + 1, 5);
    }
    
    public final boolean isPassed(int plrNdx)
    {
        return passed[plrNdx];
    }


    private boolean isActive(int plrNdx)
    {
        // Players with a negative rank are the ones updatePhase and unapplyMove consider.
        return (players[plrNdx].rank >= 0);
    }
    
    public final boolean hasPending()
    {
        // True while a redo, undo or automatic step is requested.
        return (mode != 0);
    }
    
    public final boolean canStep(int sign)
    {
        return (sign > 0)? canRedo() : canUndo();
    }
    
    public final boolean canRedo()
    {
        return history.canRedo();
    }
    
    public final boolean canUndo()
    {
        return history.canUndo();
    }

    public final boolean noHumanPlayers()
    {
        return (humanCount == 0);
    }    
}
//--------------------------------------------------------------------
// end of class GameLoop
//====================================================================

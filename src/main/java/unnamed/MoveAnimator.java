/*
 * Animates one piece moving along a path of board positions. startAnimation() draws the board,
 * endpoints and overlay into an offscreen buffer, sets start and target for the direction, picks
 * the piece image and, when the target is owned, a second image, then starts a thread on run().
 * run() moves the piece position by position, gliding in mode 2 and jumping otherwise, and paint()
 * draws buffer and images while that thread is alive. cancel() and abort() stop the thread at its
 * next check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoveAnimator implements Runnable {
   public Thread thread;
   public Image buffer;
   private final BoardView board;
   /**
    * The sign chooses the order: 0 or more walks the path forward, and a negative value walks it
    * backward, ending at the original start.
    */
   private int direction;
   private Image primaryFrame;
   private Image primaryImage;
   private Image secondaryFrame;
   private Image secondaryImage;
   private short[] path;
   private int fromPos;
   private int toPos;
   private int lastPos;
   private int mode;
   private int speedIndex;
   public int pieceX;
   public int pieceY;
   public int secondX;
   public int secondY;
   /**
    * Set by abort() and cleared by resume(). While it is set, startAnimation() does nothing and
    * paint() draws nothing.
    */
   private boolean paused;
   private boolean stopped;
   private boolean done;

   public MoveAnimator(BoardView  board, int  mode, int  speedIndex) {
      this.board = board;
      this.mode = mode;
      this.speedIndex = speedIndex;
      this.secondaryFrame = null;
      this.primaryFrame = null;
      this.buffer = Image.createImage(BoardView.boardWidth(board), BoardView.boardHeight(board));
      this.paused = false;
      this.stopped = false;
      this.thread = null;
   }

   public final void startAnimation(int  fromPos, short [ ] path, int  direction) {
      // Starts no thread while paused or when the board's current slot is negative.
      if (this.paused || BoardView.currentSlot(board) < 0) {
         return;
      } else {
         Graphics graphics = this.buffer.getGraphics();
         BoardView.drawBoard(board, graphics);
         this.direction = direction;
         int length;
         this.path = new short[length = path.length];
         System.arraycopy(path, 0, this.path, 0, length);
         if (this.direction >= 0) {
            this.fromPos = fromPos;
            this.lastPos = this.toPos = this.path[length - 1];
         } else {
            this.lastPos = fromPos;
            this.fromPos = this.path[length - 1];
            // A one-element path has no second-to-last entry, so the target falls back to the
            // original start.
            this.toPos = length > 1 ? this.path[length - 2] : fromPos;
         }

         BoardView.drawEndpoints(board, graphics, this.fromPos, this.toPos);
         BoardView.drawOverlay(board, graphics);
         this.primaryImage = BoardView.tileImages()[BoardView.boardModel(board).getSeat(BoardView.currentSlot(board))];
         this.secondaryImage = null;
         // A second image is used only when toPos has an owner of 0 or more; it then
         // trades places with the piece on the step that enters toPos.
         int owner = BoardView.boardGrid(board).ownerAt(this.toPos);
         if (owner >= 0) {
            this.secondaryImage = BoardView.tileImages()[BoardView.boardModel(board).toGlobal(owner)];
         }

         this.stopped = false;
         this.done = false;
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   public final void run() {
      int length = this.path.length;
      int row = PathFinder.rowOf(this.fromPos);
      int col = PathFinder.colOf(this.fromPos);
      this.pieceX = this.board.pixelX(row, col);
      this.pieceY = this.board.pixelY(row);
      this.secondY = -1;
      this.secondX = -1;
      if (this.secondaryImage != null) {
         row = PathFinder.rowOf(this.toPos);
         col = PathFinder.colOf(this.toPos);
         this.secondX = this.board.pixelX(row, col);
         this.secondY = this.board.pixelY(row);
      }

      try {
         for (int step = 0; step < length; ++step) {
            synchronized (this) {
               if (this.stopped) {
                  throw new InterruptedException();
               }
            }

            boolean entersTo;
            int pos;
            if (this.direction >= 0) {
               // entersTo marks the step into toPos, where the second image swaps places with the
               // piece: the last step when going forward, the first step when going backward.
               entersTo = step >= length - 1;
               pos = this.path[step];
            } else {
               entersTo = step == 0;
               // Going backward, step s reads path[length-s-2] and the final step goes to lastPos.
               // With the earlier example that gives 12, 11, then 10.
               pos = step >= length - 1 ? this.lastPos : this.path[length - step - 2];
            }

            int stepRow = PathFinder.rowOf(pos);
            int stepCol = PathFinder.colOf(pos);
            int x = this.board.pixelX(stepRow, stepCol);
            int y = this.board.pixelY(stepRow);
            if (this.mode == 2) {
               this.animateGlide(x, y, entersTo);
            } else {
               this.animateStep(x, y, entersTo);
            }
         }
      } catch (Exception e) {
      }

      // Reached whether the walk finished or was stopped, since a stop arrives as an
      // InterruptedException caught above.
      this.board.repaint();
      synchronized (this) {
         // Wakes a caller blocked in awaitFinish(); done tells a later caller not to wait.
         this.done = true;
         this.notify();
      }
   }

   private void animateGlide(int  xDest, int  yDest, boolean  entersTo) throws InterruptedException {
      // Moves 3 pixels per iteration along the longer axis for max(dx,dy)/3 iterations, and the
      // shorter axis gets 3 pixels whenever error reaches the longer distance. Example: from (0,0)
      // to (30,12) runs 10 iterations, y moves on iterations 3, 5, 8 and 10, and the piece ends at
      // (30,12). The count truncates, so the piece can stop up to 2 pixels short, and the next
      // step starts from there.
      int stepX = 3;
      int stepY = 3;
      int dx = xDest - this.pieceX;
      int dy = yDest - this.pieceY;
      int error = 0;
      if (dx < 0) {
         stepX = -3;
         dx = -dx;
      }

      if (dy < 0) {
         stepY = -3;
         dy = -dy;
      }

      // Line stepping along the major axis, accumulating the minor-axis error
      for(int i = 0; i < Math.max(dx, dy) / 3; ++i) {
         synchronized (this) {
            if (this.stopped) {
               throw new InterruptedException();
            }
         }

         if (dx > dy) {
            this.pieceX += stepX;
            error += dy;
            if (entersTo) {
               // While entering toPos, the second image moves by the opposite amount, sliding
               // toward where the piece began this step.
               this.secondX -= stepX;
            }

            if (error >= dx) {
               this.pieceY += stepY;
               error -= dx;
               if (entersTo) {
                  this.secondY -= stepY;
               }
            }
         } else {
            this.pieceY += stepY;
            error += dx;
            if (entersTo) {
               this.secondY -= stepY;
            }

            if (error >= dy) {
               this.pieceX += stepX;
               error -= dy;
               if (entersTo) {
                  this.secondX -= stepX;
               }
            }
         }

         this.primaryFrame = this.primaryImage;
         this.secondaryFrame = this.secondaryImage;
         this.board.repaint();
         // The delay per increment comes from speedDelays(), so speedIndex must be a valid index
         // both here and in stepDelays().
         Thread.sleep(BoardView.speedDelays()[this.speedIndex]);
      }

   }

   private void animateStep(int  xDest, int  yDest, boolean  entersTo) throws InterruptedException {
      if (entersTo) {
         // The second image takes the piece's previous spot, so the two swap in one jump.
         this.secondX = this.pieceX;
         this.secondY = this.pieceY;
      }

      this.pieceX = xDest;
      this.pieceY = yDest;
      this.primaryFrame = this.primaryImage;
      this.secondaryFrame = this.secondaryImage;
      this.board.repaint();
      // Forces the paint now, so each position is shown before the sleep.
      this.board.serviceRepaints();
      Thread.sleep(BoardView.stepDelays()[this.speedIndex]);
   }

   /**
    * Sets stopped, which run() sees at its next check. All three control methods return false.
    */
   public final boolean cancel() {
      this.stopped = true;
      return false;
   }

   public final boolean abort() {
      this.stopped = true;
      // Unlike cancel(), this also pauses, blocking new animations and drawing until resume().
      this.paused = true;
      return false;
   }

   public final boolean resume() {
      this.paused = false;
      return false;
   }

   public final boolean paint(Graphics g) {
      boolean drawn = false;
      // Returns true only when it drew; false means nothing was drawn on this call.
      if (!this.paused && this.primaryFrame != null && this.thread != null && this.thread.isAlive()) {
         drawn = true;
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.primaryFrame, this.pieceX, this.pieceY, Graphics.VCENTER | Graphics.HCENTER);
         if (this.secondaryFrame != null) {
            g.drawImage(this.secondaryFrame, this.secondX, this.secondY, Graphics.VCENTER | Graphics.HCENTER);
         }
      }

      return drawn;
   }

   /**
    * Blocks until run() notifies. It returns at once if no thread exists or the thread has ended
    * or notified, and an interrupt just ends the wait.
    */
   public final synchronized void awaitFinish() {
      if (this.thread != null && this.thread.isAlive() && !this.done) {
         synchronized (this) {
            try {
               this.wait();
            } catch (InterruptedException e) {
            }
         }
      }

   }
}

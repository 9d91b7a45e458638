/*
 * Background thread that waits about delay milliseconds and then pops the board's top screen;
 * cancel shortens the wait but still pops.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

public final class TimerThread extends Thread {
   private volatile boolean running;
   public int delay;
   public HSBoard board;


   public TimerThread(HSBoard board, int delayMillis) {
      this.board = board;
      this.delay = delayMillis;
      this.running = true;
   }

   public final void run() {
      // A delay of 500 gives 2 ticks, so 400 ms pass before the pop; under 200 pops at once.
      int ticks = this.delay / 200;

      // Sleeps in 200 ms steps so that cancel() takes effect quickly.
      while(true) {
         --ticks;
         if(ticks < 0 || !this.running) {
            this.board.popScreen();
            return;
         }

         try {
            sleep(200L);
         } catch (Exception e) {
            ticks = 0;
         }
      }
   }

   public final void cancel() {
      this.running = false;
   }
}

/*
 * Sleeps in 200 ms slices, checking a flag between them, then pops the board's current screen
 * whether the wait ran out, was cancelled or was interrupted.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

// waits in the background and pops the current screen when time runs out
public final class DialogTimer extends Thread {
	// the MIDlet
	public HSBoard board;
	public int delayMs;
	// cleared when cancelled
	private volatile boolean running;
	
	public DialogTimer(HSBoard app, int millis) {
		board = app;
		delayMs = millis;
		running = true;
	}
	
	// timed interval
	public final void run() {
		final int stepMs = 200;
		// Example: 500 ms gives 2 slices, about 400 ms.
		int ticks = delayMs / stepMs;
		while (--ticks >= 0 && running) {
			try {
				sleep(stepMs);
			} catch (Exception e) {
				ticks = 0;
			}
		}
		board.popScreen();
	}
	
	// cancel an active timer
	public final void cancel() {
		running = false;
	}
}

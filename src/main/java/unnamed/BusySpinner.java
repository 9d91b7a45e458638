/*
 * Runs a looping busy animation on a canvas. run(), on its own thread, changes the current frame
 * every 200 ms and repaints, and paint() draws that frame at the canvas centre. The frames load
 * once into static fields that all instances share, and halt() ends the loop after its next step.
 */
package unnamed;

import com.calnozo.hsboard.HSBoard;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusySpinner extends Thread {
   private static final String[] frameNames = new String[]{"BTConC1", "BTConC2", "BTConC3", "BTConC4", "BTConC5", "BTConC6"};
   private static int frameCount;
   private static Image[] frames = null;
   private Canvas canvas;
   private int currentFrame;
   /**
    * Volatile so that the loop sees a halt() called from another thread.
    */
   public volatile boolean stopped = false;

   public BusySpinner(HSBoard board, Canvas canvas) {
      this.canvas = canvas;
      if (frames == null) {
         loadFrames();
      }

   }

   private static void loadFrames() {
      frameCount = frameNames.length;
      frames = new Image[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         try {
            frames[i] = Util.loadImage(frameNames[i]);
         } catch (Exception e) {
            // A frame that fails to load stays null, and paint() draws nothing for it.
            frames[i] = null;
         }
      }

   }

   public final void run() {
      this.currentFrame = 0;

      do {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }

         // Steps backward with wrap-around, and adding frameCount keeps the sum non-negative. With
         // six frames, 0 goes to 5, then 4.
         this.currentFrame = (this.currentFrame + frameCount - 1) % frameCount;
         this.canvas.repaint();
      } while(!this.stopped);

   }

   public final void paint(Graphics g) {
      Image image;
      if ((image = frames[this.currentFrame]) != null) {
         // The x value is half the width and the y value half the height, and the TOP anchor puts
         // the image's top edge at the vertical middle.
         g.drawImage(image, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
      }

   }

   public final void halt() {
      this.stopped = true;
   }
}

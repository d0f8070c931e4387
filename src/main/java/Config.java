import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start-up splash: it shows the logo for about two seconds, then clears Splash.active so that
 * RaceCanvas takes over the display.
 */
public final class Config extends Canvas implements Runnable {
   
   public Image logo;
   
   public Config(final MIDlet midlet, final Displayable previous) {
      setFullScreenMode(true);
      try {
         // A missing logo is only logged; paint then shows just the black screen.
         logo = Image.createImage("/logo/last.png");
      } catch (Exception e) {
         Log.error(e);
      }
      // Shown before the thread starts, so the repaints go to the visible canvas.
      Display.getDisplay(midlet).setCurrent(this);
      new Thread(this).start();
   }
   
   public final void run() {
      // Repaints every 100 ms, since the screen may come up after the first paint was asked for.
      for (int i = 0; i < 20; i++) {
         repaint();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            Log.error(e);
         }
      }
      // Cleared after twenty repaints of 100 ms, about two seconds, even if a sleep was
      // interrupted.
      Splash.active = false;
   }
   
   public final void paint(final Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (logo != null) {
         g.drawImage(logo, 0, 0, 0);
      }
   }
}

/*
 * Application entry point that creates the shared Config and RaceCanvas objects and keeps them in
 * static fields, through which other classes such as Level reach the running game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
   public static Midlet instance;
   public static RaceCanvas game;
   public static Config canvas;
   public static boolean initialized = false;
   
   public Midlet() { 
      instance = this;
      canvas = new Config(instance, Display.getDisplay(instance).getCurrent());
      initialized = true;
      game = new RaceCanvas();
   }
   public final void startApp() throws MIDletStateChangeException {
   }
   public final void destroyApp(boolean arg0)
         throws MIDletStateChangeException {
   }
   public final void pauseApp() {
      // Pausing is passed on to the game canvas through hideNotify.
      game.hideNotify();
   }
   public static final void exitApp() { 
      instance.notifyDestroyed();
      instance = null;
   }
}

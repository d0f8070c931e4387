/*
 * Random rain-drop or snowflake state for a 240×320 screen, drawn and moved by Level.drawRain and
 * Level.drawSnow.
 */
import java.util.Random;

public final class Particle {
   
   public int posX;
   public int posY;
   public int direction;
   public int size;
   public int fallLimit;
   public int shape;
   
   public static Random random = new Random();
   
   public Particle() {
      reset();
   }
   
   /**
    * Spreads particles over the screen: x from 5 to 239, y from 5 to 319, speed from 5 to 12,
    * direction 1 or -1, fallLimit from 260 to 319, shape 0 or 1.
    */
   public final void reset() {
      posX = Math.abs(random.nextInt()) % 235 + 5;
      posY = Math.abs(random.nextInt()) % 315 + 5;
      size = Math.abs(random.nextInt()) % 8 + 5;
      direction = Math.abs(random.nextInt()) % 2 >= 1 ? 1 : -1;
      fallLimit = Math.abs(random.nextInt()) % 60 + 260;
      shape = Math.abs(random.nextInt()) % 2;
   }
   
   public final void resetAboveScreen() {
      posX = Math.abs(random.nextInt()) % 235 + 5;
      // The minus applies before the remainder, so y restarts between -49 and 0, just above or at
      // the top edge.
      posY = -Math.abs(random.nextInt()) % 50;
      size = Math.abs(random.nextInt()) % 8 + 5;
      direction = Math.abs(random.nextInt()) % 2 >= 1 ? 1 : -1;
      fallLimit = Math.abs(random.nextInt()) % 60 + 260;
      shape = Math.abs(random.nextInt()) % 2;
   }
}

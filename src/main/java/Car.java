/**
 * The player's car. Position, speed and velocity are 8.8 fixed point; heading is one of 256 steps.
 */
public final class Car {
   
   /**
    * In 8.8 fixed point, so x >> 8 is the whole pixel column.
    */
   public int x;
   public int y;
   public int heading;
   public int speed;
   public int velX;
   public int velY;
   public int gear;
   public int needle;
   public int spinTicks;
   public int spinStep;
   // Damage 0..10 of the six parts.
   public int[] damage;
}

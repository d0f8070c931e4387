/**
 * Holds only the flag shared by the splash and RaceCanvas.
 */
public final class Splash {
   
   // True while the start-up splash is on screen; Config clears it.
   public static boolean active = true;
}

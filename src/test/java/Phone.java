import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator, with no window and in-memory records, and
 * presses its keys as the phone does.
 */
public final class Phone {
   
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   public static final int POUND = 35;
   
   private static Thread phone;
   private static boolean started;
   
   /** Starts the MIDlet and returns at once. */
   public static synchronized void launch() {
      if (phone == null) {
         phone = new Thread() {
            public void run() {
               // The system class loader lets the tests read the MIDlet's statics directly.
               Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
            }
         };
         // A daemon, so the JVM can exit when the tests finish.
         phone.setDaemon(true);
         phone.start();
      }
   }
   
   /** Starts the MIDlet and waits until its menus are up the first time. */
   public static synchronized RaceCanvas start() {
      if (!started) {
         launch();
         // Up to 30 s for the splash to end and the menus to come up.
         waitUntil(() -> Midlet.game != null && Midlet.game.screenState == 1, 30000);
         started = true;
      }
      return Midlet.game;
   }
   
   /** Opens a menu screen (RaceCanvas.subState) as the game itself does. */
   public static RaceCanvas screen(final int subState) {
      final RaceCanvas game = start();
      game.screenState = 1;
      game.setScreen(subState);
      // Two frames let the game loop act on the new screen.
      frames(2);
      return game;
   }
   
   /** Starts a stage (0-4) from stage select with the current career and waits for the race. */
   public static RaceCanvas race(final int stage) {
      final RaceCanvas game = screen(2);
      // Stage select is subState 2.
      game.selectedIndex = (byte) stage;
      press(FIRE);
      waitUntil(() -> game.screenState == 2, 10000);
      return game;
   }
   
   /** Puts the car on the road just short of the finish band, drives over it and waits for the results. */
   public static RaceCanvas driveOverFinish() {
      final RaceCanvas game = Midlet.game;
      // Paused while the car is moved, so no frame runs on a half-set car.
      game.paused = true;
      frames(2);
      // Row 200 in 8.8 fixed point.
      game.car.y = 200 << 8;
      game.paused = false;
      press(UP);
      waitUntil(() -> game.screenState == 1 && game.subState == 4, 10000);
      return game;
   }
   
   /** Holds a key for three frames, then lets it go and waits three more. */
   public static void press(final int keyCode) {
      Midlet.game.keyPressed(keyCode);
      // Three frames each way so the game loop sees both the press and the release.
      frames(3);
      Midlet.game.keyReleased(keyCode);
      frames(3);
   }
   
   public static void press(final int... keyCodes) {
      for (int i = 0; i < keyCodes.length; i++) {
         press(keyCodes[i]);
      }
   }
   
   public static void frames(final int count) {
      try {
         // 55 ms is taken as one game frame.
         Thread.sleep(55L * count);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
   
   public static void waitUntil(final BooleanSupplier condition, final long millis) {
      final long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         frames(1);
      }
   }
   
   /** Leaves a race through its pause menu, then opens the main menu and waits for its items. */
   public static RaceCanvas menu() {
      final RaceCanvas game = start();
      if (game.screenState == 2 && game.raceState == 0) {
         game.paused = true;
         game.selectedIndex = 1;
         // Picks the second pause item, then confirms with LEFT_SOFT.
         press(FIRE, LEFT_SOFT);
      }
      waitUntil(() -> game.screenState == 1, 10000);
      game.setScreen(0);
      // Waits until the last of the six menu items has slid into place.
      waitUntil(() -> game.menuSlideOffsets[5] == game.menuSlideTargets[5], 10000);
      return game;
   }
}

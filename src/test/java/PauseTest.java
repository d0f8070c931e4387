/*
 * Checks the in-race pause menu, and that the phone pausing the MIDlet also pauses the race and
 * drops held keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
   
   @Test
   public void pauseMenuResumesHelpsQuitsAndGoesBack() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      Phone.press(Phone.UP, Phone.LEFT_SOFT);
      assertTrue(game.paused);
      final int time = game.raceTime;
      // The race clock stands still while paused.
      Phone.frames(5);
      assertEquals(time, game.raceTime);
      Phone.press(Phone.FIRE);
      assertFalse(game.paused);
      Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(30, game.screenState);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, game.screenState);
      // The cursor keeps its place after a sub-screen is left, so one DOWN reaches the next item.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(28, game.screenState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, game.screenState);
      // Two UPs land on the second item, whose left soft key leaves the race for the main menu.
      Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals(29, game.screenState);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitUntil(() -> game.screenState == 1, 5000);
      assertEquals(0, game.subState);
   }
   
   @Test
   public void thePhonePausingTheMidletPausesTheRace() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      game.keyPressed(Phone.LEFT);
      // The phone calls pauseApp when it interrupts the MIDlet; the LEFT key still held must come
      // back cleared.
      Midlet.instance.pauseApp();
      assertTrue(game.paused);
      assertFalse(game.keys.left);
      Phone.menu();
   }
}

/*
 * Checks that the last main-menu item asks before quitting, and that going through the exit screen
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
   
   @Test
   public void quitAsksThenTheExitScreenEndsTheMidlet() {
      final RaceCanvas game = Phone.menu();
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(13, game.subState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(0, game.subState);
      Phone.menu();
      // The right soft key on the question opens the exit screen (screenState 32); its own right
      // soft key ends the MIDlet, which clears Midlet.instance.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
      assertEquals(32, game.screenState);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitUntil(() -> Midlet.instance == null, 5000);
   }
}

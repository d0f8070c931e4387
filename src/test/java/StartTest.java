/*
 * Checks the start-up order and how the menu cursor moves. launch runs once before the tests and
 * records screenState while the splash canvas is still shown, so the first test can check the game
 * sat at screenState 0 under it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
   
   private static int screenUnderSplash;
   
   @BeforeClass
   public static void launch() {
      Phone.launch();
      Phone.waitUntil(() -> Midlet.game != null && Midlet.canvas != null && Midlet.canvas.isShown(), 30000);
      screenUnderSplash = Midlet.game.screenState;
   }
   
   @Test
   public void splashThenVenueTextThenMainMenu() {
      assertEquals(0, screenUnderSplash);
      final RaceCanvas game = Phone.start();
      // Once the menus are up, the splash flag is cleared, Midlet.canvas is released and the
      // description lines are loaded.
      assertFalse(Splash.active);
      assertNull(Midlet.canvas);
      assertNotNull(game.descriptionLines);
      assertEquals(0, game.subState);
   }
   
   @Test
   public void eachPressMovesTheCursorOneItem() {
      final RaceCanvas game = Phone.menu();
      assertEquals(0, game.selectedIndex);
      // Holding DOWN for twenty frames moves the cursor only once, with no key repeat.
      game.keyPressed(Phone.DOWN);
      Phone.frames(20);
      game.keyReleased(Phone.DOWN);
      Phone.frames(2);
      assertEquals(1, game.selectedIndex);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      // From 1, five more presses stop at the last item, 5, with no wrap.
      assertEquals(5, game.selectedIndex);
      Phone.press(Phone.UP);
      assertEquals(4, game.selectedIndex);
      // Item 4 opens help (subState 10).
      Phone.press(Phone.FIRE);
      assertEquals(10, game.subState);
   }
}

/*
 * Opens the main-menu screens that need no race, best times, help and the more-games link, and
 * checks what each loads, scrolls or passes to the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class ScreensTest {
   
   @Test
   public void bestTimesShowTheDefaultsForEachCar() {
      final RaceCanvas game = Phone.menu();
      game.league = 0;
      // The fourth item opens best times; the tables hold five places per car, indexed by place
      // and then by league.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(11, game.subState);
      assertEquals("ACE", game.hiscoreNames[0][0]);
      assertEquals(6100L, game.hiscoreTimes[0][0]);
      assertEquals(7300L, game.hiscoreTimes[4][2]);
      // DOWN switches the table to the next car, league 1.
      Phone.press(Phone.DOWN);
      assertEquals(1, game.league);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, game.subState);
      // Leaving the screen drops the loaded names.
      assertNull(game.hiscoreNames);
   }
   
   @Test
   public void helpScrollsUntilZeroStopsIt() {
      final RaceCanvas game = Phone.menu();
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(10, game.subState);
      final int scroll = game.creditsScroll;
      // The text scrolls by itself, creditsScroll falling; the first 0 stops it and the second
      // starts it again.
      Phone.press('0');
      assertTrue(game.creditsScroll < scroll);
      final int stopped = game.creditsScroll;
      Phone.frames(5);
      assertEquals(stopped, game.creditsScroll);
      Phone.press('0');
      assertTrue(game.creditsScroll < stopped);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, game.subState);
      // Leaving help puts the scroll back to 0.
      assertEquals(0, game.creditsScroll);
   }
   
   @Test
   public void moreGamesHandsTheAddressToThePhone() {
      final Vector shown = new Vector();
      // The listener collects the text of each message the emulator shows, and the wait at the end
      // looks for a web address among them.
      Message.addListener((level, title, text, error) -> shown.addElement(text));
      final RaceCanvas game = Phone.menu();
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(12, game.subState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(0, game.subState);
      Phone.waitUntil(() -> shown.toString().contains("http://"), 5000);
   }
}

/*
 * Drives the career menus of the running MIDlet by key presses and checks the fields the screens
 * set: the warning before a new game replaces a save, multi-tap name entry, loading a saved
 * career, the car chooser, tuning and stage select. Every test gets the single game from
 * Phone.start and first sets the career fields it relies on, because the same instance carries
 * over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
   
   @Test
   public void newGameOverASaveAsksToDeleteIt() {
      final RaceCanvas game = Phone.start();
      game.season = 2;
      game.saveGame();
      Phone.menu();
      // With a save present the menu opens on the second item, so UP then FIRE picks the first
      // one; subState 7 is the question about losing the save.
      assertEquals(1, game.selectedIndex);
      Phone.press(Phone.UP, Phone.FIRE);
      assertEquals(7, game.subState);
      // The right soft key backs out and keeps the save; the left soft key confirms, deletes it,
      // puts the season back to 1 and goes on to name entry.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, game.subState);
      assertTrue(game.hasSave());
      Phone.menu();
      Phone.press(Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
      assertEquals(9, game.subState);
      assertFalse(game.hasSave());
      assertEquals(1, game.season);
   }
   
   @Test
   public void nameEntryTypesDeletesMovesAndConfirms() {
      final RaceCanvas game = Phone.start();
      game.deleteGame();
      Phone.menu();
      // With no save the cursor starts on the first item, so FIRE alone starts a new game and goes
      // straight to name entry.
      Phone.press(Phone.FIRE);
      assertEquals(9, game.subState);
      // Four quick presses of 5 cycle J, K, L, 5; 6 starts a new letter, which # deletes.
      Phone.press('5', '5', '5', '5');
      assertEquals("5", game.nameBuffer.toString());
      // LEFT moves the cursor in front of the 5, so the 2 typed next goes in before it.
      Phone.press('6', Phone.POUND, Phone.LEFT, '2');
      assertEquals("A5", game.nameBuffer.toString());
      Phone.press(Phone.FIRE);
      // Confirming a name opens the car chooser and starts the career with only the first stage
      // open; the stored name is compared trimmed.
      assertEquals("A5", game.playerName.trim());
      assertEquals(1, game.subState);
      assertEquals(1, game.unlockedLevel);
      // An emptied name becomes PLAYER.
      Phone.screen(9);
      Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
      assertEquals("PLAYER", game.playerName);
   }
   
   @Test
   public void continueLoadsTheSavedCareer() {
      final RaceCanvas game = Phone.start();
      // The career is set by hand, saved, then wiped by resetRace, so the checks below can only
      // pass if continue reads it back from the save.
      game.resetRace(true);
      game.season = 2;
      game.unlockedLevel = 4;
      game.car.damage = new int[] {1, 2, 3, 4, 5, 6};
      game.upgradeLevels[1][1] = 7;
      game.playerName = "ZOE7  ";
      game.score = 12345L;
      game.saveGame();
      game.resetRace(true);
      game.playerName = "PLAYER";
      Phone.menu();
      Phone.press(Phone.FIRE);
      assertEquals(1, game.subState);
      assertEquals(2, game.season);
      assertEquals(1, game.league);
      assertEquals(4, game.unlockedLevel);
      assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, game.car.damage);
      assertEquals(7, game.upgradeLevels[1][1]);
      // The name was saved with two trailing spaces and comes back without them.
      assertEquals("ZOE7", game.playerName);
      assertEquals(12345L, game.score);
   }
   
   @Test
   public void carChooserTakesOnlyUnlockedCars() {
      final RaceCanvas game = Phone.start();
      game.deleteGame();
      game.resetRace(true);
      Phone.screen(1);
      // DOWN turns the carousel to the next car, league 1; the wait lets its animation finish
      // before the league is read.
      Phone.press(Phone.DOWN);
      Phone.waitUntil(() -> game.carouselIdle, 5000);
      assertEquals(1, game.league);
      // On a fresh career that car is locked, so neither key leaves the chooser.
      Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
      assertEquals(1, game.subState);
      Phone.press(Phone.UP);
      Phone.waitUntil(() -> game.carouselIdle, 5000);
      // FIRE on the first car opens tuning (subState 3), FIRE there returns to the chooser, and
      // its left soft key goes on to stage select.
      Phone.press(Phone.FIRE);
      assertEquals(3, game.subState);
      Phone.press(Phone.FIRE);
      assertEquals(1, game.subState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, game.subState);
      Phone.screen(1);
      // Leaving the chooser by the right soft key returns to the main menu and writes a save.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, game.subState);
      assertTrue(game.hasSave());
   }
   
   @Test
   public void tuningSharesTenUnitsOverThreeStats() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.screen(3);
      game.selected = 1;
      for (int i = 0; i < 4; i++) {
         Phone.press(Phone.RIGHT);
      }
      Phone.press(Phone.DOWN, Phone.DOWN);
      // Only six of these seven presses count: four units already sit on the first stat, so the
      // ten-unit pool runs out at 6.
      for (int i = 0; i < 7; i++) {
         Phone.press(Phone.RIGHT);
      }
      assertEquals(4, game.upgradeLevels[0][0]);
      assertEquals(6, game.upgradeLevels[2][0]);
      assertEquals(0, game.countSpareUnits());
      // LEFT on the middle stat, which holds nothing, leaves it at 0.
      Phone.press(Phone.UP, Phone.LEFT);
      assertEquals(0, game.upgradeLevels[1][0]);
      // A unit taken off the last stat frees one, and RIGHT on the first stat spends it there,
      // giving 5 and 5.
      Phone.press(Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT);
      assertEquals(5, game.upgradeLevels[2][0]);
      assertEquals(5, game.upgradeLevels[0][0]);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, game.subState);
   }
   
   @Test
   public void stageSelectStartsOnlyTheOpenStage() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      game.unlockedLevel = 2;
      Phone.screen(2);
      // With unlockedLevel 2 the cursor opens on index 1.
      assertEquals(1, game.selectedIndex);
      // From 1, two LEFTs wrap past 0 to 4, the last of the five stages.
      Phone.press(Phone.LEFT, Phone.LEFT);
      assertEquals(4, game.selectedIndex);
      // FIRE on stage 0 keeps the game in the menus; only stage 1 starts a race here.
      Phone.press(Phone.RIGHT, Phone.FIRE);
      assertEquals(0, game.selectedIndex);
      assertEquals(1, game.screenState);
      Phone.press(Phone.RIGHT, Phone.FIRE);
      Phone.waitUntil(() -> game.screenState == 2, 10000);
      assertEquals(1, game.currentStage);
      Phone.menu();
   }
}

/*
 * Checks the results screen after a finish: going on to the next stage, repairing damage with
 * points, the season rolling over after the last stage, and which wins open a stage or add to the
 * score. Phone.driveOverFinish sets the car just short of the finish band, so each race ends
 * within a few frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ResultsTest {
   
   @After
   public void backToTheMenu() {
      Phone.menu();
   }
   
   @Test
   public void aWinGoesOnToTheNextStage() {
      final RaceCanvas game = Phone.start();
      game.deleteGame();
      game.resetRace(true);
      Phone.race(0);
      Phone.driveOverFinish();
      assertEquals(0, game.rank);
      // The left soft key on results goes to stage select with the next stage, index 1, chosen,
      // and writes a save.
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, game.subState);
      assertEquals(1, game.selectedIndex);
      assertTrue(game.hasSave());
   }
   
   @Test
   public void repairSpendsThePointsOnTheDamagedParts() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      game.car.damage = new int[] {4, 10, 10, 10, 0, 0};
      Phone.driveOverFinish();
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(5, game.subState);
      // A repair costs the part's damage in points: part 0 at 4 takes 30 down to 26, and LEFT
      // gives the 4 back.
      Phone.press(Phone.UP, Phone.RIGHT);
      assertEquals(26, game.points);
      Phone.press(Phone.LEFT);
      assertEquals(30, game.points);
      // Parts 0 to 2 cost 4 + 10 + 10 = 24, leaving 6, too few for part 3 at 10, which stays
      // damaged.
      Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
      assertEquals(6, game.points);
      assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, game.upgradeOwned);
      // The repairs marked in upgradeOwned take effect on the car when results are left.
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(4, game.subState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, game.subState);
      assertArrayEquals(new int[] {0, 0, 0, 10, 0, 0}, game.car.damage);
   }
   
   @Test
   public void aWinOnTheLastStageAdvancesTheSeason() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      game.unlockedLevel = 5;
      Phone.race(4);
      game.car.damage[0] = 5;
      Phone.driveOverFinish();
      // Winning the last stage makes unlockedLevel 6 and clears the damage.
      assertEquals(6, game.unlockedLevel);
      assertEquals(0, game.totalDamage());
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(6, game.subState);
      // The newest car's career total goes into its best times.
      game.loadHighScores();
      assertEquals(game.score, game.hiscoreTimes[0][0]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, game.subState);
      assertEquals(2, game.season);
      assertEquals(1, game.unlockedLevel);
      // The season is set back before loading, so a 2 can only come from the save written at the
      // rollover.
      game.season = 1;
      game.loadGame();
      assertEquals(2, game.season);
   }
   
   @Test
   public void onlyTheNewestCarOnTheFrontierStageOpensTheNext() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      game.season = 2;
      game.unlockedLevel = 3;
      Phone.race(2);
      Phone.driveOverFinish();
      assertEquals(0, game.rank);
      // This win leaves unlockedLevel at 3 and the score at 0.
      assertEquals(3, game.unlockedLevel);
      assertEquals(0L, game.score);
      // In the third season every stage is open to the newest car, but only the frontier opens the next.
      game.season = 3;
      game.league = 2;
      Phone.race(0);
      Phone.driveOverFinish();
      assertEquals(3, game.unlockedLevel);
      // In season 3 with league 2, a win on an earlier stage adds its race time to the score but
      // opens nothing.
      assertEquals(game.raceTime, game.score);
      Phone.race(2);
      Phone.driveOverFinish();
      // Stage index 2 is the frontier for unlockedLevel 3, so winning it opens the fourth stage.
      assertEquals(4, game.unlockedLevel);
   }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
   
   @After
   public void backToTheMenu() {
      Phone.menu();
   }
   
   @Test
   public void fullThrottleFillsTheSplitsAndWinsTheStage() {
      final RaceCanvas game = Phone.start();
      game.deleteGame();
      Phone.menu();
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE);
      Phone.waitUntil(() -> game.screenState == 2, 10000);
      Phone.press(Phone.POUND);
      assertFalse(game.showHud);
      Phone.press(Phone.POUND, Phone.UP);
      assertTrue(game.showHud);
      Phone.waitUntil(() -> game.screenState == 1 && game.subState == 4, 120000);
      for (int i = 0; i < 3; i++) {
         assertTrue(game.lapTimes[i] > 0);
      }
      assertEquals(0, game.rank);
      assertEquals(game.playerName, game.names[0]);
      assertEquals(2, game.unlockedLevel);
   }
   
   @Test
   public void steersWhileHeldAndShiftsOneGearPerPress() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      Phone.press(Phone.UP);
      assertEquals(0, game.gearIndex);
      Phone.waitUntil(() -> game.car.speed > 40 << 8, 10000);
      game.keyPressed(Phone.LEFT);
      Phone.frames(10);
      game.keyReleased(Phone.LEFT);
      assertTrue(256 - game.car.heading > 24);
      Phone.press(Phone.DOWN);
      assertEquals(1, game.gearIndex);
      Phone.press(Phone.DOWN);
      Phone.waitUntil(() -> game.car.speed < 0, 10000);
   }
   
   @Test
   public void wallBouncesTheCarBackAndDamagesIt() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      game.paused = true;
      Phone.frames(2);
      game.car.heading = 192;
      game.car.speed = 100 << 8;
      game.gearIndex = 0;
      game.forwardGear = true;
      game.paused = false;
      Phone.waitUntil(() -> game.totalDamage() > 0, 10000);
      assertTrue(game.car.x >> 8 >= 64);
   }
   
   @Test
   public void overAHundredDamageWrecksTheCar() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      for (int i = 0; i < 6; i++) {
         game.car.damage[i] = 17;
      }
      Phone.press(Phone.UP);
      Phone.waitUntil(() -> game.screenState == 1 && game.subState == 4, 10000);
      assertEquals(-1, game.rank);
      assertEquals(0, game.totalDamage());
      assertEquals(1, game.unlockedLevel);
   }
   
   @Test
   public void rainFallsOnStageThreeAndSnowOnStageFive() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      game.season = 3;
      Phone.race(2);
      assertFalling(game.debris[0]);
      Phone.menu();
      Phone.race(4);
      assertFalling(game.smokePuffs[0]);
      Phone.menu();
      Phone.race(0);
      final int y = game.debris[0].posY;
      Phone.frames(3);
      assertEquals(y, game.debris[0].posY);
   }
   
   private static void assertFalling(final Particle particle) {
      final int y = particle.posY;
      Phone.frames(3);
      assertNotEquals(y, particle.posY);
   }
}

/*
 * Runs real races and checks driving: a full-throttle stage win, the pixels drawn around the car,
 * steering and gear changes, wall bounces, a wreck, weather per stage and what engine and
 * top-speed units do. After each test backToTheMenu leaves the race, so the next test starts from
 * the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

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
      // New game, confirm the name, take the first car, then start stage 0 from stage select.
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE);
      Phone.waitUntil(() -> game.screenState == 2, 10000);
      // Each press of # toggles the HUD.
      Phone.press(Phone.POUND);
      assertFalse(game.showHud);
      Phone.press(Phone.POUND, Phone.UP);
      assertTrue(game.showHud);
      // After UP the car keeps driving with no key held, so one press is enough to reach the
      // finish within the two-minute wait.
      Phone.waitUntil(() -> game.screenState == 1 && game.subState == 4, 120000);
      for (int i = 0; i < 3; i++) {
         assertTrue(game.lapTimes[i] > 0);
      }
      // Rank 0 is first place; the win puts the player's name at the top and opens stage 2.
      assertEquals(0, game.rank);
      assertEquals(game.playerName, game.names[0]);
      assertEquals(2, game.unlockedLevel);
   }
   
   @Test
   public void drawsTheCarOnTheRoadBetweenWalls() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      final Image screen = Image.createImage(240, 320);
      game.paint(screen.getGraphics());
      // The car's screen row: its fixed-point y shifted to pixels, less the camera.
      final int y = (game.car.y >> 8) - game.cameraY;
      // World x 100 is road and x 40 lies off it, and the car's own pixel shows the car's colour.
      assertEquals(0x606060, pixel(screen, 100 - game.cameraX, y));
      assertEquals(0x2E6B30, pixel(screen, 40 - game.cameraX, y));
      assertEquals(0xC03030, pixel(screen, (game.car.x >> 8) - game.cameraX, y));
   }
   
   private static int pixel(final Image image, final int x, final int y) {
      final int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // getRGB returns ARGB; the mask drops the alpha byte so plain RGB values compare.
      return rgb[0] & 0xFFFFFF;
   }
   
   @Test
   public void steersWhileHeldAndShiftsOneGearPerPress() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      // One UP selects gear index 0.
      Phone.press(Phone.UP);
      assertEquals(0, game.gearIndex);
      Phone.waitUntil(() -> game.car.speed > 40 << 8, 10000);
      game.keyPressed(Phone.LEFT);
      Phone.frames(10);
      game.keyReleased(Phone.LEFT);
      // Steering left takes the heading below a full turn of 256, so 256 - heading is the number
      // of steps turned.
      assertTrue(256 - game.car.heading > 24);
      Phone.press(Phone.DOWN);
      // Each press moves one gear, and a second DOWN takes the car into reverse, so its speed goes
      // negative.
      assertEquals(1, game.gearIndex);
      Phone.press(Phone.DOWN);
      Phone.waitUntil(() -> game.car.speed < 0, 10000);
   }
   
   @Test
   public void wallBouncesTheCarBackAndDamagesIt() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      // Pausing for two frames stops the game loop before the car is set up by hand.
      game.paused = true;
      Phone.frames(2);
      // Heading 192 is three quarters of a turn, aimed at the wall.
      game.car.heading = 192;
      game.car.speed = 100 << 8;
      game.gearIndex = 0;
      game.forwardGear = true;
      game.paused = false;
      Phone.waitUntil(() -> game.totalDamage() > 0, 10000);
      // After the bounce the car's x is still at least 64 pixels.
      assertTrue(game.car.x >> 8 >= 64);
   }
   
   @Test
   public void overAHundredDamageWrecksTheCar() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      // Each part takes at most 10, so this is the most the walls can do.
      for (int i = 0; i < 6; i++) {
         game.car.damage[i] = 10;
      }
      // Six parts at 10 give a total of 120, past a hundred, so once the car moves the race ends
      // as a wreck: no rank, damage cleared, no new stage.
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
      assertFalling(game.rainDrops[0]);
      Phone.menu();
      Phone.race(4);
      assertFalling(game.snowFlakes[0]);
      Phone.menu();
      // On stage 0 the first rain drop does not move.
      Phone.race(0);
      final int y = game.rainDrops[0].posY;
      Phone.frames(3);
      assertEquals(y, game.rainDrops[0].posY);
   }
   
   @Test
   public void engineUnitsAccelerateFasterAndTopSpeedUnitsRaiseTheCap() {
      final RaceCanvas game = Phone.start();
      game.resetRace(true);
      Phone.race(0);
      // With the loop paused, the helper calls updateCar by hand, so only the frames it asks for
      // run.
      game.showHud = false;
      game.paused = true;
      Phone.frames(2);
      // From a standstill, ten engine units give more speed over ten frames than none; at a speed
      // of 200, ten top-speed units give more after one frame.
      assertTrue(speedAfter(game, 10, 0, 0, 10) > speedAfter(game, 0, 0, 0, 10));
      assertTrue(speedAfter(game, 0, 10, 200 << 8, 1) > speedAfter(game, 0, 0, 200 << 8, 1));
   }
   
   private static int speedAfter(final RaceCanvas game, final int engine, final int top, final int speed, final int frames) {
      game.upgradeLevels[1][0] = engine;
      game.upgradeLevels[2][0] = top;
      // Each call resets position, velocity, needle, speed and gear, so both runs being compared
      // start alike.
      game.car.x = 128 << 8;
      game.car.y = 5000 << 8;
      game.car.velX = 0;
      game.car.velY = 0;
      game.car.needle = 0;
      game.car.speed = speed;
      game.gearIndex = 0;
      game.forwardGear = true;
      for (int i = 0; i < frames; i++) {
         game.updateCar();
      }
      return game.car.speed;
   }
   
   private static void assertFalling(final Particle particle) {
      final int y = particle.posY;
      // Three frames are enough for a falling particle to change its posY.
      Phone.frames(3);
      assertNotEquals(y, particle.posY);
   }
}

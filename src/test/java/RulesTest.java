/*
 * Calls the game's rule methods directly on the running instance: ranking a finish time into the
 * five-place table, adding a career total to the stored best times, bouncing off a wall, reading
 * text by lines, wrapping it to a width and reading a level header.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {
   
   @Test
   public void recordLapRanksThePlayersTime() {
      final RaceCanvas game = Phone.menu();
      game.playerName = "ME";
      lap(game, 1050);
      // 1050 falls between 1000 and 1100, so it takes index 2 and the last entry, 1300, drops off.
      assertEquals(2, game.rank);
      assertArrayEquals(new long[] {900, 1000, 1050, 1100, 1200}, game.times);
      assertArrayEquals(new String[] {"A", "B", "ME", "C", "D"}, game.names);
      lap(game, 1000);
      // A time equal to 1000 also lands at index 2, after the entry it ties.
      assertEquals(2, game.rank);
      lap(game, 1400);
      // 1400 is slower than all five, so there is no rank and the table is unchanged.
      assertEquals(-1, game.rank);
      assertArrayEquals(new long[] {900, 1000, 1100, 1200, 1300}, game.times);
   }
   
   private static void lap(final RaceCanvas game, final int raceTime) {
      game.names = new String[] {"A", "B", "C", "D", "E"};
      game.times = new long[] {900, 1000, 1100, 1200, 1300};
      game.raceTime = raceTime;
      game.recordLap();
   }
   
   @Test
   public void insertHighScoreKeepsTheLowestFirstAndTiesBelow() throws Exception {
      final RaceCanvas game = Phone.menu();
      try {
         RecordStore.deleteRecordStore("Hiscore");
      } catch (Exception e) {
         // no store yet: the defaults are used
      }
      game.league = 1;
      game.playerName = "ME";
      // League 1 selects column 1 of the best times.
      game.score = 6250L;
      game.insertHighScore();
      game.playerName = "YOU";
      game.score = 6400L;
      game.insertHighScore();
      game.loadHighScores();
      final long[] times = new long[5];
      final String[] names = new String[5];
      for (int i = 0; i < 5; i++) {
         times[i] = game.hiscoreTimes[i][1];
         names[i] = game.hiscoreNames[i][1];
      }
      // 6250 slots in after 6100; 6400 goes below the 6400 already there, and the last default
      // falls off.
      assertArrayEquals(new long[] {6100, 6250, 6400, 6400, 6700}, times);
      assertArrayEquals(new String[] {"ACE", "ME", "BOLT", "YOU", "DASH"}, names);
      // The league 0 column keeps its default, so an insert changes only the current league.
      assertEquals(6400L, game.hiscoreTimes[1][0]);
   }
   
   @Test
   public void bounceReflectsOffTheWallAndDamageStopsAtTen() {
      final RaceCanvas game = Phone.menu();
      final Car car = game.car;
      car.damage = new int[6];
      car.velX = 0;
      car.velY = 1000;
      car.speed = 40 << 8;
      car.spinStep = 0;
      // The wall normal (0, -256) reverses velY, 1000 becoming -888, and speed 40 << 8 becomes
      // -(20 << 8); at that speed no part is damaged.
      game.bounceCar(0, -256);
      assertEquals(0, car.velX);
      assertEquals(-888, car.velY);
      assertEquals(-(20 << 8), car.speed);
      assertEquals(0, game.totalDamage());
      // Past 90 one part of each pair takes 2 to 4; the total counts each point twice.
      car.damage = new int[] {9, 9, 9, 9, 9, 9};
      car.speed = 100 << 8;
      game.bounceCar(256, 0);
      // A part at 9 can only rise to 10, whatever it takes, so the three struck parts add 1 each:
      // 54 + 3 = 57, counted twice 114.
      assertEquals(114, game.totalDamage());
   }
   
   @Test
   public void textIsReadByLinesAndWrappedToTheScreen() {
      final RaceCanvas game = Phone.menu();
      // readLine keeps its place in the static textReadPos, so it is zeroed first; each call
      // returns the text up to the next CR LF, and an empty string once the text is used up.
      RaceCanvas.textReadPos = 0;
      final String text = "ACE\r\n6100\r\n";
      assertEquals("ACE", RaceCanvas.readLine(text));
      assertEquals("6100", RaceCanvas.readLine(text));
      assertEquals("", RaceCanvas.readLine(text));
      // Line feeds split lines and an empty line is dropped; a run wider than the width is broken
      // there, so abcdef at the width of abc gives abc and def.
      assertArrayEquals(new String[] {"ab", "cd", "ef"}, RaceCanvas.wrapText("ab\ncd\n\nef", 1000, game.font));
      assertArrayEquals(new String[] {"abc", "def"}, RaceCanvas.wrapText("abcdef", game.font.stringWidth("abc"), game.font));
      // Each race reads its level header from the start, wherever the last text left off.
      final Level level = new Level(240, 320, 0);
      assertEquals(16, level.mapTilesX);
      assertEquals(96, level.boundLeft);
      // boundBottom and checkpointY come out scaled by 16.
      assertEquals(594 * 16, level.boundBottom);
      assertEquals(128, level.finishTop);
      assertEquals(200 << 4, level.checkpointY[1]);
   }
}

/*
 * Builds one race track from a text resource. The constructor reads the track's settings line by
 * line, scales tile units to pixels and computes the day count that the tile layers display.
 * During play, render draws background layer 0, then the car, then layer 1, then rain or snow
 * depending on the stage. checkCollisionDirection tests for solid tiles on background layer 2, and
 * tryCollectPoint counts checkpoints reached in order. All of these use the shared Midlet.game
 * object, whose background must already be loaded.
 */
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class Level {
   
   public int mapTilesX;
   public int mapTilesY;
   public int mapPixelWidth;
   public int mapPixelHeight;
   public int viewTilesX;
   public int viewTilesY;
   private int startRow, endRow, startCol, endCol;
   private int subTileX, subTileY;
   private int drawStartRow, drawStartCol, drawEndRow, drawEndCol;
   private int viewWidth, viewHeight;
   public int boundLeft;
   public int boundTop;
   public int boundRight;
   public int boundBottom;
   public int finishTop;
   public int finishBottom;
   public int level;
   public int[] checkpointX;
   public int[] checkpointY;
   public int hitCount;
   public byte[] mapData;
   public Calendar calendar;
   public int daysLeft;
   /**
    * Kept static so BackgroundLayer.drawTiles can read it; each new Level replaces it.
    */
   public static String daysLeftText;
   
   public int[] neighborIndices = null;
   
   public Level(final int width, final int height, int levelIndex) {
      level = 0;
      calendar = Calendar.getInstance();
      String tmp = "";
      int index = 0;
      // After the increment, levels 1 to 5 pick resource entries 8, 6, 7, 9 and 10; any other
      // value leaves entry 0.
      levelIndex++;
      if (levelIndex == 1) {
         index = 8;
      } else if (levelIndex == 2) {
         index = 6;
      } else if (levelIndex == 3) {
         index = 7;
      } else if (levelIndex == 4) {
         index = 9;
      } else if (levelIndex == 5) {
         index = 10;
      }
      
	 try {
         int i = 0;
         mapData = new byte[97];
         loadTextData("/TXT.dat", mapData, index);
         // Collects the settings text up to the first byte 94 or the end of the 97-byte buffer.
         while ((i < mapData.length && mapData[i] != 94)) {
        	 tmp += (char) mapData[i];
        	 i++;
         }
   		 calendar.set(Calendar.YEAR, 2010);
		 calendar.set(Calendar.MONTH, 4);
		 calendar.set(Calendar.DAY_OF_MONTH, 1);
		 // Gives the whole days left until a fixed calendar date, truncated toward zero, with a
		 // past date clamped to 0. Example: 36 hours left gives 1.
		 daysLeft = (int) ((calendar.getTime().getTime() - System.currentTimeMillis()) / 1000 /3600/24);
		 if (daysLeft < 0) daysLeft = 0;
         daysLeftText = String.valueOf(daysLeft);
         mapData = null;
         
	 }
     catch (Exception ex) { ex.printStackTrace(); } 
	
    hitCount = 0;
    checkpointX = new int[3];
    checkpointY = new int[3];

    // Every read below goes through RaceCanvas.textReadPos, so it is reset first and the fields
    // must be read in exactly this order; the second line is skipped.
    RaceCanvas.textReadPos = 0;
    String fileName = RaceCanvas.readLine(tmp);
    RaceCanvas.readLine(tmp);
    String mw = RaceCanvas.readLine(tmp);
    String mh = RaceCanvas.readLine(tmp);
    // Bounds and the finish band are stored in tiles and multiplied by 16 to get pixels.
    boundLeft = Integer.parseInt(RaceCanvas.readLine(tmp)) * 16;
    boundTop = Integer.parseInt(RaceCanvas.readLine(tmp)) * 16;
    boundRight = Integer.parseInt(RaceCanvas.readLine(tmp)) * 16;
    boundBottom = Integer.parseInt(RaceCanvas.readLine(tmp)) * 16;
					
    // The value is read and discarded only to keep the line order. The same holds for the lines
    // before finishBottom and before level.
    Integer.parseInt(RaceCanvas.readLine(tmp));
					
     finishTop = Integer.parseInt(RaceCanvas.readLine(tmp))*16;
					
     Integer.parseInt(RaceCanvas.readLine(tmp));
    finishBottom = Integer.parseInt(RaceCanvas.readLine(tmp))*16;
					
    System.out.println(finishTop + "  " + finishBottom);		
    Integer.parseInt(RaceCanvas.readLine(tmp));

    level = Integer.parseInt(RaceCanvas.readLine(tmp));
					
    for (int i = 0; i < 2; i++) {
       // Only two checkpoints are read; the third slot stays 0.
       checkpointX[i] = Integer.parseInt(RaceCanvas.readLine(tmp)) << 4;
       // Shifting left by 4 multiplies tiles by 16, so tile 10 gives pixel 160.
       checkpointY[i] = Integer.parseInt(RaceCanvas.readLine(tmp)) << 4;
       }
		
      viewWidth = width;
      viewHeight = height;
      mapTilesX = Integer.parseInt(mw);
      mapTilesY = Integer.parseInt(mh);
      mapPixelWidth = mapTilesX * 16;
      mapPixelHeight = mapTilesY * 16;
      // Counts the whole tiles that fit in the view; a 240-pixel width gives 15.
      viewTilesX = viewWidth / 16;
      viewTilesY = viewHeight / 16;
     try{
         mapData = new byte[mapTilesX * mapTilesY];
         // The map file name read above picks entries 11 to 15 for map1.dat to map5.dat; any other
         // name loads nothing. mapData is set to null at the end, so no map bytes are kept.
         if (fileName.equals("map1.dat")) {
        loadTextData("/TXT.dat", mapData, 11);
        }
        if (fileName.equals("map2.dat")) {
            loadTextData("/TXT.dat", mapData, 12);
            }
        if (fileName.equals("map3.dat")) {
            loadTextData("/TXT.dat", mapData, 13);
            }
        if (fileName.equals("map4.dat")) {
            loadTextData("/TXT.dat", mapData, 14);
            }
        if (fileName.equals("map5.dat")) {
            loadTextData("/TXT.dat", mapData, 15);
            }
        calendar.set(Calendar.YEAR, 2010);
   		calendar.set(Calendar.MONTH, 4);
   		calendar.set(Calendar.DAY_OF_MONTH, 1);
   		daysLeft = (int) ((calendar.getTime().getTime() - System.currentTimeMillis()) / 1000 /3600/24);
   		if (daysLeft < 0) daysLeft = 0;
        daysLeftText = String.valueOf(daysLeft);
        mapData = null;
     }
     catch (Exception ex) { ex.printStackTrace(); } 
   }

   public final void drawRain(Graphics g) {
      // Each drop is drawn, then moved down by its size and sideways by 1 or -1. Once it passes
      // its fallLimit, it restarts above the screen.
      for (int i = 0; i < Midlet.game.rainDrops.length; i++) {
         g.drawImage(Midlet.game.rainImage, Midlet.game.rainDrops[i].posX, Midlet.game.rainDrops[i].posY, 0);
         Midlet.game.rainDrops[i].posY += Midlet.game.rainDrops[i].size;
         Midlet.game.rainDrops[i].posX += Midlet.game.rainDrops[i].direction;
         if (Midlet.game.rainDrops[i].posY > Midlet.game.rainDrops[i].fallLimit) {
            Midlet.game.rainDrops[i].resetAboveScreen();
         }
      }
   }

   public final void drawSnow(Graphics g) {
      for (int i = 0; i < Midlet.game.snowFlakes.length; i++) {
         g.drawImage(Midlet.game.snowImages[Midlet.game.snowFlakes[i].shape == 0 ? 0 : 1], Midlet.game.snowFlakes[i].posX,
               Midlet.game.snowFlakes[i].posY, 0);
         Midlet.game.snowFlakes[i].posY += Midlet.game.snowFlakes[i].size;
         Midlet.game.snowFlakes[i].posX += Midlet.game.snowFlakes[i].direction;
         if (Midlet.game.snowFlakes[i].posY > Midlet.game.snowFlakes[i].fallLimit) {
            Midlet.game.snowFlakes[i].resetAboveScreen();
         }
      }
   }

   public final void render(final Graphics g, final int cameraX, final int cameraY) { 
      // Splits the camera position into a tile and a sub-tile offset. Example: cameraX 37 gives
      // startCol 2 and subTileX -5, so one extra column is counted; with 15 tiles across, endCol
      // is 18.
      startRow = cameraY >> 4;
      startCol = cameraX >> 4;
      subTileX = -(cameraX & 15);
      subTileY = -(cameraY & 15);
      endRow = startRow + viewTilesY + (subTileY == 0 ? 0 : 1);
      endCol = startCol + viewTilesX + (subTileX == 0 ? 0 : 1);
      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      // Layer 0 is drawn before the car and layer 1 after it, so layer 1 tiles cover the car.
      Midlet.game.background.layers[0].drawTiles(g, Midlet.game.background.offsetX, Midlet.game.background.offsetY, Screen.screenWidth,
            Screen.screenHeight, cameraX, cameraY, 0, 0);
      Midlet.game.drawCarSprite(g);
      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      Midlet.game.background.layers[1].drawTiles(g, Midlet.game.background.offsetX, Midlet.game.background.offsetY, Screen.screenWidth,
            Screen.screenHeight, cameraX, cameraY, 0, 0);
      // Stages 2 and 3 add rain and stage 4 adds snow, drawn over both layers.
      if (Midlet.game.currentStage == 2 || Midlet.game.currentStage == 3) {
         drawRain(g);
      }
      if (Midlet.game.currentStage == 4) {
         drawSnow(g);
      }
      drawStartRow = startRow;
      drawStartCol = startCol;
      drawEndRow = endRow;
      drawEndCol = endCol;
      // A partly shown edge row or column is left out of the draw range; with subTileX -5 the
      // columns run from 3 to 17.
      if (subTileY != 0) {
         drawStartRow++;
         drawEndRow--;
      }
      if (subTileX != 0) {
         drawStartCol++;
         drawEndCol--;
      }
   }

   /**
    * Returns 4, 8, 6 or 10 for up, down, right or left when the neighbouring tile in the direction
    * of motion has id 1 on layer 2, and 0 otherwise. A vertical hit returns before the horizontal
    * test runs. The neighbours are numbered row by row, with the centre in slot 4. Example:
    * mapTilesX 20 and position (40, 70) give centre 2 + 4×20 = 82, with the tile above at 62.
    */
   public final int checkCollisionDirection(final int oldX, final int oldY, final int speed, final int deltaX, final int deltaY) {
     if (neighborIndices == null) {
         neighborIndices = new int[9];
       }
      neighborIndices[4] = (oldX >> 4) + (oldY >> 4) * mapTilesX;
      neighborIndices[3] = neighborIndices[4] - 1;
      neighborIndices[2] = neighborIndices[4] - mapTilesX + 1;
      neighborIndices[1] = neighborIndices[4] - mapTilesX;
      neighborIndices[0] = neighborIndices[4] - mapTilesX - 1;
      neighborIndices[5] = neighborIndices[4] + 1;
      neighborIndices[6] = neighborIndices[4] + mapTilesX - 1;
      neighborIndices[7] = neighborIndices[4] + mapTilesX;
      neighborIndices[8] = neighborIndices[4] + mapTilesX + 1;
      if (deltaY < 0) {
         if (Midlet.game.background.layers[2].tileIds[neighborIndices[1]] == 1) {
           if(isPathClear(neighborIndices[1], oldX, oldY)) {
        	  return 4;
           }
         }
      } else if (deltaY > 0) {
         if (Midlet.game.background.layers[2].tileIds[neighborIndices[7]] == 1) {
           if(isPathClear(neighborIndices[7], oldX, oldY)) {
           return 8;
           }
         }
      }
      if (deltaX > 0) {
         if (Midlet.game.background.layers[2].tileIds[neighborIndices[5]] == 1) {
           if(isPathClear(neighborIndices[5], oldX, oldY)) {
        	   return 6;
           }
         }
      } else if (deltaX < 0) {
         if (Midlet.game.background.layers[2].tileIds[neighborIndices[3]] == 1) {
           if(isPathClear(neighborIndices[3], oldX, oldY)) {
        	   return 10;
           }
         }
      }
      return 0;
   }

   private boolean isPathClear(int tile, int x, int y) {
    return true;
   }

   /**
    * Checkpoints must be reached in order, because only slot hitCount is tested. A hit needs a
    * squared distance under 2000, about 44.7 pixels. Example: being 30 pixels off on both axes
    * gives 1800, which counts. After two hits the method always returns false, so the third slot
    * is never read.
    */
   public final boolean tryCollectPoint(final int x, final int y) {
      if (hitCount > 1) {
         return false;
      }
      if ((checkpointX[hitCount] - x) * (checkpointX[hitCount] - x) + (checkpointY[hitCount] - y)
            * (checkpointY[hitCount] - y) < 2000) {
         hitCount++;
         return true;
      }
      return false;
   }

   // Each entry is stored as a five-digit length followed by its data.
   public final void loadTextData(final String fileName, final  byte[] b, final int index) {
      DataInputStream is = null;
      byte[] subLen = new byte[5];
     try {
         is = new DataInputStream(this.getClass().getResourceAsStream(fileName));
         // Skips whole entries by parsing each five-digit length and jumping over that many bytes;
         // index 2 skips two entries.
         for (int i = 0; i < index; i++) {
            is.readFully(subLen);
            is.skipBytes(Integer.parseInt(new String(subLen)));
         }
         is.readFully(subLen);
         // The target entry's length is parsed but not used; b.length decides how many bytes are
         // read.
         Integer.parseInt(new String(subLen));
         // Fills b.length bytes; a failure anywhere leaves b partly or wholly zero.
         is.readFully(b, 0, b.length);
         is.close();
      } catch (Exception e) {
      }
   }
}

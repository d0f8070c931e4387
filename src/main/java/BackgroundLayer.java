/*
 * Reads one tile-map layer from an open stream and draws the visible part of it through a
 * TiledImage. loadFileData fills rows×columns arrays in row-major order, so the cell at row r and
 * column c sits at index r*columns + c. It also loads the tile images for full layers. drawTiles
 * needs a layer loaded with idsOnly false, and it recomputes drawX and drawY on every call,
 * replacing what setPosition stored. release hands the tile images back so their reference count
 * can drop.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BackgroundLayer {
   
   public byte tiledImageIndex;
   public short rows, columns;
   public short originX, originY;
   public short[] tileIds;
   public byte[] tileFlags;
   public short[] tileParams;
   public TiledImage tiledImage;
   public int drawX, drawY;

   public final void loadFileData(final DataInputStream dis, final boolean idsOnly) {
      Log.debug("[BackgroundLayer.loadFileData]");
      if (dis == null) {
         Log.debug("can't read file data");
         return;
      }
      try {
         tiledImageIndex = (byte) DataReader.readInt(dis);
         System.out.println("tiledImageIndex=" + tiledImageIndex);
         rows = DataReader.readShort(dis);
         columns = DataReader.readShort(dis);
         originX = DataReader.readShort(dis);
         originY = DataReader.readShort(dis);
         // These three values are read only to keep the stream aligned with the next field; none
         // of them is stored.
         DataReader.readInt(dis);
         DataReader.readShort(dis);
         DataReader.readShort(dis);
         final int count = rows * columns;
         tileIds = new short[count];
         // With idsOnly set, only ids are kept and flags and params stay null, so drawTiles must
         // never be called on such a layer.
         if (!idsOnly) {
            tileParams = new short[count];
            tileFlags = new byte[count];
         }
         for (int i = 0; i < count; i++) {
            tileIds[i] = DataReader.readShort(dis);
            if (idsOnly) {
               // Skips the 4-byte flag int and 2-byte param short that the else branch reads.
               dis.skipBytes(6);
            } else {
               tileFlags[i] = (byte) DataReader.readInt(dis);
               tileParams[i] = DataReader.readShort(dis);
            }
         }
         // A negative index or an ids-only layer loads no images. An existing TiledImage object is
         // reused, and loadTiledImage deals with an index that is already loaded.
         if (tiledImageIndex > -1 && !idsOnly) {
            if (tiledImage == null) {
               tiledImage = new TiledImage();
            }
            tiledImage.loadTiledImage(tiledImageIndex);
         }
      } catch (Exception e) {
         Log.error(e);
      }
   }

   public final void setPosition(final int x, final int y) {
      drawX = originX + x;
      drawY = originY + y;
   }

   public final void release() {
      tileIds = null;
      tileFlags = null;
      tileParams = null;
      if (tiledImage != null) {
         tiledImage.release(tiledImageIndex);
      }
      tiledImage = null;
   }

   public final void drawTiles(final Graphics g, final int clipX, final int clipY,
         final int clipWidth, final int clipHeight, final int originOffsetX, final int originOffsetY,
         final int drawOffsetX, final int drawOffsetY) {
      drawX = originX - originOffsetX;
      drawY = originY - originOffsetY;
      int tileX = -1;
      int tileY = -1;
      int clipWidth2 = clipWidth;
      int clipHeight2 = clipHeight;
      // The clip size is capped at the layer's right edge in pixels, using tileInfo[..][0] as the
      // tile width; the height is capped the same way below.
      if (clipWidth2 > originX + columns * TiledImage.tileInfo[tiledImageIndex][0]) {
         clipWidth2 = originX + columns * TiledImage.tileInfo[tiledImageIndex][0];
      }
      if (clipHeight2 > originY + rows * TiledImage.tileInfo[tiledImageIndex][1]) {
         clipHeight2 = originY + rows * TiledImage.tileInfo[tiledImageIndex][1];
      }
      // Gives the first column and row inside the clip, and how many to draw, with two extra for
      // partial tiles. Example: tile width 16, originX 0, camera x 40, clipX 0, clip width 240
      // gives drawX -40, first column 2 and 17 columns; the first column is drawn at x -8.
      final int xTiles = (clipX - drawX) / TiledImage.tileInfo[tiledImageIndex][0];
      final int yTiles = (clipY - drawY) / TiledImage.tileInfo[tiledImageIndex][1];
      final int xTilesDraw = clipWidth2 / TiledImage.tileInfo[tiledImageIndex][0] + 2;
      final int yTilesDraw = clipHeight2 / TiledImage.tileInfo[tiledImageIndex][1] + 2;
      // A negative start, where the clip begins left of or above the layer, is clamped to the
      // first tile; the loops also stop at columns and rows.
      int i = xTiles > 0 ? xTiles : 0;
      final int firstI = yTiles > 0 ? yTiles : 0;
      for (int temp = firstI; temp < firstI + yTilesDraw && temp < rows; temp++) {
         for (int temp2 = i; temp2 < i + xTilesDraw && temp2 < columns; temp2++) {
            final int drawXTemp = drawX + drawOffsetX + TiledImage.tileInfo[tiledImageIndex][0]
                  * temp2;
            final int drawYTemp = drawY + drawOffsetY + TiledImage.tileInfo[tiledImageIndex][1]
                  * temp;
            tiledImage.drawTile(g, tiledImageIndex, drawXTemp, drawYTemp, tileIds[temp * columns + temp2], tileFlags[temp
                  * columns + temp2], tileParams[temp * columns + temp2]);
            // Remembers where the last tile with id 54 (stages 0 to 2 only) or id 113 (any stage)
            // was drawn, but only on odd tiled image indices. The day count is drawn there after
            // the loop, so later tiles cannot cover it.
            if ((Midlet.game.currentStage == 0 || Midlet.game.currentStage == 1 || Midlet.game.currentStage == 2)
                  && tileIds[temp * columns + temp2] == 54 && tiledImageIndex % 2 != 0) {
               tileX = drawXTemp;
               tileY = drawYTemp;
            } else if (tileIds[temp * columns + temp2] == 113 && tiledImageIndex % 2 != 0) {
               tileX = drawXTemp;
               tileY = drawYTemp;
            }
         }
      }
      if (tileX != -1 && tileY != -1
            && (Midlet.game.currentStage == 0 || Midlet.game.currentStage == 1 || Midlet.game.currentStage == 2)) {
         // Each digit of daysLeftText is cut from Midlet.game.numImage through a 6×11 clip, with
         // the image shifted left by digit×6 to line that digit up with the window. Example: for
         // "12", the second digit has its clip at tileX+26 and the image at tileX+14. The clip is
         // reset to 240×320 after each digit.
         for (int j2 = 0; j2 < Level.daysLeftText.length(); j2++) {
            g.setClip(tileX + j2 * 6 + 20, tileY + 5, 6, 11);
            g.drawImage(Midlet.game.numImage, tileX + j2 * 6
                  - Integer.parseInt(Level.daysLeftText.substring(j2, j2 + 1)) * 6 + 20, tileY + 5, 0);
            g.setClip(0, 0, 240, 320);
         }
      } else if (tileX != -1 && tileY != -1) {
         for (int j2 = 0; j2 < Level.daysLeftText.length(); j2++) {
            g.setClip(tileX + j2 * 6 + 5, tileY + 10, 6, 11);
            g.drawImage(Midlet.game.numImage, tileX + j2 * 6
                  - Integer.parseInt(Level.daysLeftText.substring(j2, j2 + 1)) * 6 + 5, tileY + 10, 0);
            g.setClip(0, 0, 240, 320);
         }
      }
   }

}

/*
 * Loads tile image sets from numbered resources into static tables shared by every TiledImage
 * object, and draws single tiles with mirror and rotation transforms. loadTiledImage reads a set
 * once and counts any further loads in refCounts; release frees the set only when that count is
 * back at 0. For each set, tileInfo holds four shorts: [0] and [1] are used as the tile's pixel
 * width and height, and [2]×[3] is the number of tile images.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TiledImage {
   
   public static short[] loadState;
   public static short[][] tileInfo;
   public static Image[][] tileImages;
   public static byte[] refCounts;

   /**
    * Creates each static table only while it is still null, so repeated calls keep the sets
    * already loaded.
    */
   public final void allocate(final int count) {
      if (loadState == null) {
         loadState = new short[count];
      }
      if (tileInfo == null) {
         tileInfo = new short[count][4];
      }
      if (refCounts == null) {
         refCounts = new byte[count];
      }
      if (tileImages == null) {
         tileImages = new Image[count][];
      }
   }

   public final void loadTiledImage(final int index) {
      Log.debug("[TiledImage.loadTiledImageAtIndex] " + index);
      // Only sets 0 to 6 are accepted, matching the table size passed to allocate.
      if (index < 0 || index >= 7) {
         Log.debug("tiledImage index(" + index + ") out of bounds(0~" + 7 + ")");
         return;
      }
      // A set that is already loaded is not read again; its count goes up instead. The first load
      // leaves the count at 0, so two loads need two releases: the first drops 1 to 0 and the
      // second frees the set.
      if (tileImages != null && tileImages[index] != null) {
         refCounts[index]++;
         Log.debug("tiled image at index " + index + " has loaded");
         return;
      }
      final String fileName = "/ti" + index + ".dat";
      final DataInputStream dis = DataReader.openStream(fileName);
      if (dis == null) {
         Log.debug("can't read file data");
         return;
      }
      try {
         allocate(7);
         tileInfo[index] = new short[4];
         for (int i = 0; i < 4; i++) {
            tileInfo[index][i] = DataReader.readShort(dis);
         }
         // Each tile follows as an int length and that many bytes for Image.createImage to decode;
         // a length of 0 or less leaves that slot null.
         final int tileCount = tileInfo[index][2] * tileInfo[index][3];
         tileImages[index] = new Image[tileCount];
         for (int i = 0; i < tileCount; i++) {
            final int len = DataReader.readInt(dis);
            if (len <= 0) {
               Log.debug("tile length is " + len);
            } else {
               final byte[] data = new byte[len];
               dis.readFully(data);
               tileImages[index][i] = Image.createImage(data, 0, len);
            }
         }
      } catch (Exception e) {
         Log.error(e);
      } finally {
         try {
            dis.close();
         } catch (Exception e) {
            Log.error(e);
            e.printStackTrace();
         }
      }
   }

   public final void drawTile(final Graphics g, final int tiledImageIndex, final int x, final int y,
         final int id, final int flag, final int rotateValue) {
      if (id < 0) {
         return;
      }
      try {
         // Flag 0 rotates the tile by rotateValue, flag 4 mirrors it, and flag 6 mirrors it with
         // the rotation moved by 180 degrees, so flag 6 at 0 matches flag 4 at 180. Other flags or
         // rotation values draw nothing, and any exception just ends the call.
         switch (flag) {
         default:
            break;
         case 0:
            switch (rotateValue) {
            case 0:
               g.drawImage(tileImages[tiledImageIndex][id], x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 90:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 180:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 270:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            }
            break;
         case 4:
            switch (rotateValue) {
            case 0:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 90:
               // With flag 4, a rotation of 90 uses TRANS_MIRROR_ROT270 and a rotation of 270 uses
               // TRANS_MIRROR_ROT90.
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 180:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 270:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            }
            break;
         case 6:
            switch (rotateValue) {
            case 0:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 90:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 180:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            case 270:
               g.drawRegion(tileImages[tiledImageIndex][id], 0, 0, tileInfo[tiledImageIndex][0],
                     tileInfo[tiledImageIndex][1], Sprite.TRANS_MIRROR_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
               break;
            }
            break;
         }
      } catch (Exception e) {
         return;
      }
   }

   public final void release(final int index) {
      // Frees the set's images and table entries only when no extra loads are counted; otherwise
      // one count is dropped and the images stay.
      if (refCounts[index] == 0) {
         for (int i = 0; i < tileInfo[index][2] * tileInfo[index][3]; i++) {
            tileImages[index][i] = null;
         }
         tileInfo[index] = null;
         tileImages[index] = null;
         loadState[index] = 0;
      } else {
         refCounts[index]--;
      }
   }

}

/*
 * Loads one numbered background resource into an array of BackgroundLayer objects and an optional
 * list of ints, then positions the layers and, when Screen.useOffscreenBuffer is set, creates a
 * screen-sized image. loadBackground must run before createBuffer or release, because both walk
 * layers using layerCount. Every layer reads its own part of one shared stream in file order. The
 * layer loop and the user-data read after it therefore rely on each layer consuming exactly its
 * bytes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Background {
   
   public int offsetX;
   public int offsetY;
   public byte layerCount;
   public byte userLayerIndex;
   public BackgroundLayer[] layers;
   public Image buffer;
   public int[] userData;
   
   public final void loadBackground(final int index) {
      Log.debug("[Background.loadBackgroundAtIndex] " + index);
      // Only indices 0 to 4 are accepted; any other value returns before any field is changed.
      if (index < 0 || index >= 5) {
         Log.debug("background index(" + index + ") out of bounds(0~" + 5 + ")");
         return;
      }
      final String fileName = "/bg" + index + ".dat";
      final DataInputStream dis = DataReader.openStream(fileName);
      if (dis == null) {
         Log.debug("can't read file data");
         return;
      }
      try {
         final int bufferLayerCount = DataReader.readInt(dis);
         layerCount = (byte) DataReader.readInt(dis);
         // The layer at this index is read ids-only. Example: 3 layers with bufferLayerCount 1
         // gives index 2.
         userLayerIndex = (byte) (layerCount - bufferLayerCount);
         layers = new BackgroundLayer[layerCount];
         for (int i = 0; i < layerCount; i++) {
            layers[i] = new BackgroundLayer();
            if (i == userLayerIndex) {
               layers[i].loadFileData(dis, true);
            } else {
               layers[i].loadFileData(dis, false);
            }
         }
         final int userDataCount = DataReader.readInt(dis);
         // A zero or negative count returns without touching userData, and the finally block still
         // closes the stream.
         if (userDataCount <= 0) {
            Log.debug("user data count of background is 0");
            return;
         }
         userData = new int[userDataCount];
         for (int i = 0; i < userDataCount; i++) {
            userData[i] = DataReader.readInt(dis);
         }
      } catch (Exception e) {
         Log.error(e);
      } finally {
         try {
            dis.close();
         } catch (Exception e) {
            Log.error(e);
         }
      }
   }

   public final void createBuffer() {
      for (int i = 0; i < layerCount; i++) {
         layers[i].setPosition(offsetX, offsetY);
      }
      if (Screen.useOffscreenBuffer) {
         try {
            buffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
            buffer.getGraphics();
         } catch (Exception e) {
            Log.error(e);
         }
      }
   }

   public final void release() {
      userData = null;
      for (int i = 0; i < layerCount; i++) {
         layers[i].release();
         layers[i] = null;
      }
      layers = null;
      if (Screen.useOffscreenBuffer) {
         buffer = null;
      }
   }

}

import javax.microedition.lcdui.Font;

public final class Screen {
   
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static boolean useOffscreenBuffer = false;
   public static final Font smallFont = Font.getFont(0, 1, 8);
   
   static {
      // These calls only touch the fonts; their results are discarded.
      Font.getFont(0, 1, 0); 
      Font.getFont(0, 1, 16);
      smallFont.getHeight();
      // The array is local and never used after this block.
      final byte[] array = new byte[8];
      array[1] = 5;
      array[2] = 3;
      array[3] = 6;
      array[4] = 2;
      array[5] = 4;
      array[6] = 1;
      array[7] = 7;
   }

}

/*
 * Shared screen size of 240×320, the offscreen-buffer switch read by Background, and a small bold
 * system font.
 */
import javax.microedition.lcdui.Font;

public final class Screen {
   
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static boolean useOffscreenBuffer = false;
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

}

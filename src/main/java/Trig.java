public final class Trig {
   
   /**
    * 256 steps for one full turn, scaled by 32767, so that a product shifted right by 15 is in
    * whole pixels.
    */
   public static final int[] sine = new int[256];
   
   static {
      for (int i = 0; i < 256; i++) {
         // Step 64 gives 32767, step 192 gives -32767; the cast truncates toward zero.
         sine[i] = (int) (Math.sin(i * Math.PI / 128) * 32767);
      }
   }
}

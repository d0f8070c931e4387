/**
 * Messages go to standard output and stack traces to standard error.
 */
public final class Log {
   
   public static final void debug(final String message) {
      System.out.println(message);
   }
   
   public static final void error(final Exception e) {
      e.printStackTrace();
   }
}

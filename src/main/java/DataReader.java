import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader {
   
   /**
    * A stream over the jar resource of that name, or null when there is none.
    */
   public static final DataInputStream openStream(final String name) {
      // Without a leading slash the name is resolved against this class's package.
      final InputStream is = DataReader.class.getResourceAsStream(name);
      // Callers must check for null before reading.
      return is == null ? null : new DataInputStream(is);
   }
   
   // Both read big-endian values.
   public static final int readInt(final DataInputStream dis) throws IOException {
      return dis.readInt();
   }
   
   public static final short readShort(final DataInputStream dis) throws IOException {
      return dis.readShort();
   }
}

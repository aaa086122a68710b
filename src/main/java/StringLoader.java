/*
 * Loads five consecutive strings for the current level's text entry into the static strings array.
 * It reads them from the resource "/N.strings", where N is levelIndex plus 1. Level 0 reads
 * "/1.strings".
 */
import java.io.DataInputStream;

public final class StringLoader implements Runnable {
   static String[] strings = new String[5];

   public final void run() {
      load();
   }

   static void load() {
      // Cleared first, so any failed read leaves null entries rather than text from the previous
      // load.
      strings[0] = null;
      strings[1] = null;
      strings[2] = null;
      strings[3] = null;
      strings[4] = null;

      try {
         String path = "/" + (QuestionState.levelIndex + 1) + ".strings";
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
         // entry count is stored as a little-endian 16-bit value
         short count = (short)((stream.readByte() & 255) + (stream.readByte() << 8));

         for(int index = 0; index < count; ++index) {
            // Each index before textIndex skips one UTF string. At textIndex the next five are
            // read and the loop ends. If textIndex is not below the count, all five stay null.
            if (index != QuestionState.textIndex) {
               stream.readUTF();
            } else {
               strings[0] = stream.readUTF();
               strings[1] = stream.readUTF();
               strings[2] = stream.readUTF();
               strings[3] = stream.readUTF();
               strings[4] = stream.readUTF();
               break;
            }
         }

         stream.close();
      } catch (Exception e) {
      }

      System.gc();
   }
}

import java.io.DataInputStream;
import java.io.IOException;

/** STUB skeleton: replaced by the real class. */
public final class Emitter {
   public int originX;
   public int originY;

   public Emitter(DataInputStream stream) throws IOException {
   }

   public final void update() {
   }

   public final void burst() {
   }

   public final void stop() {
   }

   public final void spawnAt(int x, int y) {
   }
}

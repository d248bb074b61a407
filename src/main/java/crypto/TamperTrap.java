/*
 * Ends the running app on a coin flip: half the time it kills its own process, and otherwise it
 * throws an unchecked exception whose class name is chosen at random from five encoded strings.
 */
package crypto;

import java.util.Random;

public final class TamperTrap implements Runnable {
   // Either kills the own process or throws a runtime exception of a randomly picked class
   @Override
   public void run() {
      if (new Random().nextBoolean()) {
         android.os.Process.killProcess(android.os.Process.myPid());
         return;
      }
      int choice = new Random().nextInt(5);
      String className = choice != 0
            ? choice != 1
            ? choice != 2 ? choice != 3 ? StringDecoder.decodeTitle(560, 41, 61) : StringDecoder.decodeTitle(529, 31, 97) : StringDecoder.decodeTitle(499, 30, 57)
            : StringDecoder.decodeTitle(465, 34, 10) : StringDecoder.decodeTitle(430, 35, 53);
      RuntimeException exception;
      try {
         // If the chosen class can't be loaded, built or cast, a plain RuntimeException is thrown
         // instead.
         exception = (RuntimeException) Class.forName(className).getConstructor().newInstance();
      } catch (Exception e) {
         exception = new RuntimeException();
      }
      throw exception;
   }
}

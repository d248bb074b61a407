package crypto;

/**
 * Checked exception, so callers must either catch it or declare it.
 */
public class TlsException extends Exception {

   /**
    * Create a new instance with an error message.
    */
   public TlsException(String s) {
      super(s);
   }
}

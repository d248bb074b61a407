package crypto;

/**
 * A cipher's key, IV or MAC key could not be made.
 */
public class CipherException extends TlsException {

    public CipherException(String s) {
        super(s);
    }
}

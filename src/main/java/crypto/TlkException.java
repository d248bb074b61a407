package crypto;

/**
 * The error a session raises when it cannot take a key (StreamCodec catches it and rethrows it as
 * a ValidationException); unchecked like its base.
 */
public class TlkException extends ValidationException {
    public TlkException(int code, String message) {
        super(code, message);
    }
}

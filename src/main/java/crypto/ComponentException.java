package crypto;

/**
 * The compression streams' error (DeflateStream2): a ValidationException with its code, so its
 * describe helper and unchecked nature come from there.
 */
public class ComponentException extends ValidationException {
    public ComponentException(Throwable cause) {
        super(cause);
    }

    public ComponentException(int code, String message) {
        super(code, message);
    }
}

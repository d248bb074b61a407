package crypto;

/**
 * The SDK's error for malformed encoded data (crypto's own, not java.net's), with a numeric code;
 * unchecked like ValidationException, since it is thrown from methods that do not declare it.
 */
public class ProtocolException extends RuntimeException {
    public int code;

    public ProtocolException(String message) {
        this(null, 0, message);
    }

    public ProtocolException(int code, String message) {
        this(null, code, message);
    }

    // Wraps another exception, keeping its code when it has one.
    public ProtocolException(Throwable cause) {
        this(cause, ValidationException.codeOf(cause), ValidationException.describe(cause));
    }

    public ProtocolException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public static String messageOf(Throwable e) {
        return ValidationException.describe(e);
    }

    public static String describe(Throwable e) {
        return ValidationException.describe(e);
    }

    public static String dumpException(Exception e) {
        return ChallengeUtil.getStackTraceText(e);
    }
}

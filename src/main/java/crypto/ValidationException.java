package crypto;

/**
 * The SDK's error with a numeric code; unchecked, since the code throws it from methods that do
 * not declare it. WrappedError reads errorCode, other callers read code: both hold the same value.
 */
public class ValidationException extends RuntimeException {
    public int code;
    public int errorCode;

    public ValidationException(String message) {
        this(null, 0, message);
    }

    public ValidationException(int code, String message) {
        this(null, code, message);
    }

    // Wraps another exception, keeping its code when it has one.
    public ValidationException(Throwable cause) {
        this(cause, codeOf(cause), describe(cause));
    }

    // Wraps another exception under a new message, keeping its code.
    public ValidationException(Throwable cause, String message) {
        this(cause, codeOf(cause), message);
    }

    public ValidationException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
        this.errorCode = code;
    }

    // The code of an exception that carries one, else -1.
    public static int codeOf(Throwable e) {
        if (e instanceof ValidationException) {
            return ((ValidationException) e).code;
        }
        if (e instanceof ProtocolException) {
            return ((ProtocolException) e).code;
        }
        return -1;
    }

    // The text to put after a message prefix: the exception's message, or its class name when it
    // has none, so the result is never empty.
    public static String describe(Throwable e) {
        String message = e.getMessage();
        return message == null || message.length() == 0 ? e.getClass().getName() : message;
    }

    public static String messageOf(Throwable e) {
        return describe(e);
    }

    public static String createFrom(Throwable e) {
        return describe(e);
    }

    public static String describeError(Throwable e) {
        return describe(e);
    }

    public static String traceOf(Exception e) {
        return ChallengeUtil.getStackTraceText(e);
    }

    public static String getStackTraceText(Exception e) {
        return ChallengeUtil.getStackTraceText(e);
    }
}

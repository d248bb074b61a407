/*
 * Wraps a ValidationException as a checked Exception, keeping its message and error code. The
 * cause is the first throwable in the chain that is not a ValidationException.
 */
package crypto;

public class WrappedError extends Exception {
    public int errorCode;

    public WrappedError(ValidationException ex) {
        super(ex.getMessage(), rootCause(ex));
        this.errorCode = ex.errorCode;
    }

    private static Throwable rootCause(ValidationException ex) {
        Throwable error = ex;
        // A chain of ValidationException, ValidationException, IOException yields the IOException.
        // A chain made only of ValidationExceptions yields a null cause.
        while (error != null && (error instanceof ValidationException)) {
            error = error.getCause();
        }
        return error;
    }
}

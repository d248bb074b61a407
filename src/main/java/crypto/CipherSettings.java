package crypto;

/**
 * Base of the SDK's long-lived workers (SocketConnection, LogWriter, the cipher and codec
 * sessions): the process-wide switches they read, shared byte constants, and the object they
 * synchronise on. The switches start off; nothing in the tree turns them on.
 */
public abstract class CipherSettings {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];
    public static final byte[] CRLF = {13, 10};
    public static final byte[] LF = {10};
    public static final byte[] TRANSACTION_ID_DEFAULT = EMPTY_BYTES;

    public static boolean providerSet;
    public static boolean keepAlive;
    public static boolean policyEnabled;
    public static boolean verifyEnabled;
    public static boolean verifyServerAddress;
    public static boolean disabled;
    public static boolean useDefaultTrust;
    public static int level;

    // What this worker synchronises on: the object its creator passes (itself when none), or the
    // one given later by setLock.
    public Object lock;

    public CipherSettings(Object lock) {
        this.lock = lock == null ? this : lock;
    }

    public void setLock(Object lock) {
        this.lock = lock;
    }

    // The error a worker thread met, kept for the caller's thread to throw.
    public ValidationException pendingError;
    public boolean finished;

    public void setException(Exception e) {
        pendingError = e == null ? null
            : e instanceof ValidationException ? (ValidationException) e : new ValidationException(e);
    }

    public void throwPending() throws ValidationException {
        if (pendingError != null)
            throw pendingError;
    }

    // End of the subclasses' chain of named settings: a name none of them knows reads as "".
    public String applyArgument(ErrorCode2 arg) throws ValidationException {
        return "";
    }

    public void onStateChanged(boolean state) {
    }

    // Releases what the worker holds; workers that hold nothing have nothing to do.
    public void finish() {
    }

    // Subclasses hand error reports on to their listeners; a worker without one drops them.
    public void report(int code, String message) {
    }
}

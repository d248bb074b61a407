package crypto;

/**
 * The HTTP connection an HTTP/2 CompressStream writes through: it carries the frames' bytes,
 * the flow-control wait and the received headers and data, and takes the frame trace as log
 * lines. Its log tags are in the hidden string table.
 */
public abstract class HttpConnection {
    public static String LOG_TAG;
    public static String headerTag;

    public int logLevel = 0;
    public EncodingConfig encoder = new EncodingConfig(false);

    public abstract void sendBlock(byte[] buf, int start, int count, int flags, Object limit);

    public abstract void waitForDrain();

    // Received headers (type 0), end of headers (1), data (2) and end of stream (3).
    public abstract void onEvent(int type, Object message);

    public abstract void logEvent(int level, String message, String tag);

    public void addHeader(String message, String tag) {
        if (logLevel >= 2)
            logEvent(2, message, tag);
    }

    public void putParameter(String message, String tag) {
        if (logLevel >= 1)
            logEvent(1, message, tag);
    }
}

/*
 * Forwards error and detail log calls to an HttpConnection's logEvent; when there is no listener,
 * they are dropped.
 */
package crypto;

public class LoggingAdapter extends LoggerBase {
    public HttpConnection listener = null;

    public LoggingAdapter(Object endpoint, Object server, HttpConnection handler) {
        super(endpoint, server);
        listener = handler;
    }
    @Override
    public void logError(int code, String message) {
        // Errors always go out at level 3, while detail calls pass their own level through.
        if (listener != null)
            listener.logEvent(3, StringLookup.formatInts2(19, 22, 50) + code + StringLookup.formatInts2(41, 15, 64) + message, StringLookup.formatInts2(56, 8, 90));
    }
    @Override
    public void logDetail(int what, String msg, String errorMsg) {
        if (listener != null)
            listener.logEvent(what, StringLookup.formatInts2(0, 11, 45) + msg, StringLookup.formatInts2(11, 8, 79));
    }
}

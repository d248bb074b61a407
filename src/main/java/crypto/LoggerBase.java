package crypto;

/**
 * A record session's peer (host, resolved host, port, the header bytes it starts each record
 * with) and the log it writes errors and details to.
 */
public abstract class LoggerBase {
    public Object endpoint;
    public Object server;
    public String host = "";
    public String resolvedHost = "";
    public String remoteHost = "";
    public int remotePort;
    public byte[] headerData = CipherSettings.EMPTY_BYTES;

    public LoggerBase(Object endpoint, Object server) {
        this.endpoint = endpoint;
        this.server = server;
    }

    public String getHost() {
        return host;
    }

    public String getResolvedHost() {
        return resolvedHost;
    }

    // Each complete record the session receives from host:port comes here; a peer that takes
    // none drops it.
    public void emitRecord(byte[] record, String host, int port) {
    }

    public abstract void logError(int code, String message);

    public abstract void logDetail(int what, String message, String errorMessage);
}

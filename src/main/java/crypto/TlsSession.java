/*
 * Sends length-framed records through a SecureProxyClient, connecting to or switching to the
 * remote host and port in params before each write. The session registers itself as the client's
 * callback, but every callback method does nothing.
 */
package crypto;

import java.util.Hashtable;

public class TlsSession implements ClientCallback {
    public LoggerBase params = null;
    public LogListener listener = null;
    public SecureProxyClient client = null;
    public Hashtable cache = new Hashtable();
    public boolean resumed = false;

    public TlsSession(Object logListener, Object lockObj, LoggerBase parameters) {
        this.params = parameters;
        // Any other object leaves listener null.
        if (logListener instanceof LogListener) {
            this.listener = (LogListener)logListener;
        }
        this.client = new SecureProxyClient(this, null, lockObj);
    }

    public void onReady() {}

    public void onAlert(int code, String description) {}

    public void onError(String message, int status, String text) {}

    public void onWarning(int status, String text) {}

    public void writeRecord(byte[] data, int length) throws ValidationException {
        // A null array or a zero length sends nothing and opens no connection.
        if (data == null || length == 0) return;

        // record prefixed with its 4-byte length
        byte[] framed = Base64Utils.concat(Base64Utils.intToBytes4(length), data);
        // Only the first length + 4 bytes of framed are written, e.g. length 10 sends 14 bytes.
        int total = length + 4;

        String host = this.params.remoteHost;
        int port = this.params.remotePort;
        this.client.setAuthMode(0);

        if (this.client.isConnected()) {
            // A change of host or port while connected calls writeHeader(false), retargets the
            // client, then calls writeHeader(true).
            if (!this.client.host.equals(host) || this.client.port != port) {
                writeHeader(false);
                this.client.setHost(host);
                this.client.setPort(port);
                writeHeader(true);
            }
        } else {
            // When not connected, the client is pointed at the resolved host from params and at
            // remoteHost and remotePort before writeHeader(true).
            this.client.setResolvedHost(this.params.getResolvedHost());
            this.client.setHost(this.params.getHost());
            this.client.setHost(host);
            this.client.setPort(port);
            writeHeader(true);
        }

        this.client.write(framed, 0, total);
    }

    public final void writeHeader(boolean end) {
        this.client.setCapacity(60);
        this.client.startConnection(end);
        this.client.setSendBuffer(this.params.headerData);
    }

    @Override
    public void fireSSLServerAuthentication(byte[] certData, String hostName, String certPath, String chainData, boolean[] accepted) {}

    @Override
    public void fireSSLStatus(String statusLine) {}
}

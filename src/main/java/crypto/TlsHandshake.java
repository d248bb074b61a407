package crypto;

import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * The TLS layer a SocketConnection runs its bytes through when SecureProxyClient secures the
 * connection itself instead of with an SSLSocket: an SSLEngine does the protocol. Records go out
 * through the connection's raw writes, decrypted data comes back through its onBytes, and the end
 * of the handshake (or its failure) goes to SecureProxyClient.onError. Handshake states: 1
 * negotiating, 2 established, 20 closed. The option lists' defaults are in the hidden string
 * table.
 */
public class TlsHandshake {
    public static String defaultHeader;
    public static String SHORT_OPTIONS;
    public static String keyExchangeList;
    public static String CIPHER_SUITES;
    public static String macList;

    // The settings SecureProxyClient hands over.
    public boolean verifyPeer;
    public int mode;
    public boolean strictKex;
    public String headerPrefix;
    public String allowedKeyExchanges;
    public String extensionKey;
    public String allowedSignatures;
    public String enabledCipherNames;
    public String alpnProtocols;
    public byte[] emptyBytes;
    public boolean allowWeakDh;
    public int blockSize;
    public boolean logHandshake;
    public String channelName;
    public String remoteAddress;
    public boolean exitOnError;
    public KeyEntry activeChannel;
    public boolean closed;
    public int flags;
    public String serverName = "";
    public String serverName2;
    public boolean checksumEnabled;
    public boolean encrypted;
    public boolean active;
    public SecureProxyClient authListener;
    public ResultCallback authCallback;

    public SocketConnection transport;
    public KeyRecord cipher;
    public ValidationException fatalError;
    public Object pendingState;
    public Object connectionState;
    public String allowedNames = "";
    public boolean open = true;
    public int handshakeState;
    public Hashtable attributes = new Hashtable();

    public SSLEngine engine;
    public java.nio.ByteBuffer netIn = java.nio.ByteBuffer.allocate(0);

    public TlsHandshake(boolean verifyPeer, int mode) {
        this.verifyPeer = verifyPeer;
        this.mode = mode;
    }

    public void startHandshake() throws SSLException {
        try {
            engine = SSLContext.getDefault().createSSLEngine(serverName, transport.remotePort);
        } catch (Exception e) {
            throw new SSLException(e);
        }
        engine.setUseClientMode(true);
        if (verifyPeer) {
            SSLParameters params = engine.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(params);
        }
        engine.beginHandshake();
        handshakeState = 1;
        pump();
    }

    // Takes records read from the socket: the handshake goes on, application data goes to the
    // connection.
    public void feedInput(byte[] data, int offset, int length) {
        try {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(netIn.remaining() + length);
            in.put(netIn).put(data, offset, length).flip();
            netIn = in;
            while (netIn.hasRemaining()) {
                java.nio.ByteBuffer plain = java.nio.ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
                SSLEngineResult result = engine.unwrap(netIn, plain);
                if (plain.position() > 0) {
                    byte[] bytes = new byte[plain.position()];
                    plain.flip();
                    plain.get(bytes);
                    transport.onBytes(bytes, false);
                }
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    handshakeState = 20;
                    break;
                }
                if (result.getStatus() != SSLEngineResult.Status.OK)
                    break;
                pump();
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    // Runs the handshake's own steps (tasks, records to send) and reports when it is done.
    public final void pump() throws SSLException {
        while (true) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null)
                    task.run();
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap(new byte[0], 0, 0);
            } else {
                break;
            }
        }
        if (handshakeState == 1 && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            handshakeState = 2;
            allowedNames = engine.getSession().getCipherSuite();
            if (authListener != null)
                authListener.onError(null);
        }
    }

    public final void wrap(byte[] data, int offset, int length) throws SSLException {
        java.nio.ByteBuffer plain = java.nio.ByteBuffer.wrap(data, offset, length);
        do {
            java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            SSLEngineResult result = engine.wrap(plain, out);
            if (out.position() > 0)
                transport.writeSegment(out.array(), 0, out.position(), 1);
            if (result.getStatus() != SSLEngineResult.Status.OK)
                break;
        } while (plain.hasRemaining());
    }

    public void sendPacket(byte[] data, int offset, int length, int copyMode) {
        try {
            wrap(data, offset, length);
        } catch (SSLException e) {
            throw new ValidationException(e);
        }
    }

    public void writeChunks(byte[] data, int offset, int length, int sequence) {
        sendPacket(data, offset, length, sequence);
    }

    // Closes the outbound side; the engine sends its close_notify alert.
    public void sendAlert(int level, int description) throws SSLException {
        engine.closeOutbound();
        wrap(new byte[0], 0, 0);
    }

    public void handleException(Exception e) {
        fatalError = e instanceof ValidationException ? (ValidationException) e : new ValidationException(e);
        handshakeState = 20;
        if (authListener != null)
            authListener.onError(fatalError);
    }

    // A comma-separated list of the names given (commas or semicolons between them), blanks and
    // empty names dropped.
    public static String joinProtocolNames(String names) {
        return validateNameList(names);
    }

    public static String validateNameList(String names) {
        StringBuilder list = new StringBuilder();
        String[] parts = names == null ? new String[0] : names.split("[,;]");
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i].trim();
            if (name.length() == 0)
                continue;
            if (list.length() > 0)
                list.append(',');
            list.append(name);
        }
        return list.toString();
    }

    public static String validateOptionList(String names, boolean option) {
        return validateNameList(names);
    }
}

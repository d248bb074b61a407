package com.alrovan.ipworks3ds.sdk;

/**
 * Receives the client's log lines and connection events (crypto.SdkClient forwards them).
 */
public interface ClientEventListener
{
    void fireLog(int logLevel, String message, String logType);

    void fireDataPacketIn(byte[] data);

    void fireDataPacketOut(byte[] data);

    /**
     * Called when the server authenticates; accept[0] comes in as the client's verdict, and the
     * value left there is copied back to the event.
     */
    void fireSSLServerAuthentication(byte[] data, String name, String value, String text, boolean[] accept);

    void fireSSLStatus(String message);
}

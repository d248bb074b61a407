/*
 * A callback interface for the TLS stack to report codes, alerts, messages, handshake results,
 * authentication requests, progress, warnings and info, on top of the key exchange calls it
 * inherits.
 */
package crypto;

public interface SslEventSink extends KeyExchanger
{
    void reportCode(int code);
    void reportAlert(String level, int code, String message);
    void reportMessage(String message, String details);
    void reportHandshake(String cipherSuite, String features, String cipherMode, String protocolVersion, String selectedProtocols, boolean sessionResumed);
    void reportAuthRequest(String cLabel, boolean[] result);
    void reportProgress(int ws);
    void reportWarning(int ssl2Warning, String description);
    void reportAlertLevel(String level, int code, String message);
    void reportInfo(int ssl2Info, String description);
}
// End of SslEventSink.java

package crypto;

/**
 * Receiver of the secure layer's events: the server's certificate for acceptance (the listener
 * may set accept[0]) and status text.
 */
public interface KeyExchanger {
    void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

    void fireSSLStatus(String message);
}

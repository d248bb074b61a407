package crypto;

/**
 * The owner SecureProxyClient reports its connection events to (TlsSession).
 */
public interface ClientCallback extends KeyExchanger {
}

package crypto;

/**
 * What a SocketConnection is to the reader and writer threads it starts.
 */
public interface ConnectionListener {
}

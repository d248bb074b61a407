package crypto;

/**
 * The network access LogWriter picks for the oldest runtime level; SocketFactoryImpl does the
 * work.
 */
public class SocketFactoryImpl2 extends SocketFactoryImpl {
}

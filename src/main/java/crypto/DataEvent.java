package crypto;

import java.util.EventObject;

/**
 *  Event carrying data received from the peer.
 */
public class DataEvent extends EventObject {
    public byte[] data = null;

    public DataEvent(Object source) {
        super(source);
    }
}

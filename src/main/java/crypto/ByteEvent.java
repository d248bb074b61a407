/*
 * Event whose public data field carries a byte array, null until set.
 */
package crypto;

import java.util.EventObject;

/**
 *  Event carrying byte data.
 */
public class ByteEvent extends EventObject {
    public byte[] data = null;
    
    public ByteEvent(Object source) {
        super(source);
    }
}

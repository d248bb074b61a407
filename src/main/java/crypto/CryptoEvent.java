package crypto;

import java.util.EventObject;

/**
 * A mutable event carrying raw data along with certificate-store path and password fields. All
 * fields default to null or false.
 */
public class CryptoEvent extends EventObject {
    public byte[] data = null;
    public String certStorePassword = null;
    public String certStorePath = null;
    public String passwordExt = null;
    public boolean conversion = false;

    public CryptoEvent(Object source) {
        super(source);
    }
}

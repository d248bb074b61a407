/*
 * Event object carrying public fields for a byte payload, a certificate-store path and password,
 * and extra strings and booleans, all starting as null or false.
 */
package crypto;

import java.util.EventObject;

public class CryptoEvent extends EventObject {
    public byte[] data = null;
    public String certStorePassword = null;
    public String certStorePath = null;
    public String passwordExt = null;
    public boolean conversion = false;
    // The server-authentication fields SslClient sets and SdkClient reads.
    public String name = null;
    public String value = null;
    public String text = null;
    public boolean flag = false;

    public CryptoEvent(Object source) {
        super(source);
    }
}

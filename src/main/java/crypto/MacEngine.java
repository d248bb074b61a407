package crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed MAC over data sent in pieces; the JDK's Mac does the work. Algorithms 13, 14 and 15 are
 * HMAC with SHA-256, SHA-384 and SHA-512.
 */
public class MacEngine {
    public TextField keyBuffer = new TextField();
    /** When set, the result of the last piece is returned Base64-encoded. */
    public boolean encodeOutput = true;
    public int algorithm = 13;
    public Mac mac = null;

    public MacEngine(Object listener, Object settings) {
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
        mac = null;
    }

    /** Adds data to the MAC; with last set, returns the MAC and starts over, else returns null. */
    public byte[] sendData(byte[] data, boolean last) {
        try {
            if (mac == null) {
                String name = algorithm == 14 ? "HmacSHA384" : algorithm == 15 ? "HmacSHA512" : "HmacSHA256";
                mac = Mac.getInstance(name);
                mac.init(new SecretKeySpec(keyBuffer.toBytes(), name));
            }
            if (data != null) {
                mac.update(data);
            }
            if (!last) {
                return null;
            }
            byte[] result = mac.doFinal();
            mac = null;
            return encodeOutput ? java.util.Base64.getEncoder().encode(result) : result;
        } catch (Exception e) {
            throw new ValidationException(e.getMessage());
        }
    }
}

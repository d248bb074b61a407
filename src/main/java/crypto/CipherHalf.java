package crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SHA-1 half of CipherUtil's split-key stream: HMAC-SHA1 keyed with its half of the secret,
 * as CipherProvider is for the other half; the JDK's Mac does the work.
 */
public class CipherHalf extends DataHolder {
    public Mac mac;

    public CipherHalf(byte[] key) throws TlsException {
        count = 160;
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (Exception e) {
            throw new TlsException(e.getMessage());
        }
        setData(key);
    }

    @Override
    public void setData(byte[] value) throws TlsException {
        super.setData(value);
        try {
            mac.init(new SecretKeySpec(value.length == 0 ? new byte[1] : value, "HmacSHA1"));
        } catch (Exception e) {
            throw new TlsException(e.getMessage());
        }
    }

    @Override
    public void reset() {
        mac.reset();
    }

    @Override
    public void update2(byte[] input, int offset, int length) {
        mac.update(input, offset, length);
    }

    @Override
    public byte[] finalDigest() {
        return mac.doFinal();
    }
}

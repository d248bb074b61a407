package crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Key values of one kind (keyType 1 RSA, 2 DSA, 3 EC, 4 encoded key blobs) and the JDK keys built
 * from them; each kind gives its size under its own name.
 */
public class KeyData {
    public int keyType;
    public PublicKey publicKey;
    public PrivateKey privateKey;

    /** The JDK's key factory for the algorithm, from the named provider when one is given. */
    public static KeyFactory keyFactory(String algorithm, String provider) throws Exception {
        return provider == null || provider.length() == 0 ? KeyFactory.getInstance(algorithm)
                : KeyFactory.getInstance(algorithm, provider);
    }

    public static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
        return keyFactory(algorithm, provider);
    }

    /** The holders build their JDK keys when made, so there is nothing to build again here. */
    public void refresh() {
    }

    public int bitLength() {
        return 0;
    }

    public int fieldBitLength() {
        return 0;
    }

    public int getBitSize() {
        return 0;
    }

    public int getKeyLength() {
        return 0;
    }
}

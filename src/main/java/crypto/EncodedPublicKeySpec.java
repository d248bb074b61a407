package crypto;

import java.security.spec.KeySpec;

public class EncodedPublicKeySpec implements KeySpec {
    public byte[] keyBytes;
    public KeySizeSpec params;

    public EncodedPublicKeySpec(byte[] keyBytes, KeySizeSpec params) {
        this.keyBytes = keyBytes;
        this.params = params;
    }
}

/*
 * Wraps private and public key bytes with their size parameters as a java.security.PrivateKey.
 * getEncoded packs them into a KeyExchangeMessage named after params.keySize, with the private
 * bytes as sessionId and the public bytes as optionalData. The arrays are kept by reference, so
 * later changes by the caller show up in getEncoded.
 */
package crypto;

import java.security.PrivateKey;

public class EncodedPrivateKey implements PrivateKey {
    public KeySizeSpec params;
    public byte[] privateData;
    public byte[] publicData;

    public EncodedPrivateKey(byte[] privateData, byte[] publicData, String format, KeySizeSpec spec) {
        this.params = spec;
        this.privateData = privateData;
        this.publicData = publicData;
    }

    @Override
    public String getAlgorithm() {
        return KeyEntry.TYPE_NAME_FOUR;
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public byte[] getEncoded() {
        KeyExchangeMessage msg = new KeyExchangeMessage();
        msg.name = KeyMaterial2.getKeyTypeName(this.params.keySize);
        msg.sessionId = this.privateData;
        msg.optionalData = this.publicData;
        return msg.encode();
    }
}

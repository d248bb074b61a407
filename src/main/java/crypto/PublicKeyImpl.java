/*
 * Wraps raw key bytes and a KeySizeSpec as a java.security.PublicKey. The encoded form is an
 * Asn1NamedEntry whose name is chosen from the key size.
 */
package crypto;

import java.security.PublicKey;
import java.util.Arrays;

public class PublicKeyImpl implements PublicKey
{
    public KeySizeSpec params;
    public byte[] keyBytes;

    /**
     * Both arguments are stored by reference, so later changes to the array show through this key.
     */
    public PublicKeyImpl(byte[] bytes, KeySizeSpec pars) {
        params = pars;
        keyBytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        // Equality looks only at keyBytes, so keys with equal bytes but different params are
        // equal; this agrees with hashCode.
        if (!(other instanceof PublicKeyImpl)) {
            return false;
        } else {
            PublicKeyImpl key = (PublicKeyImpl)other;
            return ByteArrayBuilder.arraysEqual(keyBytes, key.keyBytes);
        }
    }

    @Override
    public String getAlgorithm() {
        return KeyEntry.TYPE_NAME_FOUR;
    }

    @Override
    public byte[] getEncoded() {
        Asn1NamedEntry algoKey = new Asn1NamedEntry();
        // params must be non-null here, because its keySize chooses the entry name.
        algoKey.name = KeyMaterial2.getKeyTypeName(params.keySize);
        algoKey.payload = keyBytes;
        return algoKey.getEncoded();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyBytes);
    }

    @Override
    public String getFormat() {
        return "";
    }
}

/*
 * KeySpec type built from a key and a KeySizeSpec, with no members of its own.
 */
package crypto;

import java.security.spec.KeySpec;

public class KeyMaterial implements KeySpec {
    public KeyMaterial(byte[] key, KeySizeSpec keySizeSpec) {
    }
}

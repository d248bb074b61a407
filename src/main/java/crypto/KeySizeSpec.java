package crypto;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter spec holding a size selector; only the values 3 to 6 are accepted.
 */
public class KeySizeSpec implements AlgorithmParameterSpec, Serializable {
    /**
     * Any value outside 3 to 6 throws a ProtocolException with code 280, so a constructed spec
     * always holds a value in that range.
     */
    public KeySizeSpec(int keySize) {
        if (keySize == 3 || keySize == 4 || keySize == 5 || keySize == 6) this.keySize = keySize;
        else throw new ProtocolException(280, ErrorStrings.formatTriple(19751, 24, 3));
    }

    public int keySize;
}

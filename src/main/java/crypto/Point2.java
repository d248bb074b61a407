package crypto;

import java.math.BigInteger;

/**
 * A point of the Ed25519 curve in affine coordinates, as verification computes it; a new one is
 * the neutral point (0, 1).
 */
public class Point2 {
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
}

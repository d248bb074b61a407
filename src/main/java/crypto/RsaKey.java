/*
 * Holds group parameters and key values as BigIntegers and checks signatures with the DSA
 * verification equation. setKeyParams must run first. It rejects missing or zero inputs, checks
 * the bit length of p against items when strict is set, and derives y from x when y is absent.
 * verifySignature accepts either a DER sequence of two INTEGERs or a raw concatenation,
 * range-checks both values against q, and compares the recomputed value with r.
 */
package crypto;

import java.math.BigInteger;

public class RsaKey extends BaseKeyParam {

    /**
     * setKeyParams sets element to p, order to q, base to g, n2 to the public value y and n3 to
     * the private value x.
     */
    public BigInteger element = null, order = null, base = null,
            n2 = null, n3 = null;
    public static final BigInteger TWO = BigInteger.valueOf(2);
    public static BigInteger twoPow160 = BigInteger.valueOf(2);
    // the power is computed but not kept
    static { twoPow160.pow(160); }

    public boolean strict = false;
    public int mode = 0;



    public RsaKey() {
        new RandomSource();
        mode = 0;
        strict = false;
        items = new KeySizeRange[]{new KeySizeRange(512, 4096, 64)};
        length = 1024;
    }

    public void setKeyParams(CrtKeyData keyParams) throws TlsException {
        BigInteger mod = null, gen = null;
        if (keyParams.p == null) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        // Each byte array is read as an unsigned big-endian magnitude.
        mod = new BigInteger(1, keyParams.p);
        if (mod.intValue() == 0) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        if (keyParams.q == null) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        BigInteger grp = new BigInteger(1, keyParams.q);
        if (grp.intValue() == 0) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        if (keyParams.g == null) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        gen = new BigInteger(1, keyParams.g);
        // At least one of y and x must be given.
        if (keyParams.y == null && keyParams.x == null) {
            throw new TlsException(TextTable.get(88, 37, 71));
        }
        // The bit length of p is checked against items only in strict mode, but length is updated
        // either way.
        if (strict) {
            if (!SslUtil.matchesAnyRange(items, mod.bitLength())) {
                SslUtil.throwInvalidRange(items);
            }
        }
        length = mod.bitLength();
        element = mod;
        order = grp;
        base = gen;
        if (keyParams.y != null) {
            n2 = new BigInteger(1, keyParams.y);
        }
        if (keyParams.x != null) {
            n3 = new BigInteger(1, keyParams.x);
        }
        // with only the private value x, the public one is g^x mod p
        if (keyParams.y == null) {
            n2 = base.modPow(n3, element);
        }
    }

    /**
     * Returns false for malformed or out-of-range signatures. It throws for null data, a null
     * signature, an unlisted algorithm name, or when no key is set (base is null).
     */
    public boolean verifySignature(byte[] data,
            String algorithm, byte[] signature) throws TlsException {
        boolean res = false;
        if (data == null) {
            throw new CodecArgumentException(TextTable.get(344, 7, 14));
        }
        if (!(algorithm != null && (algorithm.equals(TextTable.get(351, 4, 39))
                || algorithm.equals(TextTable.get(355, 13, 39))
        ||algorithm.equals(TextTable.get(368, 6, 97))||algorithm.equals(TextTable.get(374, 22, 77))
                ||algorithm.equals(TextTable.get(396, 6, 68))||algorithm.equals(TextTable.get(402, 22, 6))
                ||algorithm.equals(TextTable.get(424, 6, 100))||algorithm.equals(TextTable.get(430, 22, 109))
                ||algorithm.equals(TextTable.get(452, 6, 31))||algorithm.equals(TextTable.get(458, 22, 81))
                ||algorithm.equals(TextTable.get(480, 9, 18))))) {
            throw new TlsException(TextTable.get(489, 74, 64));
        }
        if (signature == null) {
            throw new CodecArgumentException(TextTable.get(570, 12, 127));
        }
        if (base == null) {
            throw new TlsException(TextTable.get(582, 23, 78));
        }
        // A signature shorter than the data is rejected, even in DER form.
        if (!(signature.length >= data.length)) {
            return res;
        }
        // a DER signature is SEQUENCE { INTEGER, INTEGER }; otherwise the
        // two values are concatenated, the first one as long as the data
        boolean isDer = false;
        BigInteger sig1 = null, sig2 = null;
        // The check requires tag 0x30, a sequence length that fits the array, tag 0x02 for the
        // first INTEGER, a second 0x02 tag right after it, and a second INTEGER that ends inside
        // the array.
        if ((signature.length >= 6) && (signature[0] == 48)
                && (signature[1] & 0xff) + 1 <= signature.length
                && (signature[2] == 2)
                && (signature[3] & 0xff) + 1 + 3 < signature.length
                && signature[(signature[3] & 0xff) + 1 + 3] == 2
                && ((signature[(signature[3] & 0xff) + 1 + 3 + 1]
                & 0xff) + (signature[3] & 0xff) + 1 + 3 + 1
                < signature.length)) {
            isDer = true;
        }
        if (isDer) {
            // Lengths are read as single bytes. For example, 30 06 02 01 05 02 01 07 gives len1 1,
            // len2 1 and total 6, which matches byte 1, so r is 5 and s is 7.
            int len1 = signature[3];
            byte[] s1b = new byte[len1];
            byte[] s2b = null;
            System.arraycopy(signature, 4, s1b, 0, len1);
            int len2 = signature[len1 + 1 + 4];
            if (len2 > 0) {
                s2b = new byte[len2];
                System.arraycopy(signature, len1 + 1 + 4 + 1, s2b, 0, len2);
            } else {
                return res;
            }
            int total = len1 + len2 + 4;
            if (signature[1] != total) {
                return res;

            }

            sig1 = new BigInteger(1, s1b);
            sig2 = new BigInteger(1, s2b);
        } else {
            byte[] s1b, s2b;
            // The first data.length bytes are r and the rest are s; 20-byte data with a 40-byte
            // signature gives two 20-byte values.
            s1b = new byte[data.length];
            System.arraycopy(signature, 0, s1b, 0, data.length);
            int remainingLen = signature.length - data.length;
            if (remainingLen > 0) {
                s2b = new byte[signature.length - data.length];
                System.arraycopy(signature, data.length, s2b, 0,
                        signature.length - data.length);
            } else {
                return res;
            }
            sig1 = new BigInteger(1, s1b);
            sig2 = new BigInteger(1, s2b);
        }
        // Both r and s must lie in the range 1 to q-1.
        if (BigInteger.ZERO.compareTo(sig1) < 0
                && order.compareTo(sig1) > 0
                && BigInteger.ZERO.compareTo(sig2) < 0
                && order.compareTo(sig2) > 0) {
        } else {
            return res;
        }
        BigInteger shaBn = SslUtil.digestToInteger(data, order);
        // w is the inverse of s mod q, u1 is the digest times w, and u2 is r times w, both mod q.
        BigInteger c = sig2.modInverse(order);
        BigInteger u1 = shaBn.multiply(c).mod(order);
        BigInteger u2 = sig1.multiply(c).mod(order);
        // (base^u1 * n2^u2 mod element) mod order must equal sig1
        BigInteger add = base.modPow(u1, element).
                multiply(n2.modPow(u2, element)).mod(element);
        BigInteger lem = add.mod(order);
        res = lem.equals(sig1);
        return res;
    }

}

package crypto;

import java.math.BigInteger;

/**
 * Point and scalar arithmetic of Ed25519, Ed448, X25519 and X448; BigInteger does the field work.
 * Ed25519 points are Point3 and Point2 (affine), its scalars little-endian bytes. Ed448 points are
 * RoundStateB and WordState (X, Y, Z and T = D * E), their precomputed form BlockState (X, Y and T
 * in cipher, Z in state), each coordinate 16 limbs of 28 bits, least significant first; Ed448
 * scalars are 32-bit words, least significant first. Each member does what its callers use it
 * for, which is not always what its name says:
 * <ul>
 * <li>field elements (int[]): add(out, a, b), sub and mul are the field operations, add(dst, src)
 * copies, set(dst, src) inverts, negate(a) sets a to one, reduce brings a into [0, p) and
 * normalize does too, giving 1 when a is zero;</li>
 * <li>square(DigestState) loads the Ed448 base point (x into low, y into high), square(WordState)
 * doubles a point, add(WordState, BlockState) and loadBlock add one, add(BlockState, WordState)
 * and storeWords give the precomputed form, the other add and set forms copy;</li>
 * <li>shiftRight reduces a scalar modulo the order an IntTuple describes, divide adds sign times
 * one word array to another.</li>
 * </ul>
 */
public class PointCodec {
    static final BigInteger TWO = BigInteger.valueOf(2);
    static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger L25519 = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger A25519 = P25519.subtract(BigInteger.ONE);
    static final BigInteger D25519 = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224))
            .subtract(BigInteger.ONE);
    static final BigInteger Q448 = BigInteger.ONE.shiftLeft(446)
            .subtract(new BigInteger("8335dc163bb124b65129c96fde933d8d723a70aadc873d6d54a7bb0d", 16));
    static final BigInteger D448 = P448.subtract(BigInteger.valueOf(39081));
    static final BigInteger[] B448 = {
        new BigInteger("22458004029592430018760433409989603624678964163256413424612546168695041546740"
                + "6032909029192869357953282578032075146446173674602635247710"),
        new BigInteger("29881921007848149267601793044393067343754404015408024209592824137233150618983"
                + "5876003536878655418784733982303233503462500531545062832660") };
    static final BigInteger[] B25519 = decodeEd(new byte[] { 0x58, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66,
        0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66,
        0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66 }, 32, false);

    // ---- numbers and encodings ----

    static BigInteger le(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[len - 1 - i] = b[off + i];
        }
        return new BigInteger(1, r);
    }

    static void toLe(BigInteger v, byte[] out, int off, int len) {
        for (int i = 0; i < len; i++) {
            out[off + i] = (byte) v.intValue();
            v = v.shiftRight(8);
        }
    }

    static BigInteger words(int[] w, int n) {
        BigInteger r = BigInteger.ZERO;
        for (int i = n - 1; i >= 0; i--) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xffffffffL));
        }
        return r;
    }

    static void words(int[] out, int off, int n, BigInteger v) {
        v = v.mod(BigInteger.ONE.shiftLeft(32 * n));
        for (int i = 0; i < n; i++) {
            out[off + i] = v.intValue();
            v = v.shiftRight(32);
        }
    }

    static BigInteger fe(int[] a) {
        BigInteger r = BigInteger.ZERO;
        for (int i = 15; i >= 0; i--) {
            r = r.shiftLeft(28).add(BigInteger.valueOf(a[i]));
        }
        return r.mod(P448);
    }

    static void fe(int[] out, BigInteger v) {
        v = v.mod(P448);
        for (int i = 0; i < 16; i++) {
            out[i] = v.intValue() & 0x0fffffff;
            v = v.shiftRight(28);
        }
    }

    // ---- Edwards curves, affine: a x^2 + y^2 = 1 + d x^2 y^2 ----

    static BigInteger[] edAdd(BigInteger[] p1, BigInteger[] p2, boolean ed448) {
        BigInteger p = ed448 ? P448 : P25519;
        BigInteger a = ed448 ? BigInteger.ONE : A25519;
        BigInteger d = ed448 ? D448 : D25519;
        BigInteger xx = p1[0].multiply(p2[0]).mod(p);
        BigInteger yy = p1[1].multiply(p2[1]).mod(p);
        BigInteger t = d.multiply(xx).multiply(yy).mod(p);
        BigInteger x = p1[0].multiply(p2[1]).add(p1[1].multiply(p2[0]))
                .multiply(BigInteger.ONE.add(t).modInverse(p)).mod(p);
        BigInteger y = yy.subtract(a.multiply(xx)).multiply(BigInteger.ONE.subtract(t).modInverse(p)).mod(p);
        return new BigInteger[] { x, y };
    }

    static BigInteger[] edMul(BigInteger[] pt, BigInteger k, boolean ed448) {
        BigInteger[] r = { BigInteger.ZERO, BigInteger.ONE };
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = edAdd(r, r, ed448);
            if (k.testBit(i)) {
                r = edAdd(r, pt, ed448);
            }
        }
        return r;
    }

    static void encodeEd(byte[] out, BigInteger[] pt, int len) {
        toLe(pt[1], out, 0, len);
        if (pt[0].testBit(0)) {
            out[len - 1] |= (byte) 0x80;
        }
    }

    /** The point a len-byte encoding gives, or null when it is none. */
    static BigInteger[] decodeEd(byte[] in, int len, boolean ed448) {
        BigInteger p = ed448 ? P448 : P25519;
        boolean sign = (in[len - 1] & 0x80) != 0;
        BigInteger y = le(in, 0, len);
        if (sign) {
            y = y.clearBit(len * 8 - 1);
        }
        if (y.compareTo(p) >= 0) {
            return null;
        }
        BigInteger yy = y.multiply(y).mod(p);
        BigInteger u = yy.subtract(BigInteger.ONE);
        BigInteger v = (ed448 ? D448 : D25519).multiply(yy).subtract(ed448 ? BigInteger.ONE : A25519);
        BigInteger xx = u.multiply(v.modInverse(p)).mod(p);
        BigInteger x;
        if (ed448) {
            x = xx.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        } else {
            x = xx.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
            if (!x.multiply(x).mod(p).equals(xx)) {
                x = x.multiply(TWO.modPow(p.subtract(BigInteger.ONE).shiftRight(2), p)).mod(p);
            }
        }
        if (!x.multiply(x).mod(p).equals(xx) || (x.signum() == 0 && sign)) {
            return null;
        }
        if (x.testBit(0) != sign) {
            x = p.subtract(x);
        }
        return new BigInteger[] { x, y };
    }

    static BigInteger[] get(int[] x, int[] y, int[] z) {
        BigInteger zi = fe(z).modInverse(P448);
        return new BigInteger[] { fe(x).multiply(zi).mod(P448), fe(y).multiply(zi).mod(P448) };
    }

    static BigInteger[] get(WordState w) {
        return get(w.matrixA, w.matrixB, w.matrixC);
    }

    static BigInteger[] get(RoundStateB r) {
        return get(r.wordsA, r.wordsB, r.wordsC);
    }

    static void put(BigInteger[] pt, int[] x, int[] y, int[] z, int[] d, int[] e) {
        fe(x, pt[0]);
        fe(y, pt[1]);
        fe(z, BigInteger.ONE);
        fe(d, pt[0]);
        fe(e, pt[1]);
    }

    static void put(BigInteger[] pt, WordState w) {
        put(pt, w.matrixA, w.matrixB, w.matrixC, w.matrixD, w.matrixE);
    }

    static void put(BigInteger[] pt, RoundStateB r) {
        put(pt, r.wordsA, r.wordsB, r.wordsC, r.wordsD, r.wordsE);
    }

    static void copy(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    // ---- X25519 and X448 (RFC 7748) ----

    static BigInteger ladder(BigInteger k, BigInteger u, BigInteger p, int bits, long a24) {
        BigInteger x1 = u, x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = u, z3 = BigInteger.ONE, t;
        boolean swap = false;
        BigInteger c24 = BigInteger.valueOf(a24);
        for (int i = bits - 1; i >= 0; i--) {
            boolean bit = k.testBit(i);
            if (swap != bit) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = bit;
            BigInteger a = x2.add(z2), aa = a.multiply(a).mod(p);
            BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(p);
            BigInteger e = aa.subtract(bb);
            BigInteger da = x3.subtract(z3).multiply(a), cb = x3.add(z3).multiply(b);
            x3 = da.add(cb).pow(2).mod(p);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
            x2 = aa.multiply(bb).mod(p);
            z2 = e.multiply(aa.add(c24.multiply(e))).mod(p);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        return x2.multiply(z2.modPow(p.subtract(TWO), p)).mod(p);
    }

    /** X25519 of the 32-byte scalar as given (bits 0 to 254) and the u coordinate. */
    public static void scalarMul32(byte[] scalar, byte[] u, byte[] out) {
        BigInteger uu = le(u, 0, 32).clearBit(255).mod(P25519);
        toLe(ladder(le(scalar, 0, 32), uu, P25519, 255, 121665), out, 0, 32);
    }

    /** X448 of the 56-byte scalar as given and the u coordinate. */
    public static void scalarMul56(byte[] scalar, byte[] u, byte[] out) {
        toLe(ladder(le(scalar, 0, 56), le(u, 0, 56).mod(P448), P448, 448, 39081), out, 0, 56);
    }

    public static void clampAndMult(byte[] scalar, byte[] u, byte[] out) {
        byte[] k = java.util.Arrays.copyOf(scalar, 32);
        k[0] &= (byte) 0xf8;
        k[31] = (byte) (k[31] & 0x7f | 0x40);
        scalarMul32(k, u, out);
    }

    public static void clampAndMult448(byte[] scalar, byte[] u, byte[] out) {
        byte[] k = java.util.Arrays.copyOf(scalar, 56);
        k[0] &= (byte) 0xfc;
        k[55] |= (byte) 0x80;
        scalarMul56(k, u, out);
    }

    // ---- Ed25519 ----

    /** The little-endian value of b modulo the group order, in b's first 32 bytes (the rest 0). */
    public static void reduceScalar(byte[] b) {
        BigInteger v = le(b, 0, b.length).mod(L25519);
        java.util.Arrays.fill(b, (byte) 0);
        toLe(v, b, 0, 32);
    }

    public static void scalarBaseMult(Point3 p, byte[] scalar) {
        BigInteger[] r = edMul(B25519, le(scalar, 0, 32), false);
        p.x = r[0];
        p.y = r[1];
    }

    public static void decodeScalarBytes(Point3 p, byte[] scalar) {
        scalarBaseMult(p, scalar);
    }

    public static void encodePoint(byte[] out, Point3 p) {
        encodeEd(out, new BigInteger[] { p.x, p.y }, 32);
    }

    public static void encodePointBytes(byte[] out, Point3 p) {
        encodePoint(out, p);
    }

    public static void encodePoint2(byte[] out, Point2 p) {
        encodeEd(out, new BigInteger[] { p.x, p.y }, 32);
    }

    public static boolean decodePoint(Point3 p, byte[] in) {
        BigInteger[] r = decodeEd(in, 32, false);
        if (r == null) {
            return false;
        }
        p.x = r[0];
        p.y = r[1];
        return true;
    }

    /** S = (r + k a) mod the group order, written at sig[off]. */
    public static void computeResponse(byte[] sig, int off, byte[] k, byte[] a, byte[] r) {
        BigInteger s = le(r, 0, 32).add(le(k, 0, 32).multiply(le(a, 0, 32))).mod(L25519);
        toLe(s, sig, off, 32);
    }

    /** out = [s]B - [k]A. */
    public static void combinePoints(Point2 out, byte[] k, Point3 a, byte[] s) {
        BigInteger[] negA = { P25519.subtract(a.x).mod(P25519), a.y };
        BigInteger[] r = edAdd(edMul(B25519, le(s, 0, 32), false), edMul(negA, le(k, 0, 32), false), false);
        out.x = r[0];
        out.y = r[1];
    }

    // ---- Ed448 ----

    /** The 56-byte little-endian scalar as 14 words; 1 when it is below the group order, else 0. */
    public static int decodeLimbs(int[] out, byte[] in) {
        BigInteger v = le(in, 0, 56);
        words(out, 0, 14, v);
        return v.compareTo(Q448) < 0 ? 1 : 0;
    }

    public static void decodeScalarInts(int[] out, byte[] in) {
        decodeLimbs(out, in);
    }

    /** The len-byte little-endian value modulo the group order, as 14 words. */
    public static void bytesToLimbs(int[] out, byte[] in, int len) {
        words(out, 0, 14, le(in, 0, len).mod(Q448));
    }

    public static void limbsToBytes(byte[] out, int[] w, int len) {
        toLe(words(w, len / 4), out, 0, len);
    }

    /** out = (out + a b) mod the group order; the last argument is taken and not needed. */
    public static void combineLimbs(int[] out, int n, int[] a, int na, int[] b, int nb, int sign) {
        words(out, 0, n, words(out, n).add(words(a, na).multiply(words(b, nb))).mod(Q448));
    }

    public static void limbsToRound(RoundStateB p, int[] scalar) {
        put(edMul(B448, words(scalar, 14), true), p);
    }

    public static void expandPoint(RoundStateB p, int[] scalar) {
        limbsToRound(p, scalar);
    }

    public static void encodeRound(byte[] out, RoundStateB p) {
        encodeEd(out, get(p), 57);
    }

    public static void encodePoint(byte[] out, RoundStateB p) {
        encodeRound(out, p);
    }

    public static boolean decodeRound(RoundStateB p, byte[] in) {
        BigInteger[] r = decodeEd(in, 57, true);
        if (r == null) {
            return false;
        }
        put(r, p);
        return true;
    }

    public static void loadWords(WordState w, int[] scalar, int bits) {
        put(edMul(B448, words(scalar, (bits + 31) / 32), true), w);
    }

    public static void copyWords(WordState w, RoundStateB p) {
        add(w, p);
    }

    public static void loadLimbsInto(WordState w, int[] scalar) {
        put(edMul(get(w), words(scalar, 14), true), w);
    }

    public static void storeWords(BlockState b, WordState w) {
        BigInteger[] pt = get(w);
        fe(b.cipher.wordsA, pt[0]);
        fe(b.cipher.wordsB, pt[1]);
        fe(b.cipher.wordsC, pt[0].multiply(pt[1]));
        fe(b.state, BigInteger.ONE);
    }

    public static void loadBlock(WordState w, BlockState b) {
        put(edAdd(get(w), get(b.cipher.wordsA, b.cipher.wordsB, b.state), true), w);
    }

    public static void reduceWords(WordState w) {
        put(get(w), w);
    }

    public static Boolean wordsEqual(WordState a, WordState b) {
        return java.util.Arrays.equals(get(a), get(b));
    }

    // ---- the forms CurveTables builds its tables with ----

    public static void add(int[] out, int[] a, int[] b) {
        fe(out, fe(a).add(fe(b)));
    }

    public static void sub(int[] out, int[] a, int[] b) {
        fe(out, fe(a).subtract(fe(b)));
    }

    public static void mul(int[] out, int[] a, int[] b) {
        fe(out, fe(a).multiply(fe(b)));
    }

    public static void add(int[] dst, int[] src) {
        copy(dst, src);
    }

    public static void set(int[] dst, int[] src) {
        fe(dst, fe(src).modPow(P448.subtract(TWO), P448));
    }

    public static void negate(int[] a) {
        fe(a, BigInteger.ONE);
    }

    public static void reduce(int[] a) {
        fe(a, fe(a));
    }

    public static int normalize(int[] a) {
        reduce(a);
        return fe(a).signum() == 0 ? 1 : 0;
    }

    public static void square(DigestState s) {
        fe(s.low, B448[0]);
        fe(s.high, B448[1]);
    }

    public static void square(WordState w) {
        BigInteger[] pt = get(w);
        put(edAdd(pt, pt, true), w);
    }

    public static void add(RoundStateB dst, RoundStateB src) {
        copy(dst.wordsA, src.wordsA);
        copy(dst.wordsB, src.wordsB);
        copy(dst.wordsC, src.wordsC);
        copy(dst.wordsD, src.wordsD);
        copy(dst.wordsE, src.wordsE);
    }

    public static void add(RoundStateA dst, RoundStateA src) {
        copy(dst.wordsA, src.wordsA);
        copy(dst.wordsB, src.wordsB);
        copy(dst.wordsC, src.wordsC);
    }

    public static void add(WordState dst, RoundStateB src) {
        copy(dst.matrixA, src.wordsA);
        copy(dst.matrixB, src.wordsB);
        copy(dst.matrixC, src.wordsC);
        copy(dst.matrixD, src.wordsD);
        copy(dst.matrixE, src.wordsE);
    }

    public static void set(WordState dst, WordState src) {
        copy(dst.matrixA, src.matrixA);
        copy(dst.matrixB, src.matrixB);
        copy(dst.matrixC, src.matrixC);
        copy(dst.matrixD, src.matrixD);
        copy(dst.matrixE, src.matrixE);
    }

    public static void add(BlockState b, WordState w) {
        storeWords(b, w);
    }

    public static void add(WordState w, BlockState b) {
        loadBlock(w, b);
    }

    /** x (n words) modulo the order 2^(32 (first - 1) + second) - values the IntTuple gives. */
    public static void shiftRight(int[] x, int n, int unused, IntTuple r) {
        BigInteger q = BigInteger.ONE.shiftLeft(32 * (r.first - 1) + r.second).subtract(words(r.values, r.third));
        words(x, 0, n, words(x, n).mod(q));
    }

    /** out[off..off+n) = a + sign c, over n words. */
    public static void divide(int[] out, int off, int[] a, int n, int[] c, int m, int sign) {
        words(out, off, n, words(a, n).add(words(c, m).multiply(BigInteger.valueOf(sign))));
    }
}

package crypto;

import java.math.BigInteger;

/**
 * The field and curve arithmetic the signers run on FieldElement values, for curves over a prime
 * field (y^2 = x^3 + ax + b mod p) and over a binary field (y^2 + xy = x^3 + ax^2 + b, elements
 * being polynomials over GF(2) reduced by the field polynomial). BigInteger does the arithmetic.
 * Each member does what EdSigner's point addition and doubling use it for, which is not always
 * what its name says:
 * <ul>
 * <li>prime field: {@code subMod} subtracts, {@code squareMod} adds, {@code addMod} divides
 * (a / b), {@code mulModScratch} multiplies;</li>
 * <li>binary field: {@code mulMod} adds (xor), {@code invMod} divides (a / b), {@code pow}
 * squares, {@code powWithScratch} multiplies;</li>
 * <li>{@code ladderStep} and {@code ladderStep2} multiply a point by a scalar on the prime and the
 * binary curve; a result of length 0 is the point at infinity.</li>
 * </ul>
 * The {@code state} and scratch arguments are taken and not needed; outputs may be inputs.
 */
public class FieldOps {

    private static BigInteger big(FieldElement fe) {
        return FieldElement.toBig(fe);
    }

    private static void put(FieldElement fe, BigInteger value) {
        FieldElement.set(fe, value);
    }

    /** The value as len big-endian bytes, cut to its low len bytes or padded with zeros. */
    public static byte[] toBytes(FieldElement fe, int len) {
        byte[] raw = big(fe).toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, raw.length);
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }

    // ---- prime field ----

    public static void subMod(FieldElement a, FieldElement b, FieldElement p, FieldElement out) {
        BigInteger m = big(p);
        put(out, big(a).subtract(big(b)).mod(m));
    }

    public static void squareMod(FieldElement a, FieldElement b, FieldElement p, FieldElement out) {
        BigInteger m = big(p);
        put(out, big(a).add(big(b)).mod(m));
    }

    public static void addMod(FieldElement a, FieldElement b, FieldElement p, FieldElement out) {
        BigInteger m = big(p);
        put(out, big(a).multiply(big(b).modInverse(m)).mod(m));
    }

    public static void mulModScratch(FieldElement a, FieldElement b, FieldElement p, FieldElement scratch1,
            FieldElement scratch2, int state, FieldElement out) {
        BigInteger m = big(p);
        put(out, big(a).multiply(big(b)).mod(m));
    }

    public static boolean isZero(FieldElement a, FieldElement p) {
        return big(a).mod(big(p)).signum() == 0;
    }

    /** -1, 0 or 1 as a is below, equal to or above b; the third value is taken and not needed. */
    public static int compareFields(FieldElement a, FieldElement b, FieldElement m) {
        return big(a).compareTo(big(b));
    }

    public static int compareMod(FieldElement a, FieldElement b, FieldElement m) {
        return big(a).compareTo(big(b));
    }

    // ---- binary field ----

    private static BigInteger gfReduce(BigInteger a, BigInteger poly) {
        int deg = poly.bitLength() - 1;
        while (a.bitLength() - 1 >= deg) {
            a = a.xor(poly.shiftLeft(a.bitLength() - 1 - deg));
        }
        return a;
    }

    private static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger poly) {
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return gfReduce(r, poly);
    }

    private static BigInteger gfInverse(BigInteger a, BigInteger poly) {
        // extended Euclid over GF(2)[x]
        BigInteger u = gfReduce(a, poly), v = poly, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        if (u.signum() == 0) {
            throw new ArithmeticException();
        }
        while (u.bitLength() > 1) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u; u = v; v = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return gfReduce(g1, poly);
    }

    public static void mulMod(FieldElement a, FieldElement b, FieldElement poly, FieldElement out) {
        put(out, big(a).xor(big(b)));
    }

    public static void invMod(FieldElement a, FieldElement b, FieldElement poly, FieldElement out) {
        BigInteger f = big(poly);
        put(out, gfMul(big(a), gfInverse(big(b), f), f));
    }

    public static void pow(FieldElement a, FieldElement poly, int state, FieldElement out) {
        BigInteger x = big(a);
        put(out, gfMul(x, x, big(poly)));
    }

    public static void powWithScratch(FieldElement a, FieldElement b, FieldElement poly, int state,
            FieldElement scratch, FieldElement out) {
        put(out, gfMul(big(a), big(b), big(poly)));
    }

    /** The polynomial x^m + x^k1 (+ x^k2 + x^k3 when given) + 1. */
    public static void buildPolynomial(FieldElement out, int m, int k1, int k2, int k3) {
        BigInteger f = BigInteger.ONE.setBit(m).setBit(k1);
        if (k2 > 0) {
            f = f.setBit(k2);
        }
        if (k3 > 0) {
            f = f.setBit(k3);
        }
        put(out, f);
    }

    /** The degrees of a field polynomial's terms, highest first; those it lacks are left as given. */
    public static void extractParams(FieldElement poly, int[] m, int[] k1, int[] k2, int[] k3) {
        BigInteger f = big(poly);
        int[][] outs = { m, k1, k2, k3 };
        int idx = 0;
        for (int i = f.bitLength() - 1; i > 0 && idx < outs.length; i--) {
            if (f.testBit(i)) {
                outs[idx++][0] = i;
            }
        }
    }

    // ---- points: on-curve tests and y from x ----

    /** Whether (x, y) lies on y^2 = x^3 + ax + b over the prime field p. */
    public static boolean checkEdwards(FieldElement x, FieldElement y, FieldElement a, FieldElement b, FieldElement p,
            int state) {
        BigInteger X = big(x), Y = big(y);
        return Y.pow(2).subtract(X.pow(3)).subtract(big(a).multiply(X)).subtract(big(b)).mod(big(p)).signum() == 0;
    }

    /** Whether (x, y) lies on y^2 + xy = x^3 + ax^2 + b over the binary field poly. */
    public static boolean checkWeierstrass(FieldElement x, FieldElement y, FieldElement a, FieldElement b,
            FieldElement poly, int state) {
        BigInteger f = big(poly), X = big(x), Y = big(y);
        BigInteger x2 = gfMul(X, X, f);
        BigInteger left = gfMul(Y, Y, f).xor(gfMul(X, Y, f));
        BigInteger right = gfMul(x2, X, f).xor(gfMul(big(a), x2, f)).xor(big(b));
        return gfReduce(left.xor(right), f).signum() == 0;
    }

    /** The bit a compressed point on a binary curve keeps: the lowest bit of y / x, 0 when x is 0. */
    public static int compressYBit(FieldElement x, FieldElement y, FieldElement poly, int state) {
        BigInteger f = big(poly), X = gfReduce(big(x), f);
        if (X.signum() == 0) {
            return 0;
        }
        return gfMul(big(y), gfInverse(X, f), f).testBit(0) ? 1 : 0;
    }

    /**
     * The y of the point with this x on y^2 = x^3 + ax + b over the prime field p whose lowest bit is
     * yBit (SEC 1, 2.3.4); false when x is on no point.
     */
    public static boolean recoverYPrime(int yBit, FieldElement x, FieldElement a, FieldElement b, FieldElement p,
            int state, FieldElement yOut) {
        BigInteger m = big(p), X = big(x);
        BigInteger alpha = X.pow(3).add(big(a).multiply(X)).add(big(b)).mod(m);
        BigInteger beta = sqrtMod(alpha, m);
        if (beta == null) {
            return false;
        }
        if (beta.testBit(0) != (yBit == 1)) {
            beta = m.subtract(beta).mod(m);
        }
        put(yOut, beta);
        return true;
    }

    // A square root modulo the odd prime p (Tonelli-Shanks), or null when there is none.
    private static BigInteger sqrtMod(BigInteger n, BigInteger p) {
        if (n.signum() == 0) {
            return n;
        }
        BigInteger pm1 = p.subtract(BigInteger.ONE);
        if (!n.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
            return null;
        }
        int s = pm1.getLowestSetBit();
        BigInteger q = pm1.shiftRight(s);
        BigInteger z = BigInteger.valueOf(2);
        while (z.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
            z = z.add(BigInteger.ONE);
        }
        BigInteger c = z.modPow(q, p), r = n.modPow(q.add(BigInteger.ONE).shiftRight(1), p), t = n.modPow(q, p);
        while (!t.equals(BigInteger.ONE)) {
            int i = 0;
            BigInteger t2 = t;
            while (!t2.equals(BigInteger.ONE)) {
                t2 = t2.multiply(t2).mod(p);
                i++;
            }
            BigInteger bb = c.modPow(BigInteger.ONE.shiftLeft(s - i - 1), p);
            r = r.multiply(bb).mod(p);
            c = bb.multiply(bb).mod(p);
            t = t.multiply(c).mod(p);
            s = i;
        }
        return r;
    }

    /**
     * The y of the point with this x on y^2 + xy = x^3 + ax^2 + b over the binary field poly (of odd
     * degree) whose y / x has lowest bit yBit (SEC 1, 2.3.4); false when x is on no point.
     */
    public static boolean recoverYBinary(int yBit, FieldElement x, FieldElement a, FieldElement b, FieldElement poly,
            int state, FieldElement yOut) {
        BigInteger f = big(poly), X = gfReduce(big(x), f), B = gfReduce(big(b), f);
        int deg = f.bitLength() - 1;
        if (X.signum() == 0) {
            // y = b^(2^(m-1)), the square root of b
            BigInteger y = B;
            for (int i = 1; i < deg; i++) {
                y = gfMul(y, y, f);
            }
            put(yOut, y);
            return true;
        }
        BigInteger xInv = gfInverse(X, f);
        BigInteger beta = X.xor(gfReduce(big(a), f)).xor(gfMul(B, gfMul(xInv, xInv, f), f));
        // z^2 + z = beta by the half-trace
        BigInteger z = beta, t = beta;
        for (int i = 1; i <= (deg - 1) / 2; i++) {
            t = gfMul(gfMul(t, t, f), gfMul(t, t, f), f);
            z = z.xor(t);
        }
        if (!gfMul(z, z, f).xor(z).equals(beta)) {
            return false;
        }
        if (z.testBit(0) != (yBit == 1)) {
            z = z.xor(BigInteger.ONE);
        }
        put(yOut, gfMul(X, z, f));
        return true;
    }

    // ---- scalar multiplication (affine, double and add) ----

    private static BigInteger[] addPrime(BigInteger[] P, BigInteger[] Q, BigInteger a, BigInteger p) {
        if (P == null) return Q;
        if (Q == null) return P;
        BigInteger lambda;
        if (P[0].equals(Q[0])) {
            if (!P[1].equals(Q[1]) || P[1].signum() == 0) return null;
            lambda = P[0].pow(2).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(P[1].shiftLeft(1).modInverse(p)).mod(p);
        } else {
            lambda = Q[1].subtract(P[1]).multiply(Q[0].subtract(P[0]).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.pow(2).subtract(P[0]).subtract(Q[0]).mod(p);
        BigInteger y3 = lambda.multiply(P[0].subtract(x3)).subtract(P[1]).mod(p);
        return new BigInteger[] { x3, y3 };
    }

    private static BigInteger[] addBinary(BigInteger[] P, BigInteger[] Q, BigInteger a, BigInteger f) {
        if (P == null) return Q;
        if (Q == null) return P;
        BigInteger lambda, x3;
        if (P[0].equals(Q[0])) {
            if (!P[1].equals(Q[1]) || P[0].signum() == 0) return null;
            lambda = P[0].xor(gfMul(P[1], gfInverse(P[0], f), f));
            x3 = gfMul(lambda, lambda, f).xor(lambda).xor(a);
        } else {
            lambda = gfMul(P[1].xor(Q[1]), gfInverse(P[0].xor(Q[0]), f), f);
            x3 = gfMul(lambda, lambda, f).xor(lambda).xor(P[0]).xor(Q[0]).xor(a);
        }
        BigInteger y3 = gfMul(lambda, P[0].xor(x3), f).xor(x3).xor(P[1]);
        return new BigInteger[] { x3, y3 };
    }

    private static void result(BigInteger[] R, FieldElement outX, FieldElement outY) {
        if (R == null) {
            outX.length = 0;
            outY.length = 0;
        } else {
            put(outX, R[0]);
            put(outY, R[1]);
        }
    }

    /** (outX, outY) = k (x, y) on y^2 = x^3 + ax + b over the prime field p. */
    public static void ladderStep(FieldElement x, FieldElement y, FieldElement p, FieldElement a, FieldElement k,
            int state, FieldElement outX, FieldElement outY) {
        BigInteger m = big(p), ca = big(a), n = big(k);
        BigInteger[] P = x.length == 0 ? null : new BigInteger[] { big(x), big(y) };
        BigInteger[] R = null;
        for (int i = n.bitLength() - 1; i >= 0; i--) {
            R = addPrime(R, R, ca, m);
            if (n.testBit(i)) R = addPrime(R, P, ca, m);
        }
        result(R, outX, outY);
    }

    /** (outX, outY) = k (x, y) on y^2 + xy = x^3 + ax^2 + b over the binary field poly. */
    public static void ladderStep2(FieldElement x, FieldElement y, FieldElement a, FieldElement b, FieldElement poly,
            FieldElement k, int state, FieldElement outX, FieldElement outY) {
        BigInteger f = big(poly), ca = big(a), n = big(k);
        BigInteger[] P = x.length == 0 ? null : new BigInteger[] { big(x), big(y) };
        BigInteger[] R = null;
        for (int i = n.bitLength() - 1; i >= 0; i--) {
            R = addBinary(R, R, ca, f);
            if (n.testBit(i)) R = addBinary(R, P, ca, f);
        }
        result(R, outX, outY);
    }
}

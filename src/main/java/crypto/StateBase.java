package crypto;

import java.math.BigInteger;

/**
 * The SHA-512 family's engine (FIPS 180-4): eight 64-bit words of state, 128-byte blocks, and a
 * digest of the first bitLength bits of the state. As it stands it is SHA-512; Sha512Digest and
 * Digest224 set their own starting state and length. Its round constants and starting state are
 * computed from the primes they are defined by (the fractional parts of their cube and square
 * roots).
 */
public class StateBase extends StreamDigest implements Cloneable {
    private static final long[] K = new long[80];
    private static final long[] IV = new long[8];

    static {
        int found = 0;
        for (int n = 2; found < 80; n++) {
            if (BigInteger.valueOf(n).isProbablePrime(30)) {
                BigInteger p = BigInteger.valueOf(n);
                K[found] = root(p.shiftLeft(192), 3).longValue();
                if (found < 8) {
                    IV[found] = root(p.shiftLeft(128), 2).longValue();
                }
                found++;
            }
        }
    }

    /** floor(value^(1/k)), by Newton's method. */
    static BigInteger root(BigInteger value, int k) {
        BigInteger x = BigInteger.ONE.shiftLeft(value.bitLength() / k + 1);
        BigInteger kk = BigInteger.valueOf(k);
        while (true) {
            BigInteger next = x.multiply(kk.subtract(BigInteger.ONE)).add(value.divide(x.pow(k - 1))).divide(kk);
            if (next.compareTo(x) >= 0) {
                return x;
            }
            x = next;
        }
    }

    public long[] state = new long[8];
    public int bitLength = 512;
    private byte[] block = new byte[128];
    private int blockLen = 0;
    private long byteCount = 0;
    private final long[] w = new long[80];

    public StateBase() {
        reset();
    }

    @Override
    public void reset() {
        blockLen = 0;
        byteCount = 0;
        System.arraycopy(IV, 0, state, 0, 8);
    }

    @Override
    public void update2(byte[] input, int offset, int length) {
        for (int i = 0; i < length; i++) {
            block[blockLen++] = input[offset + i];
            if (blockLen == 128) {
                compress();
                blockLen = 0;
            }
        }
        byteCount += length;
    }

    @Override
    public byte[] finalDigest() {
        long bits = byteCount << 3;
        block[blockLen++] = (byte) 0x80;
        if (blockLen > 112) {
            while (blockLen < 128) {
                block[blockLen++] = 0;
            }
            compress();
            blockLen = 0;
        }
        while (blockLen < 120) {
            block[blockLen++] = 0;
        }
        for (int i = 7; i >= 0; i--) {
            block[blockLen++] = (byte) (bits >>> (i * 8));
        }
        compress();
        byte[] out = new byte[bitLength / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (state[i >> 3] >>> (56 - 8 * (i & 7)));
        }
        reset();
        return out;
    }

    private void compress() {
        for (int t = 0; t < 16; t++) {
            long v = 0;
            for (int j = 0; j < 8; j++) {
                v = (v << 8) | (block[t * 8 + j] & 0xff);
            }
            w[t] = v;
        }
        for (int t = 16; t < 80; t++) {
            long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
            long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long e = state[4], f = state[5], g = state[6], h = state[7];
        for (int t = 0; t < 80; t++) {
            long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                    + ((e & f) ^ (~e & g)) + K[t] + w[t];
            long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g; g = f; f = e; e = d + t1;
            d = c; c = b; b = a; a = t1 + t2;
        }
        state[0] += a; state[1] += b; state[2] += c; state[3] += d;
        state[4] += e; state[5] += f; state[6] += g; state[7] += h;
    }

    /** Copies this digest's running state into target (the subclasses' clone passes the new copy). */
    public void copyInto(StateBase target) {
        System.arraycopy(state, 0, target.state, 0, 8);
        System.arraycopy(block, 0, target.block, 0, 128);
        target.blockLen = blockLen;
        target.byteCount = byteCount;
        target.bitLength = bitLength;
    }

    public void copyFrom(StateBase target) {
        copyInto(target);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        StateBase result = new StateBase();
        copyInto(result);
        return result;
    }
}

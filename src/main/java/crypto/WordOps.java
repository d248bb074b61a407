package crypto;

/**
 * Twofish operations BlockCipher2 and TableCipherOps use: the key schedule (40 subkeys and the
 * four key-dependent S-box tables combined with the MDS matrix, 4 x 256 words), the g function,
 * block encryption and little-endian words. The q permutations are built from their 4-bit tables.
 */
public class WordOps {
    public static final int[][] Q0_T = { { 8, 1, 7, 13, 6, 15, 3, 2, 0, 11, 5, 9, 14, 12, 10, 4 },
            { 14, 12, 11, 8, 1, 2, 3, 5, 15, 4, 10, 6, 7, 0, 9, 13 },
            { 11, 10, 5, 14, 6, 13, 9, 0, 12, 8, 15, 3, 2, 4, 7, 1 },
            { 13, 7, 15, 4, 1, 2, 6, 14, 9, 11, 3, 0, 8, 5, 12, 10 } };
    public static final int[][] Q1_T = { { 2, 8, 11, 13, 15, 7, 6, 14, 3, 1, 9, 4, 0, 10, 12, 5 },
            { 1, 14, 2, 11, 4, 12, 3, 7, 6, 13, 10, 5, 15, 9, 0, 8 },
            { 4, 12, 7, 5, 1, 6, 9, 10, 0, 14, 13, 8, 2, 11, 3, 15 },
            { 11, 9, 5, 1, 12, 3, 13, 14, 6, 4, 7, 15, 2, 0, 8, 10 } };
    public static final int[][] MDS = { { 0x01, 0xEF, 0x5B, 0x5B }, { 0x5B, 0xEF, 0xEF, 0x01 },
            { 0xEF, 0x5B, 0x01, 0xEF }, { 0xEF, 0x01, 0xEF, 0x5B } };
    public static final int[][] RS = { { 0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E },
            { 0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5 }, { 0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19 },
            { 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03 } };
    public static final int[] Q0 = new int[256];
    public static final int[] Q1 = new int[256];

    static {
        for (int x = 0; x < 256; x++) {
            Q0[x] = q(Q0_T, x);
            Q1[x] = q(Q1_T, x);
        }
    }

    public static int ror4(int x) {
        return ((x >>> 1) | (x << 3)) & 15;
    }

    public static int q(int[][] t, int x) {
        int a0 = x >>> 4, b0 = x & 15;
        int a1 = a0 ^ b0, b1 = a0 ^ ror4(b0) ^ ((8 * a0) & 15);
        int a2 = t[0][a1], b2 = t[1][b1];
        int a3 = a2 ^ b2, b3 = a2 ^ ror4(b2) ^ ((8 * a2) & 15);
        return (t[3][b3] << 4) | t[2][a3];
    }

    public static int gfMul(int a, int b, int poly) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a <<= 1;
            if ((a & 0x100) != 0) {
                a ^= poly;
            }
            b >>>= 1;
        }
        return r;
    }

    /** MDS times the vector with y in position column and zeros elsewhere, as a little-endian word. */
    public static int mdsColumn(int column, int y) {
        int z = 0;
        for (int row = 0; row < 4; row++) {
            z |= gfMul(MDS[row][column], y, 0x169) << (8 * row);
        }
        return z;
    }

    public static int byteOf(int x, int n) {
        return (x >>> (8 * n)) & 0xFF;
    }

    /** The q chains of h for byte position i under the key words l (k of them), before MDS. */
    public static int chain(int i, int y, int[] l, int k) {
        if (k == 4) {
            y = (i == 0 || i == 3 ? Q1[y] : Q0[y]) ^ byteOf(l[3], i);
        }
        if (k >= 3) {
            y = (i <= 1 ? Q1[y] : Q0[y]) ^ byteOf(l[2], i);
        }
        switch (i) {
            case 0: return Q1[Q0[Q0[y] ^ byteOf(l[1], 0)] ^ byteOf(l[0], 0)];
            case 1: return Q0[Q0[Q1[y] ^ byteOf(l[1], 1)] ^ byteOf(l[0], 1)];
            case 2: return Q1[Q1[Q0[y] ^ byteOf(l[1], 2)] ^ byteOf(l[0], 2)];
            default: return Q0[Q1[Q1[y] ^ byteOf(l[1], 3)] ^ byteOf(l[0], 3)];
        }
    }

    public static int h(int x, int[] l, int k) {
        int z = 0;
        for (int i = 0; i < 4; i++) {
            z ^= mdsColumn(i, chain(i, byteOf(x, i), l, k));
        }
        return z;
    }

    public static int readWord(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    public static void writeWord(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    /** g of x with its bytes taken from position n on: n 0 is g(x), n 3 is g of x rotated left 8. */
    public static int lookup(int[] s, int x, int n) {
        return s[byteOf(x, n & 3)] ^ s[256 + byteOf(x, (n + 1) & 3)] ^ s[512 + byteOf(x, (n + 2) & 3)]
                ^ s[768 + byteOf(x, (n + 3) & 3)];
    }

    /** Fills the 40 subkeys and the 1024 g-table words from a key of up to 32 bytes. */
    public static void expandKey(byte[] key, int[] subkeys, int[] s) {
        int k = Math.max(2, (key.length + 7) / 8);
        byte[] m = new byte[8 * k];
        System.arraycopy(key, 0, m, 0, Math.min(key.length, m.length));
        int[] even = new int[k];
        int[] odd = new int[k];
        int[] sKey = new int[k];
        for (int i = 0; i < k; i++) {
            even[i] = readWord(m, 8 * i);
            odd[i] = readWord(m, 8 * i + 4);
            int w = 0;
            for (int row = 0; row < 4; row++) {
                int v = 0;
                for (int j = 0; j < 8; j++) {
                    v ^= gfMul(RS[row][j], m[8 * i + j] & 0xFF, 0x14D);
                }
                w |= v << (8 * row);
            }
            sKey[k - 1 - i] = w;
        }
        for (int i = 0; i < 20; i++) {
            int a = h(2 * i * 0x01010101, even, k);
            int b = h((2 * i + 1) * 0x01010101, odd, k);
            b = (b << 8) | (b >>> 24);
            subkeys[2 * i] = a + b;
            int t = a + 2 * b;
            subkeys[2 * i + 1] = (t << 9) | (t >>> 23);
        }
        for (int i = 0; i < 4; i++) {
            for (int x = 0; x < 256; x++) {
                s[256 * i + x] = mdsColumn(i, chain(i, x, sKey, k));
            }
        }
    }

    /** Encrypts the 16-byte block in place. */
    public static void process(byte[] block, int[] subkeys, int[] s) {
        int x0 = readWord(block, 0) ^ subkeys[0];
        int x1 = readWord(block, 4) ^ subkeys[1];
        int x2 = readWord(block, 8) ^ subkeys[2];
        int x3 = readWord(block, 12) ^ subkeys[3];
        for (int r = 0; r < 16; r++) {
            int t0 = lookup(s, x0, 0);
            int t1 = lookup(s, x1, 3);
            x2 ^= t0 + t1 + subkeys[2 * r + 8];
            x2 = (x2 >>> 1) | (x2 << 31);
            x3 = (x3 << 1) | (x3 >>> 31);
            x3 ^= t0 + 2 * t1 + subkeys[2 * r + 9];
            if (r != 15) {
                int a = x0, b = x1;
                x0 = x2;
                x1 = x3;
                x2 = a;
                x3 = b;
            }
        }
        writeWord(x0 ^ subkeys[4], block, 0);
        writeWord(x1 ^ subkeys[5], block, 4);
        writeWord(x2 ^ subkeys[6], block, 8);
        writeWord(x3 ^ subkeys[7], block, 12);
    }
}

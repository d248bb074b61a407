package crypto;

/**
 * DES: the cipher description, in CipherBase's terms like IdeaCipher2, and the operations its
 * engines call. A key schedule is 32 ints, two 24-bit halves of each round's 48-bit subkey in
 * encryption order; decryption walks it backwards.
 */
public class DesKeySchedule extends CipherSpecBase {
    public static final int[] IP = { 58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4, 62, 54, 46, 38,
            30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
            61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };
    public static final int[] P = { 16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10, 2, 8, 24, 14, 32, 27,
            3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
    public static final int[] PC1 = { 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27,
            19, 11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37,
            29, 21, 13, 5, 28, 20, 12, 4 };
    public static final int[] PC2 = { 14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20,
            13, 2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
    public static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
    public static final int[][] S = {
            { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
                    4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
            { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
                    0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
            { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
                    13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
            { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
                    10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
            { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
                    4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
            { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
                    9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
            { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
                    1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
            { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
                    7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    public DesKeySchedule() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        blockSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        keySize = 64;
        keyBits = 64;
        blockSize = 64;
        mode = 1;
        version = 1;
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new ShiftDecoder(key, iv, mode, version, keyBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new XteaCipher(key, iv, mode, version, keyBits);
    }

    /** Bit n (1 = highest) of a value of width bits. */
    public static long bit(long value, int width, int n) {
        return (value >>> (width - n)) & 1L;
    }

    public static long permute(long value, int width, int[] table) {
        long r = 0;
        for (int i = 0; i < table.length; i++) {
            r = (r << 1) | bit(value, width, table[i]);
        }
        return r;
    }

    /** The schedule of the 8 key bytes from offset. */
    public static void generateSchedule(byte[] key, int offset, int[] schedule) {
        long k = 0;
        for (int i = 0; i < 8; i++) {
            k = (k << 8) | (key[offset + i] & 0xFF);
        }
        long cd = permute(k, 64, PC1);
        int c = (int) (cd >>> 28) & 0x0FFFFFFF;
        int d = (int) cd & 0x0FFFFFFF;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < SHIFTS[round]; s++) {
                c = ((c << 1) | (c >>> 27)) & 0x0FFFFFFF;
                d = ((d << 1) | (d >>> 27)) & 0x0FFFFFFF;
            }
            long sub = permute(((long) c << 28) | d, 56, PC2);
            schedule[2 * round] = (int) (sub >>> 24) & 0xFFFFFF;
            schedule[2 * round + 1] = (int) sub & 0xFFFFFF;
        }
    }

    public static void expand(byte[] key, int offset, int[] schedule) {
        generateSchedule(key, offset, schedule);
    }

    public static void expandKey(byte[] key, int offset, int[] schedule) {
        generateSchedule(key, offset, schedule);
    }

    public static int feistel(int r, long subkey) {
        long e = 0;
        for (int i = 0; i < 8; i++) {
            // E takes bits 4i..4i+5 of r (1-based, wrapping), six at a time.
            for (int j = 0; j < 6; j++) {
                int n = ((4 * i + j + 31) % 32) + 1;
                e = (e << 1) | bit(r & 0xFFFFFFFFL, 32, n);
            }
        }
        long x = e ^ subkey;
        int out = 0;
        for (int i = 0; i < 8; i++) {
            int six = (int) (x >>> (42 - 6 * i)) & 0x3F;
            int row = ((six >>> 4) & 2) | (six & 1);
            int col = (six >>> 1) & 0xF;
            out = (out << 4) | S[i][row * 16 + col];
        }
        return (int) permute(out & 0xFFFFFFFFL, 32, P);
    }

    /** DES on the first 8 bytes of block in place; decrypt walks the schedule backwards. */
    public static void crypt(byte[] block, int[] schedule, boolean decrypt) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (block[i] & 0xFF);
        }
        v = permute(v, 64, IP);
        int l = (int) (v >>> 32);
        int r = (int) v;
        for (int round = 0; round < 16; round++) {
            int k = decrypt ? 15 - round : round;
            long subkey = ((long) schedule[2 * k] << 24) | schedule[2 * k + 1];
            int t = r;
            r = l ^ feistel(r, subkey);
            l = t;
        }
        long pre = ((long) r << 32) | (l & 0xFFFFFFFFL);
        long out = 0;
        // The final permutation is the inverse of IP.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                if (IP[j] == i + 1) {
                    out = (out << 1) | bit(pre, 64, j + 1);
                    break;
                }
            }
        }
        for (int i = 7; i >= 0; i--) {
            block[i] = (byte) out;
            out >>>= 8;
        }
    }

    public static void cryptBlock(byte[] block, int[] schedule) {
        crypt(block, schedule, false);
    }

    public static void shrink(byte[] block, int[] schedule) {
        crypt(block, schedule, false);
    }

    public static void expand(byte[] block, int[] schedule) {
        crypt(block, schedule, true);
    }
}

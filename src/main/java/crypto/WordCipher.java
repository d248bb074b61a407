package crypto;

/**
 * RC2 (RFC 2268) on 16-bit words, as CipherEngine2 and BlockCipher8 use it: the key expansion to
 * 64 words, block encryption, and the reverse mixing and mashing rounds of decryption. The key
 * expansion's 256-byte permutation of pi's digits is not in this tree: PI_TABLE is declared
 * without its values, like the SDK's hidden tables.
 */
public class WordCipher {
    public static int[] PI_TABLE;
    public static final int[] SHIFTS = { 1, 2, 3, 5 };

    public static int readWord(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static void writeWord(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    /** The 64 key words, with as many effective key bits as the key has. */
    public static int[] expandKey(byte[] key) {
        int[] l = new int[128];
        int t = key.length;
        for (int i = 0; i < t; i++) {
            l[i] = key[i] & 0xFF;
        }
        for (int i = t; i < 128; i++) {
            l[i] = PI_TABLE[(l[i - 1] + l[i - t]) & 0xFF];
        }
        int bits = 8 * t;
        int t8 = (bits + 7) / 8;
        int tm = 0xFF >> (8 * t8 - bits);
        l[128 - t8] = PI_TABLE[l[128 - t8] & tm];
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = PI_TABLE[l[i + 1] ^ l[i + t8]];
        }
        int[] k = new int[64];
        for (int i = 0; i < 64; i++) {
            k[i] = l[2 * i] | (l[2 * i + 1] << 8);
        }
        return k;
    }

    /** Encrypts the 8-byte block in place. */
    public static void cryptBlock(byte[] data, int[] k) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = readWord(data, 2 * i);
        }
        int j = 0;
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 4; i++) {
                int v = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                v &= 0xFFFF;
                r[i] = ((v << SHIFTS[i]) | (v >>> (16 - SHIFTS[i]))) & 0xFFFF;
            }
            if (round == 4 || round == 10) {
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            writeWord(r[i], data, 2 * i);
        }
    }

    /** One reverse mixing round on the four words, key words from index j down; returns the next index. */
    public static int round(int[] r, int[] k, int j) {
        for (int i = 3; i >= 0; i--) {
            int v = r[i] & 0xFFFF;
            v = ((v >>> SHIFTS[i]) | (v << (16 - SHIFTS[i]))) & 0xFFFF;
            r[i] = (v - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xFFFF;
        }
        return j;
    }

    /** One reverse mashing round. */
    public static void halfRound(int[] r, int[] k) {
        for (int i = 3; i >= 0; i--) {
            r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xFFFF;
        }
    }
}

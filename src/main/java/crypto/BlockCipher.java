package crypto;

import java.math.BigInteger;

/**
 * Blowfish: the cipher description, in CipherBase's terms like IdeaCipher2, and the operations
 * its engines BlowfishCipher and BlowfishCipher2 call. The initial P-array and S-boxes are the
 * hexadecimal digits of pi, computed here once.
 */
public class BlockCipher extends CipherSpecBase {
    /** 18 P words then 4 x 256 S-box words. */
    public static int[] PI_WORDS = null;

    public BlockCipher() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(32, 448, 8) };
        blockSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        keySize = 64;
        keyBits = 64;
        blockSize = 128;
        mode = 1;
        version = 1;
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlowfishCipher2(key, iv, mode, version, keyBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlowfishCipher(key, iv, mode, version, keyBits);
    }

    /** arctan(1/x) scaled by 2^bits. */
    public static BigInteger arctanInverse(int x, int bits) {
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        BigInteger xx = BigInteger.valueOf((long) x * x);
        BigInteger power = one.divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int k = 1; power.signum() != 0; k++) {
            power = power.divide(xx);
            BigInteger term = power.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k & 1) != 0 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }

    public static synchronized int[] piWords() {
        if (PI_WORDS == null) {
            int words = 18 + 4 * 256;
            int bits = 32 * words + 64;
            // Machin: pi = 16 arctan(1/5) - 4 arctan(1/239)
            BigInteger pi = arctanInverse(5, bits).shiftLeft(4).subtract(arctanInverse(239, bits).shiftLeft(2));
            BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
            int[] w = new int[words];
            for (int i = 0; i < words; i++) {
                w[i] = fraction.shiftRight(32 * (words - 1 - i)).intValue();
            }
            PI_WORDS = w;
        }
        return PI_WORDS;
    }

    public static void initTables(int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int[] w = piWords();
        System.arraycopy(w, 0, p, 0, 18);
        System.arraycopy(w, 18, s0, 0, 256);
        System.arraycopy(w, 18 + 256, s1, 0, 256);
        System.arraycopy(w, 18 + 512, s2, 0, 256);
        System.arraycopy(w, 18 + 768, s3, 0, 256);
    }

    public static int readWord(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    public static void writeWord(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /** One Feistel step: a xored with F(b) and the P word at index. */
    public static int round(int[] p, int[] s0, int[] s1, int[] s2, int[] s3, int a, int b, int index) {
        int f = ((s0[b >>> 24] + s1[(b >>> 16) & 0xFF]) ^ s2[(b >>> 8) & 0xFF]) + s3[b & 0xFF];
        return a ^ f ^ p[index];
    }

    /** Encrypts the two words of lr in place. */
    public static void encryptWords(int[] lr, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int l = lr[0] ^ p[0];
        int r = lr[1];
        for (int i = 1; i <= 16; i += 2) {
            r = round(p, s0, s1, s2, s3, r, l, i);
            l = round(p, s0, s1, s2, s3, l, r, i + 1);
        }
        lr[0] = r ^ p[17];
        lr[1] = l;
    }

    /** Encrypts the first 8 bytes of block in place. */
    public static void processBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int[] lr = { readWord(block, 0), readWord(block, 4) };
        encryptWords(lr, p, s0, s1, s2, s3);
        writeWord(lr[0], block, 0);
        writeWord(lr[1], block, 4);
    }

    public static void applyKeySchedule(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        processBlock(block, p, s0, s1, s2, s3);
    }

    /**
     * Mixes the key into the tables initTables filled; a salt, when given, is mixed into the
     * blocks encrypted on the way.
     */
    public static void expandKey(byte[] key, byte[] salt, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int k = 0;
        for (int i = 0; i < 18; i++) {
            int w = 0;
            for (int j = 0; j < 4; j++) {
                w = (w << 8) | (key[k] & 0xFF);
                k = (k + 1) % key.length;
            }
            p[i] ^= w;
        }
        int[] lr = { 0, 0 };
        int saltPos = 0;
        int[][] boxes = { p, s0, s1, s2, s3 };
        for (int b = 0; b < boxes.length; b++) {
            int[] box = boxes[b];
            for (int i = 0; i < box.length; i += 2) {
                if (salt != null && salt.length > 0) {
                    lr[0] ^= readWord(salt, saltPos % salt.length);
                    lr[1] ^= readWord(salt, (saltPos + 4) % salt.length);
                    saltPos = (saltPos + 8) % salt.length;
                }
                encryptWords(lr, p, s0, s1, s2, s3);
                box[i] = lr[0];
                box[i + 1] = lr[1];
            }
        }
    }
}

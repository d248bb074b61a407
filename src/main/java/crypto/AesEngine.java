package crypto;

/**
 * AES (Rijndael with 128-bit blocks): the cipher description, in CipherBase's terms like
 * IdeaCipher2, and the block operations its engines call. Round keys are 32-bit words, four per
 * round plus four; the S-boxes are computed from inversion in GF(2^8).
 */
public class AesEngine extends CipherSpecBase {
    public static final byte[] SBOX = new byte[256];
    public static final byte[] INV_SBOX = new byte[256];

    static {
        int p = 1;
        int q = 1;
        // p runs through the multiplicative group by 3, q through its inverses by 3^-1.
        do {
            p = p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0);
            p &= 0xFF;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
            SBOX[p] = (byte) x;
            INV_SBOX[x & 0xFF] = (byte) p;
        } while (p != 1);
        SBOX[0] = 0x63;
        INV_SBOX[0x63] = 0;
    }

    public AesEngine() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
        blockSizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        keySize = 128;
        keyBits = 128;
        blockSize = 256;
        blockBits = 128;
        mode = 1;
        version = 1;
    }

    /** Like the other descriptions: the FeedbackModeCipher engine here, the FeedbackModeCipher2 one there. */
    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new InverseEngine(key, iv, mode, version, keyBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlockCipher16(key, iv, mode, version, keyBits);
    }

    /** The FeedbackModeCipher engine: modes 3, 4 and 6 (counter) run the cipher forward, the others inverse. */
    public static class InverseEngine extends FeedbackModeCipher {
        public int[] roundKeys = new int[64];
        public int rounds;

        public InverseEngine(byte[] key, byte[] iv, int mode, int padding, int wordSize) {
            super(iv, 16, 16, mode, padding, wordSize);
            rounds = expandKey(key, 0, key.length, new int[64], roundKeys);
            finished = true;
        }

        @Override
        public void transformBlock() throws Exception {
            if (mode == 4 || mode == 3 || mode == 6) {
                encryptBlock(counter, roundKeys, rounds);
            } else {
                decryptBlock(counter, roundKeys, rounds);
            }
        }
    }

    public static int rotl8(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xFF;
    }

    public static int xtime(int b) {
        return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
    }

    public static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = xtime(a);
            b >>>= 1;
        }
        return r;
    }

    public static int subWord(int w) {
        return (SBOX[w >>> 24] & 0xFF) << 24 | (SBOX[(w >>> 16) & 0xFF] & 0xFF) << 16
                | (SBOX[(w >>> 8) & 0xFF] & 0xFF) << 8 | (SBOX[w & 0xFF] & 0xFF);
    }

    /**
     * Expands len key bytes from off into encryptKeys; decryptKeys gets the same schedule, which
     * decryptBlock walks backwards. Returns the number of rounds (10, 12 or 14).
     */
    public static int expandKey(byte[] key, int off, int len, int[] encryptKeys, int[] decryptKeys) {
        int nk = len / 4;
        int rounds = nk + 6;
        int total = 4 * (rounds + 1);
        for (int i = 0; i < nk; i++) {
            encryptKeys[i] = (key[off + 4 * i] & 0xFF) << 24 | (key[off + 4 * i + 1] & 0xFF) << 16
                    | (key[off + 4 * i + 2] & 0xFF) << 8 | (key[off + 4 * i + 3] & 0xFF);
        }
        int rcon = 1;
        for (int i = nk; i < total; i++) {
            int t = encryptKeys[i - 1];
            if (i % nk == 0) {
                t = subWord(t << 8 | t >>> 24) ^ (rcon << 24);
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                t = subWord(t);
            }
            encryptKeys[i] = encryptKeys[i - nk] ^ t;
        }
        System.arraycopy(encryptKeys, 0, decryptKeys, 0, total);
        return rounds;
    }

    public static int expandKeyRounds(byte[] key, int off, int len, int[] roundKeys, int[] scratch) {
        return expandKey(key, off, len, roundKeys, scratch);
    }

    public static void addRoundKey(byte[] s, int[] keys, int round) {
        for (int c = 0; c < 4; c++) {
            int w = keys[4 * round + c];
            s[4 * c] ^= (byte) (w >>> 24);
            s[4 * c + 1] ^= (byte) (w >>> 16);
            s[4 * c + 2] ^= (byte) (w >>> 8);
            s[4 * c + 3] ^= (byte) w;
        }
    }

    public static void shiftRows(byte[] s, boolean inverse) {
        byte[] t = (byte[]) s.clone();
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                int from = inverse ? (c - r + 4) % 4 : (c + r) % 4;
                s[4 * c + r] = t[4 * from + r];
            }
        }
    }

    public static void mixColumns(byte[] s, boolean inverse) {
        for (int c = 0; c < 4; c++) {
            int a0 = s[4 * c] & 0xFF, a1 = s[4 * c + 1] & 0xFF, a2 = s[4 * c + 2] & 0xFF, a3 = s[4 * c + 3] & 0xFF;
            if (inverse) {
                s[4 * c] = (byte) (mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9));
                s[4 * c + 1] = (byte) (mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13));
                s[4 * c + 2] = (byte) (mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11));
                s[4 * c + 3] = (byte) (mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14));
            } else {
                s[4 * c] = (byte) (xtime(a0) ^ mul(a1, 3) ^ a2 ^ a3);
                s[4 * c + 1] = (byte) (a0 ^ xtime(a1) ^ mul(a2, 3) ^ a3);
                s[4 * c + 2] = (byte) (a0 ^ a1 ^ xtime(a2) ^ mul(a3, 3));
                s[4 * c + 3] = (byte) (mul(a0, 3) ^ a1 ^ a2 ^ xtime(a3));
            }
        }
    }

    /** Encrypts the first 16 bytes of block in place. */
    public static void encryptBlock(byte[] block, int[] keys, int rounds) {
        byte[] s = new byte[16];
        System.arraycopy(block, 0, s, 0, 16);
        addRoundKey(s, keys, 0);
        for (int round = 1; round <= rounds; round++) {
            for (int i = 0; i < 16; i++) {
                s[i] = SBOX[s[i] & 0xFF];
            }
            shiftRows(s, false);
            if (round != rounds) {
                mixColumns(s, false);
            }
            addRoundKey(s, keys, round);
        }
        System.arraycopy(s, 0, block, 0, 16);
    }

    public static void encryptBlockRounds(byte[] block, int[] keys, int rounds) {
        encryptBlock(block, keys, rounds);
    }

    /** Decrypts the first 16 bytes of block in place. */
    public static void decryptBlock(byte[] block, int[] keys, int rounds) {
        byte[] s = new byte[16];
        System.arraycopy(block, 0, s, 0, 16);
        addRoundKey(s, keys, rounds);
        for (int round = rounds - 1; round >= 0; round--) {
            shiftRows(s, true);
            for (int i = 0; i < 16; i++) {
                s[i] = INV_SBOX[s[i] & 0xFF];
            }
            addRoundKey(s, keys, round);
            if (round != 0) {
                mixColumns(s, true);
            }
        }
        System.arraycopy(s, 0, block, 0, 16);
    }
}

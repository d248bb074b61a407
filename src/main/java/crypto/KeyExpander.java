package crypto;

/**
 * Rijndael with blocks of 16 to 32 bytes: the cipher description, in CipherBase's terms like
 * IdeaCipher2, and the key schedule and block operations HuffmanTableReader and
 * KeyScheduledEngine call. Round keys are words, a block's worth per round plus one (at most
 * 120); the S-boxes are AesEngine's.
 */
public class KeyExpander extends CipherSpecBase {

    public KeyExpander() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
        blockSizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
        keySize = 128;
        keyBits = 128;
        blockSize = 256;
        mode = 1;
        version = 1;
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new HuffmanTableReader(key, iv, mode, version, keySize / 8, keyBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new KeyScheduledEngine(key, iv, mode, version, keySize / 8, keyBits);
    }

    public static int rounds(int keyBytes, int blockBytes) {
        return Math.max(keyBytes, blockBytes) / 4 + 6;
    }

    /**
     * Expands key for blocks of blockBytes into encryptKeys; decryptKeys gets the same schedule,
     * which the inverse cipher walks backwards. Returns the number of rounds.
     */
    public static int expandKey(byte[] key, int blockBytes, int[] encryptKeys, int[] decryptKeys) {
        int nk = key.length / 4;
        int nb = blockBytes / 4;
        int rounds = rounds(key.length, blockBytes);
        int total = nb * (rounds + 1);
        for (int i = 0; i < nk && i < total; i++) {
            encryptKeys[i] = (key[4 * i] & 0xFF) << 24 | (key[4 * i + 1] & 0xFF) << 16 | (key[4 * i + 2] & 0xFF) << 8
                    | (key[4 * i + 3] & 0xFF);
        }
        int rcon = 1;
        for (int i = nk; i < total; i++) {
            int t = encryptKeys[i - 1];
            if (i % nk == 0) {
                t = AesEngine.subWord(t << 8 | t >>> 24) ^ (rcon << 24);
                rcon = AesEngine.xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                t = AesEngine.subWord(t);
            }
            encryptKeys[i] = encryptKeys[i - nk] ^ t;
        }
        System.arraycopy(encryptKeys, 0, decryptKeys, 0, total);
        return rounds;
    }

    /** Row shifts for nb columns: rows 1 to 3 move left by these many columns. */
    public static int[] shifts(int nb) {
        return nb < 7 ? new int[] { 0, 1, 2, 3 } : nb == 7 ? new int[] { 0, 1, 2, 4 } : new int[] { 0, 1, 3, 4 };
    }

    public static void addRoundKey(byte[] s, int[] keys, int round, int nb) {
        for (int c = 0; c < nb; c++) {
            int w = keys[nb * round + c];
            s[4 * c] ^= (byte) (w >>> 24);
            s[4 * c + 1] ^= (byte) (w >>> 16);
            s[4 * c + 2] ^= (byte) (w >>> 8);
            s[4 * c + 3] ^= (byte) w;
        }
    }

    public static void shiftRows(byte[] s, int nb, boolean inverse) {
        byte[] t = (byte[]) s.clone();
        int[] shift = shifts(nb);
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < nb; c++) {
                int from = inverse ? (c - shift[r] + nb) % nb : (c + shift[r]) % nb;
                s[4 * c + r] = t[4 * from + r];
            }
        }
    }

    public static void mixColumns(byte[] s, int nb, boolean inverse) {
        byte[] column = new byte[16];
        for (int c = 0; c < nb; c++) {
            System.arraycopy(s, 4 * c, column, 0, 4);
            AesEngine.mixColumns(column, inverse);
            System.arraycopy(column, 0, s, 4 * c, 4);
        }
    }

    /** Encrypts the first blockBytes bytes of block in place. */
    public static void encryptRounds(byte[] block, int[] keys, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        byte[] s = new byte[blockBytes];
        System.arraycopy(block, 0, s, 0, blockBytes);
        addRoundKey(s, keys, 0, nb);
        for (int round = 1; round <= rounds; round++) {
            for (int i = 0; i < blockBytes; i++) {
                s[i] = AesEngine.SBOX[s[i] & 0xFF];
            }
            shiftRows(s, nb, false);
            if (round != rounds) {
                mixColumns(s, nb, false);
            }
            addRoundKey(s, keys, round, nb);
        }
        System.arraycopy(s, 0, block, 0, blockBytes);
    }

    public static void expandKeyForward(byte[] block, int[] keys, int rounds, int blockBytes) {
        encryptRounds(block, keys, rounds, blockBytes);
    }

    /** Decrypts the first blockBytes bytes of block in place. */
    public static void expandKeyInverse(byte[] block, int[] keys, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        byte[] s = new byte[blockBytes];
        System.arraycopy(block, 0, s, 0, blockBytes);
        addRoundKey(s, keys, rounds, nb);
        for (int round = rounds - 1; round >= 0; round--) {
            shiftRows(s, nb, true);
            for (int i = 0; i < blockBytes; i++) {
                s[i] = AesEngine.INV_SBOX[s[i] & 0xFF];
            }
            addRoundKey(s, keys, round, nb);
            if (round != 0) {
                mixColumns(s, nb, true);
            }
        }
        System.arraycopy(s, 0, block, 0, blockBytes);
    }
}

package crypto;

/**
 * The bcrypt hash OpenSSH's key derivation runs for each block: Blowfish's tables expanded with
 * the hashed password and salt, then 64 rounds of each again, and a fixed 32-byte text encrypted
 * 64 times with them; the output words are little-endian.
 */
public class KeyMixer {
    private static final byte[] TEXT = "OxychromaticBlowfishSwatDynamite".getBytes();

    public static void combine(byte[] pass, byte[] salt, byte[] out) {
        int[][] t = {new int[18], new int[256], new int[256], new int[256], new int[256]};
        BlockCipher.initTables(t[0], t[1], t[2], t[3], t[4]);
        expand(t, pass, salt);
        for (int i = 0; i < 64; i++) {
            expand(t, salt, null);
            expand(t, pass, null);
        }
        byte[] text = (byte[]) TEXT.clone();
        byte[] block = new byte[8];
        for (int i = 0; i < 64; i++) {
            for (int k = 0; k < text.length; k += 8) {
                System.arraycopy(text, k, block, 0, 8);
                BlockCipher.processBlock(block, t[0], t[1], t[2], t[3], t[4]);
                System.arraycopy(block, 0, text, k, 8);
            }
        }
        for (int i = 0; i < 32; i++) {
            out[i] = text[(i & ~3) + 3 - (i & 3)];
        }
    }

    // Blowfish's key schedule with the key cycled into P; with data, data is also cycled into the
    // blocks encrypted (bcrypt's expensive key setup).
    private static void expand(int[][] t, byte[] key, byte[] data) {
        int[] keyPos = {0};
        for (int i = 0; i < 18; i++) {
            t[0][i] ^= word(key, keyPos);
        }
        int[] dataPos = {0};
        int l = 0;
        int r = 0;
        byte[] block = new byte[8];
        for (int[] table : t) {
            for (int i = 0; i < table.length; i += 2) {
                if (data != null) {
                    l ^= word(data, dataPos);
                    r ^= word(data, dataPos);
                }
                BlockCipher.writeWord(l, block, 0);
                BlockCipher.writeWord(r, block, 4);
                BlockCipher.processBlock(block, t[0], t[1], t[2], t[3], t[4]);
                l = BlockCipher.readWord(block, 0);
                r = BlockCipher.readWord(block, 4);
                table[i] = l;
                table[i + 1] = r;
            }
        }
    }

    // The next four bytes as a big-endian word, wrapping round to the start.
    private static int word(byte[] data, int[] pos) {
        int w = 0;
        for (int i = 0; i < 4; i++) {
            w = (w << 8) | (data[pos[0]] & 255);
            pos[0] = (pos[0] + 1) % data.length;
        }
        return w;
    }
}

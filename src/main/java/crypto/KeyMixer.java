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
        BlockCipher.expandKey(pass, salt, t[0], t[1], t[2], t[3], t[4]);
        for (int i = 0; i < 64; i++) {
            BlockCipher.expandKey(salt, null, t[0], t[1], t[2], t[3], t[4]);
            BlockCipher.expandKey(pass, null, t[0], t[1], t[2], t[3], t[4]);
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
}

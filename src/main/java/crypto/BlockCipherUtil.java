package crypto;

/** WordCipher's RC2 key expansion and block encryption under the names BlockCipher8 uses. */
public class BlockCipherUtil {
    public static int[] expandKey(byte[] key) {
        return WordCipher.expandKey(key);
    }

    public static void encryptBlock(byte[] block, int[] roundKeys) {
        WordCipher.cryptBlock(block, roundKeys);
    }
}

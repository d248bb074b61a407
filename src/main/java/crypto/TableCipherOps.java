package crypto;

/** The Twofish key schedule and block encryption of TableCipher, as WordOps has them. */
public class TableCipherOps {
    public static void expandKey(byte[] key, int[] subkeys, int[] s) {
        WordOps.expandKey(key, subkeys, s);
    }

    public static void encrypt(byte[] block, int[] subkeys, int[] s) {
        WordOps.process(block, subkeys, s);
    }
}

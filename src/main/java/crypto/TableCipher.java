package crypto;

/**
 * A block cipher driven by lookup tables, with 16-byte blocks and a 16-byte IV, built on
 * FeedbackModeCipher2.
 */
public class TableCipher extends FeedbackModeCipher2 {

    public int[] rnd_buffer;
    public int[] key_sched;

    public TableCipher(byte[] data, byte[] ivBytes, int mode, int version, int keyBits) {
        super(ivBytes, 16, 16, mode, version, keyBits);
        // The arrays are sized before expandKey fills them: 40 entries and 1024 entries.
        rnd_buffer = new int[40];
        key_sched = new int[1024];
        TableCipherOps.expandKey(data, rnd_buffer, key_sched);
        // The cipher is marked initialised only after the key schedule is built.
        super.initialized = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        // Encrypts the current block in place, using the expanded key arrays.
        TableCipherOps.encrypt(super.block, rnd_buffer, key_sched);
    }
}

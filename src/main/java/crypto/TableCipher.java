package crypto;

/**
 * A counter cipher driven by lookup tables, with 16-byte blocks and a 16-byte IV, built on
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
        // The cipher is marked finished only after the key schedule is built.
        super.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        // Encrypts the current counter in place, using the expanded key arrays.
        TableCipherOps.encrypt(super.counter, rnd_buffer, key_sched);
    }
}

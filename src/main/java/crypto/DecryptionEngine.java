package crypto;

/** Engine of AesCipherSpec's other direction: the same Salsa20 key stream as KeyStreamCipher. */
public class DecryptionEngine extends FeedbackModeCipher {
    public Salsa20Core cipher;

    public DecryptionEngine(byte[] key, byte[] iv, int offset, int length, long counter) {
        super(iv, 64, 64, offset, length, 64);
        this.cipher = new Salsa20Core();
        this.cipher.initState(key, iv, counter);
        this.finished = true;
        this.ctr = true;
    }

    @Override
    public void transformBlock() throws Exception {
        this.cipher.update(this.counter);
    }
}

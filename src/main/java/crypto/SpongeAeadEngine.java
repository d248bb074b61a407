/*
 * Feedback-mode cipher with 64-byte blocks in counter mode whose block step passes the counter
 * block to a SpongeEngine initialised once from key, iv and parameters.
 */
package crypto;

public class SpongeAeadEngine extends FeedbackModeCipher {
    public SpongeEngine engine;

    public SpongeAeadEngine(byte[] key, byte[] iv, int init1, int init2, long init3, int init4, int keyIndex) throws TlsException {

        super(iv, 64, 64, init1, init2, 64);
        engine = new SpongeEngine();
        engine.init(key, iv, init3, init4, keyIndex);
        ctr = true;
        finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
        engine.process(counter);
    }
}

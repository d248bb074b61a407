/*
 * Runs a feedback-mode cipher whose block step absorbs the current counter into a sponge engine.
 * The constructor hands the IV, mode, direction and three values of 64 to the parent, then
 * initialises the sponge with key, IV, timestamp, feedback and interval.
 */
package crypto;

public class EncryptEngine extends FeedbackModeCipher2
{
    public SpongeEngine sponge;

    public EncryptEngine(
        byte[] key,
        byte[] iv,
        int mode,
        int direction,
        long timestamp,
        int feedback,
        int interval) throws TlsException {
        super(
                iv,
                64,
                64,
                mode,
                direction,
                64);

        this.sponge = new SpongeEngine();
        this.sponge.init(
                key,
                iv,
                timestamp,
                feedback,
                interval);
        this.ctr = true;
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        this.sponge.absorb(
                this.counter);
    }  // end public void encryptBlock()
    
}  // end class EncryptEngine

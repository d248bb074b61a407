/*
 * Block engine for FeedbackModeCipher2. The constructor expands the key once into a 120-int
 * round-key table, using the round count returned by KeyExpander.expandKey. encryptBlock then runs
 * those rounds over counter in place, and every inherited mode takes its output from there.
 */
package crypto;

public class KeyScheduledEngine extends FeedbackModeCipher2 {
    public int blockWords;
    public int[] roundKeys;
    public int rounds;

    public KeyScheduledEngine(byte[] key, byte[] iv2, int mode, int feedbackBits, int blockBits, int cipherMode) {
        super(iv2, blockBits, blockBits, mode, feedbackBits, cipherMode);
        this.roundKeys = new int[120];
        this.blockWords = 16;
        this.rounds = 10;
        this.blockWords = blockBits;
        this.rounds = KeyExpander.expandKey(key, blockBits, this.roundKeys, new int[120]);
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        KeyExpander.encryptRounds(this.counter, this.roundKeys, this.rounds, this.blockWords);
    }
}

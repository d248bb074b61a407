/*
 * Block cipher on 8-byte blocks with a four-word int key, run in the feedback mode given to the
 * superclass. transformBlock works in place on the superclass counter buffer: modes 4, 3 and 6 go
 * through ByteWords.writeWords, and any other mode runs TEA-style reverse rounds here.
 */
package crypto;

public class XteaEngine extends FeedbackModeCipher {
    /**
     * The well-known TEA constant 0x9E3779B9 as a signed int.
     */
    private static final int DELTA = -1640531527;

    public int[] keyWords;
    public int rounds;

    public XteaEngine(byte[] key, byte[] iv, int mode, int padding, int rounds, int counter) {
        super(iv, 8, 8, mode, padding, counter);
        this.keyWords = new int[4];
        this.rounds = 32;
        ByteWords.readWords(key, keyWords);
        this.rounds = rounds;
        finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
        int[] subKeys;
        int v0;
        int v1;
        int sum;
        int iter;

        if (mode == 4 || mode == 3 || mode == 6) {
            ByteWords.writeWords(counter, keyWords, rounds);
        } else {
            // Decipher: start from the final sum and run the rounds backwards
            subKeys = keyWords;
            iter = rounds;
            if (iter == 32) {
                // The start sum is rounds times DELTA wrapped to int; for 32 rounds that is the
                // stored -957401312.
                sum = -957401312;
            } else {
                sum = iter * DELTA;
            }

            // Both halves are read as ints from the counter buffer and written back to it, so the
            // block is transformed in place.
            v0 = ByteWords.readInt(counter, 0);
            v1 = ByteWords.readInt(counter, 4);

            // Each round undoes v1 with key words 2 and 3, then v0 with words 0 and 1, and steps
            // sum back by DELTA, so after all rounds sum is back at zero.
            for (int i = 0; i < iter; ++i) {
                v1 -= ((v0 << 4) + subKeys[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + subKeys[3]);
                v0 -= ((v1 << 4) + subKeys[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + subKeys[1]);
                sum -= DELTA;
            }

            ByteWords.writeInt(v0, counter, 0);
            ByteWords.writeInt(v1, counter, 4);
        }
    }
}

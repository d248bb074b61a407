/*
 * Feedback-mode cipher with 8-byte blocks whose block step passes the counter block, four
 * round-key words read from the key, the round count and counter2 to Xtea.cryptBlock.
 */
package crypto;

public class KeyedRoundCipher extends FeedbackModeCipher2 {
    public int[] roundKeys = new int[4];
    public int rounds = 32;
    public int counter2 = 0;

    public KeyedRoundCipher(byte[] key, byte[] block, int init1, int init2, int init3, int init4, int init5) {
        super(block, 8, 8, init1, init2, init5);
        Xtea.readKey(key, roundKeys);
        rounds = init3;
        counter2 = init4;
        finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        Xtea.cryptBlock(counter, roundKeys, rounds, counter2);
    }

}

package crypto;

/** Engine of IdeaCipher2's other direction: every mode runs IDEA forward. */
public class IdeaCipher extends FeedbackModeCipher2 {
    public short[] keySchedule = new short[52];

    public IdeaCipher(byte[] key, byte[] iv, int cipherMode, int paddingMode, int cfbBlockBits) {
        super(iv, 8, 8, cipherMode, paddingMode, cfbBlockBits);
        IdeaCipher2.expandKey(key, keySchedule);
        finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        IdeaCipher2.cryptBlock(counter, keySchedule);
    }
}

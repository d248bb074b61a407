package crypto;

/** Feedback mode cipher with 16 byte blocks */
public class BlockCipher16 extends FeedbackModeCipher2
{
    /**
     * Expanded round keys
     */
    public int[] roundKeys = new int[64];
    /**
     * Number of rounds, set from the key
     */
    public int rounds = 10;

    /**
     * Make a cipher from the given key and mode settings
     *
     * @param key The cipher key
     * @param data
     * @param mode
     * @param blockSize
     * @param bufferLength
     */
    public BlockCipher16(byte[] key, byte[] data, int mode, int blockSize, int bufferLength)
    {
        super(data, 16, 16, mode, blockSize, bufferLength);
        // The round count comes from the key length.
        rounds = AesEngine.expandKeyRounds(key, 0, key.length, roundKeys, new int[64]);
        finished = true;
    }

    /**
     * Process the current block.
     */
    @Override
    public void encryptBlock() throws Exception
    {
        AesEngine.encryptBlockRounds(counter, roundKeys, rounds);
    }

}

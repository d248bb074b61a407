package crypto;

/** Feedback mode cipher with 8 byte blocks.
 */
public class BlockCipher8 extends FeedbackModeCipher2
{
    public int[] roundKeys;

    public BlockCipher8(byte[] key, byte[] data, int mode, int blockSize, int bufferLength)
    {
        // The block and the feedback unit are both 8 bytes.
        super(data, 8, 8, mode, blockSize, bufferLength); //8 byte blocks
        roundKeys = BlockCipherUtil.expandKey(key);
        // The cipher is marked ready only after the round keys exist.
        finished = true;
    }

    /** Process the current block. */
    @Override
    public void encryptBlock() throws Exception
    {
        BlockCipherUtil.encryptBlock(counter, roundKeys);
    }

}

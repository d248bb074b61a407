package crypto;

/**
 * Skips a compressed stream's header ahead of its data: {@code pending} is the number of header
 * bytes the transformer still wants; transform gathers them, hands each complete block to onBlock
 * (which reads it and sets the next pending count, 0 when the header is done) and returns the
 * offset where the header ended. This base wants no header (pending 0); OptionParser and
 * FlushDecoder read theirs.
 */
public class BlockTransformer
{
    public int pending = 0;
    private byte[] block = new byte[0];
    private int filled = 0;

    /**
     * Feeds len bytes from off; returns the offset after the last header byte consumed (off + len
     * when the header is still pending).
     */
    public int transform(byte[] data, int off, int len)
    {
        int pos = off;
        int end = off + len;
        while (pending > 0 && pos < end)
        {
            if (filled == 0)
            {
                block = new byte[pending];
            }
            int take = Math.min(block.length - filled, end - pos);
            System.arraycopy(data, pos, block, filled, take);
            filled += take;
            pos += take;
            if (filled == block.length)
            {
                filled = 0;
                onBlock(block, 0, block.length);
            }
        }
        return pos;
    }

    /** Reads one complete block of pending bytes; this base wants no more. */
    public void onBlock(byte[] data, int pos, int n)
    {
        pending = 0;
    }
}

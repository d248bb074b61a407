package crypto;

/**
 * {@link BlockTransformer} that sets {@code pending} to 2 when created and
 * to 0 on every block.
 */
public class FlushDecoder extends BlockTransformer
{
    public FlushDecoder()
    {
      super();
      // Set after super() so the value 2 replaces whatever the base constructor set.
      this.pending = 2;
    }  // end constructor


    @Override
    public void onBlock(
        byte[] buf,
        int offset,
        int readCount)
    {
      // The block data is ignored. Any block clears pending.
      this.pending = 0;
    }  // end public void onBlock()
    
}  // end class FlushDecoder

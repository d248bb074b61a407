package crypto;

/**
 * offset defaults to 0 into data.
 */
public class BufferSlice
{
    public byte[] data;
    public int offset=0;
}
// End of BufferSlice.java

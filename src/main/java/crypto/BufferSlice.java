package crypto;

/**
 * start defaults to 0 into srcArray.
 */
public class BufferSlice
{
    public byte[] srcArray;
    public int start=0;
}
// End of BufferSlice.java

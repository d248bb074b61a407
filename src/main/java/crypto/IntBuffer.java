/*
 * Holds an int array of 16 entries, its count and a zero record size.
 */
package crypto;

public class IntBuffer {
    public int[] entries;
    public int numEntries;
    public int recordSize;

    public IntBuffer() {
        this.entries    = new int[16];
        this.numEntries = 16;
        this.recordSize = 0;
    }
}

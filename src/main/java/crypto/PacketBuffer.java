/*
 * Holds a slice of a byte array by offset and length, plus header and trailer bytes and a label;
 * EMPTY is a shared zero-length array.
 */
package crypto;

public class PacketBuffer {

    public static byte[] EMPTY = new byte[0];

    public int offset;
    public int length;
    public byte[] data;

    public String label = ChallengeUtil.xorDecode("", 0, 8, 92);
    public byte[] header = new byte[0];
    public byte[] trailer = new byte[0];

}

package crypto;

/** Reads and writes an integer of a given number of bytes in one byte order. */
public abstract class ByteOrderCodec {
    public abstract void putLong(long value, byte[] buffer, int offset, int length);

    /** putLong under the name PacketHeader uses. */
    public void writeLong(long value, byte[] buffer, int offset, int length) {
        putLong(value, buffer, offset, length);
    }

    public abstract long getLong(byte[] buffer, int offset, int length);
}

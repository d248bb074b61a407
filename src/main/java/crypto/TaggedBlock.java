/*
 * A tag plus a byte payload, serialised as a 16-bit tag, a 16-bit length and the bytes, with the
 * stream constructor reading that same layout back.
 */
package crypto;

public class TaggedBlock {
    public int tag;
    public byte[] data;

    public TaggedBlock() {
        this.tag = 0;
        this.data = LineSeparators.EMPTY_BYTES;
    }

    public TaggedBlock(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public TaggedBlock(ByteBufferStream stream) {
        this.tag = 0;
        this.data = LineSeparators.EMPTY_BYTES;
        this.tag = stream.readShort();
        int length = stream.readShort();
        this.data = stream.readBytes(length);
    }

    public byte[] encode() {
        ByteBufferStream stream = new ByteBufferStream();
        stream.putInt16(this.tag);
        // A null payload encodes as length 0 with no bytes, so tag 5 with null data gives only the
        // two 16-bit fields.
        int len = (this.data == null) ? 0 : this.data.length;
        stream.putInt16(len);
        if (len > 0) {
            stream.writeBytes(this.data);
        }
        return stream.toByteArray();
    }
}

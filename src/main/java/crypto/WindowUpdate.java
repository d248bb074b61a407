package crypto;

/** Window update frame (type 8) for the whole connection: the window grows by windowSize. */
public class WindowUpdate extends PacketHeader {
    public int windowSize = 0;

    @Override
    public byte[] encode() {
        ByteBufferStream body = new ByteBufferStream();
        body.putInt32(windowSize & 0x7FFFFFFF);
        major = 8;
        flags = 0;
        payload = body.toByteArray();
        return super.encode();
    }
}

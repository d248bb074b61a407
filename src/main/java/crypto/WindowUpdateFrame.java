package crypto;

/**
 * HTTP/2 WINDOW_UPDATE frame (type 8): the window size increment, a 4-byte payload.
 */
public class WindowUpdateFrame extends PacketHeader {
    public int increment = 0;

    @Override
    public byte[] encode() {
        ByteBufferStream stream = new ByteBufferStream();
        stream.putInt32(increment);
        major = 8;
        payload = stream.toByteArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        ByteBufferStream stream = new ByteBufferStream(payload);
        if (stream.remaining() >= 4)
            increment = stream.readInt32();
    }
}

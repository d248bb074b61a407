package crypto;

/**
 * HTTP/2 RST_STREAM frame (type 3): the error code that ends the stream.
 */
public class RstStreamFrame extends PacketHeader {
    public int errorCode = 0;

    @Override
    public byte[] encode() {
        ByteBufferStream stream = new ByteBufferStream();
        stream.putInt32(errorCode);
        major = 3;
        payload = stream.toByteArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        errorCode = new ByteBufferStream(payload).readInt32();
    }
}

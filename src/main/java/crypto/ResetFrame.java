package crypto;

/** Stream reset frame (type 3): the stream and the error code that ends it. */
public class ResetFrame extends PacketHeader {
    public int streamId = 0;
    public int errorCode = 0;

    @Override
    public byte[] encode() {
        ByteBufferStream body = new ByteBufferStream();
        body.putInt32(errorCode);
        major = 3;
        flags = streamId;
        payload = body.toByteArray();
        return super.encode();
    }
}

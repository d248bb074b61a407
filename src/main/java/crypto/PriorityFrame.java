package crypto;

/**
 * HTTP/2 PRIORITY frame (type 2): the stream dependency (top bit: exclusive) and weight.
 */
public class PriorityFrame extends PacketHeader {
    public int dependency = 0;
    public int weight = 0;

    @Override
    public byte[] encode() {
        ByteBufferStream stream = new ByteBufferStream();
        stream.putInt32(dependency);
        stream.writeByte((byte) weight);
        major = 2;
        payload = stream.toByteArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        ByteBufferStream stream = new ByteBufferStream(payload);
        dependency = stream.readInt32();
        weight = stream.readByte() & 0xFF;
    }
}

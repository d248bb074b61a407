package crypto;

import java.util.Vector;

/**
 * HTTP/2 PUSH_PROMISE frame (type 5): the promised stream id and the header block of the request
 * the server will push, optionally padded (flag 0x8).
 */
public class PushPromiseFrame extends PacketHeader {
    public int padding = 0;
    public int promisedStreamId = 0;
    public Vector headers = new Vector();
    public FrameReader context;

    public PushPromiseFrame(FrameReader context) {
        this.context = context;
    }

    @Override
    public void decode(byte[] data) {
        super.decode(data);
        ByteBufferStream rdr = new ByteBufferStream(payload);
        if ((minor & 8) == 8)
            padding = rdr.readByte() & 0xFF;
        promisedStreamId = rdr.readInt32() & 0x7FFFFFFF;
        data = rdr.readRemaining();
        headers = HeaderBlock.decodeHeaders(data, 0, data.length - padding, context);
    }
}

package crypto;

import java.util.Vector;

/**
 * HTTP/2 CONTINUATION frame (type 9): a further fragment of a header block.
 */
public class ContinuationFrame extends PacketHeader {
    public Vector headers = new Vector();
    public FrameReader context;

    public ContinuationFrame(FrameReader context) {
        this.context = context;
    }

    @Override
    public void decode(byte[] data) {
        super.decode(data);
        headers = HeaderBlock.decodeHeaders(payload, 0, payload.length, context);
    }
}

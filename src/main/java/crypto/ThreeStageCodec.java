/*
 * Reads and writes a BER SEQUENCE (tag 48) of three parts in fixed order: a TransferConfig, a
 * CachedSequenceCodec and a DeferredFlushBuffer. parseBody reads each part only after the one
 * before it is done and returns the offset reached, so a partial read can be resumed; readEoc runs
 * only after all three parts are done.
 */
package crypto;

public class ThreeStageCodec extends BerReader {

    public TransferConfig head = new TransferConfig();
    public CachedSequenceCodec middle = new CachedSequenceCodec();
    public DeferredFlushBuffer tail = new DeferredFlushBuffer();

    public ThreeStageCodec() {
        super();
        tag = 48;
    }

    @Override
    public int parseBody(byte[] stream, int off) {
        off = head.readValue(stream, off);
        if (head.done) {
            off = middle.readValue(stream, off);
            if (middle.done) {
                off = tail.readValue(stream, off);
                if (tail.done) {
                    off = readEoc(stream, off);
                }
            }
        }
        return off;
    }

    @Override
    public void encodeTo(BerNode stream)
               throws ValidationException {
        BerNode prefix = new BerNode();
        head.encodeTo(prefix);
        middle.encodeTo(prefix);
        // The tail is written from its stored contents and tag, not through its own encodeTo.
        prefix.writeBytes(tail.contents, tail.tag);
        stream.writeRaw(prefix.toBytes(), tag);
    }
}

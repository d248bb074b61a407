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
        prefix.writeHeader(head.headerBytes, head.tag);
        middle.encodeTo(prefix);
        prefix.writeBody(tail.contents, tail.tag);
        prefix.tag = tag;
        stream.writeBytes(prefix.toBytes());
    }
}

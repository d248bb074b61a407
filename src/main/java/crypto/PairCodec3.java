/*
 * Reads and writes a BER record made of a header followed by a body.
 */
package crypto;

public class PairCodec3
extends BerReader {
    public BaseRecordImpl header = new BaseRecordImpl();
    public BerReader body = new BerReader();

    public PairCodec3() {
        super();
        this.tag = 48;
        body.checkTag = false;
    }
    
    /**
     * Returns the offset reached; if the header or body is not done yet, it returns early so a
     * later call can resume with more data.
     */
    @Override
    public int parseBody(
        byte[] data,
        int offset) {
        offset = this.header.readValue(data, offset);
        if (!this.header.done) { return offset; }
        offset = this.body.readValue(data, offset);
        if (!this.body.done) { return offset; }

        this.body.markTag();
        offset = this.readEoc(data, offset);

        return offset;
    }

    @Override
    public void encodeTo(BerNode builder)
        throws ValidationException {
        // The header OID and body are encoded into a separate node, whose bytes are then written
        // into the builder.
        BerNode inner = new BerNode();
        inner.writeOid(this.header.oid);
        this.body.encodeTo(inner);
        inner.finish();
        builder.write(inner.toByteArray());
    }
}

/*
 * Reads and writes a BER SEQUENCE (tag 48) made of an OID header followed by a ChainedCodec2 body
 * built with 160. parseBody returns the offset it reached and stops early whenever a part is not
 * yet done, so the read can be resumed later. Any OID other than the expected constant is rejected
 * with error 224.
 */
package crypto;

public class ChainedCodec3 extends BerReader {

    public NullValue header = new NullValue();
    public ChainedCodec2 body = new ChainedCodec2(160);

    public ChainedCodec3() {
        super();
        tag = 48;
    }

    @Override
    public int parseBody(byte[] stream, int off) {
        off = header.readValue(stream, off);

        if (header.done) {
            if (header.oid.equals(StringConstants.stringConstant33)) {
                off = body.decodeWith(stream, off, new DecodeContext());
                if (!body.done)
                    return off;
            }
            else {
                throw new ValidationException(224,
                    TripleFormatter.formatTripleSeventeenth(159, 44, 59) + header.oid);
            }
            off = readEoc(stream, off);
        }
        return off;
    }

    @Override
    public void encodeTo(BerNode stream)
        throws ValidationException {
        BerNode prefix = new BerNode();
        prefix.writeOid(header.oid);
        body.encodeTo(prefix);
        // The OID and body are collected in a separate node first so the outer tag can wrap their
        // complete bytes.
        stream.writeRaw(prefix.toBytes(), tag);
    }
}

package crypto;

/**
 * SEQUENCE of an algorithm OID (header) and its optional parameters of any type (content);
 * content.definite is false when the parameters are absent.
 */
public class BerSequenceStream extends BerReader {
    public Asn1OidType header = new Asn1OidType();
    public BerReader content = new BerReader();

    public BerSequenceStream() {
        tag = 48;
        content.checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        pos = header.readValue(data, pos);
        if (!header.done) {
            return pos;
        }
        if (indefinite) {
            if (pos + 1 >= data.length) {
                return pos;
            }
            if (readUnsignedByte(data, pos) == 0 && readUnsignedByte(data, pos + 1) == 0) {
                content.definite = false;
            }
        } else if (header.headerLength + header.length >= length) {
            content.definite = false;
        }
        if (content.definite) {
            pos = content.readValue(data, pos);
            if (!content.done) {
                return pos;
            }
            content.markTag();
        }
        return readEoc(data, pos);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        header.encodeTo(node);
        if (content.definite) {
            content.encodeTo(node);
        }
        node.tag = tag;
        out.write(node.toBytes());
    }
}

package crypto;

/**
 * A private key's info as a key bag holds it: version, the key's algorithm in header and the
 * key's octets in value; anything after them is skipped.
 */
public class SafeBag extends BerReader {
    public IntField version = new IntField();
    public BerSequenceStream header = new BerSequenceStream();
    public OctetString value = new OctetString();

    public SafeBag() {
        tag = 48;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        pos = version.readValue(data, pos);
        if (!version.done) {
            return pos;
        }
        pos = header.readValue(data, pos);
        if (!header.done) {
            return pos;
        }
        pos = value.readValue(data, pos);
        if (!value.done) {
            return pos;
        }
        while (!indefinite && pos + 1 < data.length && (data[pos] & 0xC0) == 0x80) {
            BerReader part = new BerReader();
            part.checkTag = false;
            pos = part.readValue(data, pos);
        }
        return readEoc(data, pos);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        node.writeInt(version.value);
        header.encodeTo(node);
        node.writeOctets(value.value);
        node.tag = tag;
        out.write(node.toBytes());
    }
}

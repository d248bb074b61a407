package crypto;

/**
 * A private key's info (PKCS #8): version, algorithm, the key's octets in content and, when
 * present, the encoded public key element that follows them ([1]) in mac.
 */
public class ContentInfo extends BerReader {
    public IntField version = new IntField();
    public BerSequenceStream algorithm = new BerSequenceStream();
    public OctetString content = new OctetString();
    public byte[] mac = null;

    public ContentInfo() {
        tag = 48;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        pos = version.readValue(data, pos);
        if (!version.done) {
            return pos;
        }
        pos = algorithm.readValue(data, pos);
        if (!algorithm.done) {
            return pos;
        }
        pos = content.readValue(data, pos);
        if (!content.done) {
            return pos;
        }
        // Optional attributes [0] are skipped; the public key [1] is kept as encoded.
        while (pos + 1 < data.length && ((data[pos] & 0xDF) == 0x80 || (data[pos] & 0xDF) == 0x81)) {
            BerReader part = new BerReader();
            part.checkTag = false;
            int next = part.readValue(data, pos);
            if ((data[pos] & 0xDF) == 0x81) {
                mac = Base64Utils.copyRange(data, pos, next - pos);
            }
            pos = next;
        }
        return readEoc(data, pos);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        node.writeInt(version.value);
        algorithm.encodeTo(node);
        node.writeOctets(content.value);
        if (mac != null && mac.length > 0) {
            node.appendRaw(mac);
        }
        node.tag = tag;
        out.write(node.toBytes());
    }

    public byte[] encode() {
        return getEncoded();
    }
}

package crypto;

/**
 * An OBJECT IDENTIFIER (tag 6), its arcs in dotted form in oid.
 */
public class OidValue extends BerReader {
    public String oid = "";

    public OidValue() {
        tag = 6;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        pos = super.parseBody(data, pos);
        if (done) {
            BerNode node = new BerNode();
            node.writeRaw(contents, 6);
            oid = new BerNode(node.toBytes()).readOid();
        }
        return pos;
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        node.writeOid(oid);
    }
}

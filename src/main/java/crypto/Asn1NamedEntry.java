/*
 * Encodes a name and a payload into a parent node. The name sits inside a nested begin/end pair,
 * and the payload follows it, added with tag 3.
 */
package crypto;

public class Asn1NamedEntry extends BerReader {

    public String name;
    public byte[] payload;

    public Asn1NamedEntry() {
        this.tag = 48;
    }

    @Override
    public void encodeTo(BerNode parent) throws ValidationException {
        BerNode n = new BerNode();
        n.begin();
        n.begin();
        n.addString(name);
        n.end();
        n.addTagged(payload, 3);
        n.end();
        parent.write(n.toBytes());
    }
}

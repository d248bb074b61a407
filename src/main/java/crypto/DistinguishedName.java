package crypto;

/**
 * A distinguished name: a SEQUENCE of relative distinguished names, each an ItemList (a SET of
 * attribute type and value pairs).
 */
public class DistinguishedName extends NameNode {
    public DistinguishedName() {
        this.tag = 0x30;
    }

    @Override
    public BerReader createFilter() {
        return new ItemList();
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode inner = new BerNode();
        for (int i = 0; i < this.filters.size(); i++) {
            ((ItemList) this.filters.get(i)).encodeTo(inner);
        }
        node.writeBytes(inner.toBytes(), this.tag);
    }
}

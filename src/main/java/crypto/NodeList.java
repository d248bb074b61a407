package crypto;

/**
 * Reads a SEQUENCE (tag 48) of DecryptingNode bags.
 */
public class NodeList extends FilterChain {

    public NodeList() {
        tag = 48;
    }

    @Override
    public BerReader createFilter() {
        return new DecryptingNode();
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        for (int i = 0; i < filters.size(); i++) {
            ((DecryptingNode) filters.get(i)).encodeTo(node);
        }
        node.tag = tag;
        out.write(node.toBytes());
    }
}

package crypto;

/**
 * A SET (tag 49) of elements of any type, each kept with its own tag.
 */
public class PayloadElement extends FilterChain {

    @Override
    public BerReader createFilter() {
        BerReader element = new BerReader();
        element.checkTag = false;
        return element;
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        for (int i = 0; i < filters.size(); i++) {
            getFilter(i).encodeTo(node);
        }
        node.tag = tag;
        out.write(node.toBytes());
    }
}

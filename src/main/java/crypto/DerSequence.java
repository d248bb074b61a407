/*
 * FilterChain with tag 49 that creates TlvDecoder children and encodes them, in order, inside one
 * element of its tag.
 */
package crypto;

public class DerSequence extends FilterChain {
    public DerSequence() {
        this.tag = 49;
    }

    @Override
    public BerReader createFilter() {
        return new TlvDecoder();
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        // Children go into a scratch node whose bytes, under this.tag, are appended to node; with
        // no children the element has no content.
        BerNode inner = new BerNode();
        for (int i = 0; i < this.filters.size(); i++) {
            Object item = this.filters.get(i);
            if (!(item instanceof BerReader)) {
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(551, 61, 55));
            }
            ((TlvDecoder)item).encodeTo(inner);
        }
        inner.tag = this.tag;
        node.writeBytes(inner.toBytes());
    }
}

/*
 * A filter chain tagged 49 whose members must all be BerReader instances. encodeTo writes each one
 * in order into a single fresh node, gives that node this tag and appends its bytes to the parent.
 */
package crypto;

public class Asn1SetElement extends FilterChain {
    public Asn1SetElement() {
        this.tag = 49;
    }

    @Override
    public BerReader createFilter() {
        return new BerReader();
    }

    @Override
    public void encodeTo(BerNode parent) throws ValidationException {
        BerNode n = new BerNode();
        for (int i = 0; i < this.filters.size(); ++i) {
            if (!(this.filters.get(i) instanceof BerReader)) {
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(0, 46, 33));
            }
            ((BerReader) this.filters.get(i)).encodeTo(n);
        }
        n.tag = this.tag;
        parent.write(n.toBytes());
    }
}

/*
 * Holds child filters that must all be Asn1Sequence instances and encodes them under tag 49.
 * encodeTo encodes each child into a fresh BerNode, tags it, and writes the resulting bytes into
 * the given node.
 */
package crypto;

public class SequenceValue extends FilterChain {

    public SequenceValue() {
        this.tag = 49;
    }

    @Override
    public BerReader createFilter() {
        return new Asn1Sequence();
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode obj = new BerNode();
        // Any child of another type throws ValidationException code 222. Because the write happens
        // after the loop, the target node is then left unchanged.
        for( int i = 0; i < filters.size(); i++ )
            if (!(filters.get(i) instanceof Asn1Sequence))
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(261, 37, 51));
            else
                ((Asn1Sequence)filters.get(i)).encodeTo(obj);

        // The tag is set only after every child has been encoded into obj.
        obj.tag = this.tag;

        byte[] data = obj.toBytes();

        node.write(data);
    }
}

/*
 * Same encoding as SequenceValue, except that the child filters must be StubWrapper instances.
 * They are encoded under tag 49 into the given node.
 */
package crypto;

public class SequenceValueV2 extends FilterChain {

    public SequenceValueV2() {
        this.tag = 49;
    }

    @Override
    public BerReader createFilter() {
        return new StubWrapper();
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode obj = new BerNode();
        // A non-StubWrapper child throws ValidationException code 222 before anything is written
        // to node.
        for( int i = 0; i < filters.size(); i++ )
            if (!(filters.get(i) instanceof StubWrapper))
                throw new ValidationException(222, TripleFormatter.formatTripleSeventeenth(120, 39, 28));
            else
                ((StubWrapper)filters.get(i)).encodeTo(obj);

        // The tag is set on the collecting node only after all children are added.
        obj.tag = this.tag;

        byte[] data = obj.toBytes();

        node.write(data);
    }
}

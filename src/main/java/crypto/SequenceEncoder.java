/*
 * Encodes its child fields as one BER sequence; tag 48 is the universal constructed SEQUENCE tag.
 */
package crypto;

public class SequenceEncoder extends FilterChain {

    public SequenceEncoder() {
        tag = 48;
    }

    @Override
    public BerReader createFilter() {
        return new NetworkAddressField();
    }

    // encodes every element into one sequence node and writes it
    @Override
    public void encodeTo(BerNode encoder) throws ValidationException {
        BerNode sequence = new BerNode();
        for (int i = 0; i < this.filters.size(); i++) {
            // Any child that is not a NetworkAddressField aborts the whole encoding with code 222
            // before anything is written.
            if (!(this.filters.get(i) instanceof NetworkAddressField)) {
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(765, 36, 122));
            }
            ((NetworkAddressField) this.filters.get(i)).encodeTo(sequence);
        }
        sequence.tag = tag;
        encoder.write(sequence.getEncoded());
    }
}

/*
 * Handles a BER SET (tag 49) whose elements are ChainedTransform filters. Decoding keeps a copy of
 * the raw body and lets FilterChain parse the elements that createFilter makes, and encoding
 * writes each filter in list order.
 */
package crypto;

public class CompressedBlockCodec extends FilterChain {

    public CompressedBlockCodec() {
        super();
        tag = 49;
    }

    @Override
    public int parseBody(byte[] buffer, int offset) {
        // The copy spans length bytes from offset, so the raw body stays available after parsing.
        contents = Base64Utils.copyRange(buffer, offset, length);
        return super.parseBody(buffer, offset);
    }

    @Override
    public BerReader createFilter() {
        return new ChainedTransform();
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();

        for (int i = 0; i < filters.size(); ++i) {
            // An element of any other type aborts encoding with error 222 before anything is
            // written to out.
            if (!(filters.get(i) instanceof ChainedTransform)) {
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(46, 46, 108));
            }
            ChainedTransform enc = (ChainedTransform)filters.get(i);
            enc.encodeTo(node);
        }

        out.writeRaw(node.toBytes(), tag);
    }
}

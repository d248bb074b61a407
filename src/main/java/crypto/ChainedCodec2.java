/*
 * Wraps one inner BerReader under a tag chosen at construction. Encoding nests the inner codec's
 * bytes inside this tag. Decoding reads this element's header, hands the rest to nextCodec, then
 * reads the end-of-contents. Decoding can be re-entered: each call returns an index, and a call
 * made after done returns that index unchanged.
 */
package crypto;

public class ChainedCodec2 extends BerReader {
    public BerReader nextCodec = null;

    public ChainedCodec2(int aTag) {
        super();
        tag = aTag;
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();

        // nextCodec is used here without a null check, so it must be set before encoding.
        nextCodec.encodeTo(node);

        out.writeRaw(node.toBytes(), tag);
    }

    @Override
    public int readValue(byte[] data, int currentIndex) throws ValidationException {
        if (this.done) {
            return currentIndex;
        }
        currentIndex = super.readValue(data, currentIndex);
        // A generic BerReader is created only when no inner codec was assigned, so a codec set
        // beforehand is kept.
        if (nextCodec == null) nextCodec = new BerReader();
        currentIndex = nextCodec.readValue(data, currentIndex);
        // Returns early while the inner codec needs more data; readEoc runs only once the body is
        // complete.
        if (!nextCodec.done) {
            return currentIndex;
        }
        return readEoc(data, currentIndex);
    }

    /**
     * Like readValue but uses the given codec for the body when none is set yet.
     */
    public int decodeWith(byte[] data, int currentIndex, BerReader codec) throws ValidationException {
        if (this.done) {
            return currentIndex;
        }
        currentIndex = super.readValue(data, currentIndex);
        // The argument is ignored once nextCodec is set, including on later calls that resume a
        // partial decode.
        if (nextCodec == null) nextCodec = codec;
        currentIndex = nextCodec.readValue(data, currentIndex);
        if (!nextCodec.done) {
            return currentIndex;
        }
        return readEoc(data, currentIndex);
    }

    // the body is decoded by nextCodec in readValue
    @Override
    public int parseBody(byte[] buffer, int offset) {
        return offset;
    }
}

/*
 * Reads and writes a BER SEQUENCE (tag 48) of two IntField2 values. parseBody reads the second
 * value only once the first is done, and calls readEoc only once both are, returning the offset
 * reached. encodeTo gathers both encodings before wrapping them in the outer tag.
 */
package crypto;

public class TwoStageCodec extends BerReader {
    public IntField2 first = new IntField2();
    public IntField2 second = new IntField2();

    public TwoStageCodec() {
        super();
        tag = 48;
    }

    @Override
    public int parseBody(byte[] stream, int off) {
        off = first.readValue(stream, off);

        if (first.done) {
            off = second.readValue(stream, off);
            if (second.done) {
                off = readEoc(stream, off);
            }
        }
        return off;
    }

    @Override
    public void encodeTo(BerNode stream)
        throws ValidationException {
        BerNode prefix = new BerNode();
        first.encodeTo(prefix);
        second.encodeTo(prefix);
        stream.writeRaw(prefix.toBytes(), tag);
    }
}

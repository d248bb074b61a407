package crypto;

import java.util.Vector;

/**
 * A SEQUENCE (tag 0x30) written from its elements, each encoded in turn.
 */
public class SequenceBuilder extends BerReader {
    public Vector elements = new Vector();

    public SequenceBuilder() {
        tag = 0x30;
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode inner = new BerNode();
        for (int i = 0; i < elements.size(); i++) {
            ((BerReader) elements.get(i)).encodeTo(inner);
        }
        node.writeBytes(inner.toBytes(), tag);
    }

    public byte[] toBytes() {
        return getEncoded();
    }
}

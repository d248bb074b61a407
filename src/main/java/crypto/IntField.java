/*
 * Holds a BER INTEGER (tag 2) as a Java int, written through BerNode.writeTagged and decoded from
 * contents by reset.
 */
package crypto;

public class IntField extends BerReader {
    public int value;

    { tag = 2; }

    @Override
    public void encodeTo(BerNode output) throws ValidationException {
        output.writeTagged(value, tag);
    }

    @Override
    public void reset() {
        if (length > 4) {
            throw new ValidationException(446,
                    StringLookup.encodeBlock(147, 15, 98));
        }

        // Sign-extend from the first content byte
        value = (contents[0] & 0x80) != 0 ? -1 : 0;

        // Big-endian fold over the content bytes: 0xFF 0x7F starts from -1 and gives -129, while
        // 0x00 0x80 starts from 0 and gives 128.
        for (int i = 0; i < length; ++i) {
            value = (value << 8) | (contents[i] & 0xFF);
        }
    }
}

/*
 * Carries up to six int fields in a PacketHeader payload. encode writes each field that is set as
 * a 16-bit tag from 1 to 6 followed by its 32-bit value, then sets major to 4 and lets
 * PacketHeader frame the payload. decode first lets PacketHeader split off the payload, then reads
 * tag/value pairs until the payload is used up.
 */
package crypto;

public class ProtoMessage extends PacketHeader {
    /**
     * -1 marks a field as absent, so the value -1 itself can never be sent.
     */
    public int firstValue = -1;
    public int secondValue = -1;
    public int thirdValue = -1;
    public int fourthValue = -1;
    public int fifthValue = -1;
    public int sixthValue = -1;

    public ProtoMessage() {
    }

    @Override
    public byte[] encode() {
        ByteBufferStream stream = new ByteBufferStream();
        // For example, firstValue 7 and thirdValue 9 produce two pairs, tag 1 with 7 and tag 3
        // with 9. The other fields are left out.
        if (firstValue != -1) {
            stream.putInt16(1);
            stream.putInt32(firstValue);
        }
        if (secondValue != -1) {
            stream.putInt16(2);
            stream.putInt32(secondValue);
        }
        if (thirdValue != -1) {
            stream.putInt16(3);
            stream.putInt32(thirdValue);
        }
        if (fourthValue != -1) {
            stream.putInt16(4);
            stream.putInt32(fourthValue);
        }
        if (fifthValue != -1) {
            stream.putInt16(5);
            stream.putInt32(fifthValue);
        }
        if (sixthValue != -1) {
            stream.putInt16(6);
            stream.putInt32(sixthValue);
        }
        // Both assignments must come before super.encode, which builds the bytes from major and
        // payload.
        major = 4;
        payload = stream.toByteArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] input) {
        // Must run first, because it fills payload before this method reads it.
        super.decode(input);
        ByteBufferStream stream = new ByteBufferStream(payload);
        while (stream.remaining() > 0) {
            // If a tag repeats, the last value wins. Fields missing from the input keep their
            // current values.
            switch (stream.readShort()) {
                case 1:
                    firstValue = stream.readInt();
                    break;
                case 2:
                    secondValue = stream.readInt();
                    break;
                case 3:
                    thirdValue = stream.readInt();
                    break;
                case 4:
                    fourthValue = stream.readInt();
                    break;
                case 5:
                    fifthValue = stream.readInt();
                    break;
                case 6:
                    sixthValue = stream.readInt();
                    break;
                default:
                    // An unknown tag still consumes a 4-byte value, so the fields after it stay
                    // aligned.
                    stream.readInt();
                    break;
            }
        }
    }
}

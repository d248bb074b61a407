/*
 * A BER SEQUENCE (tag 48) holding an integer followed by an octet string. parseBody reads the two
 * fields in order and returns the current offset early while a field is not done, then calls
 * readEoc after the octets. encodeTo writes both fields into a nested node tagged 48 and appends
 * its bytes to the output.
 */
package crypto;

public class SequenceElement extends BerReader {
    public IntField integerField = new IntField();
    public OctetString octetStringField = new OctetString();

    { tag = 48; }

    @Override
    public int parseBody(byte[] data, int offset) {
        int afterInt = integerField.readValue(data, offset);
        if (!integerField.done) return afterInt;
        int afterOctets = octetStringField.readValue(data, afterInt);
        if (!octetStringField.done) return afterOctets;

        return readEoc(data, afterOctets);

    }

    @Override
    public void encodeTo(BerNode output) throws ValidationException {
        BerNode nested = new BerNode();
        nested.writeTagged(integerField.value, integerField.tag);
        octetStringField.encodeTo(nested);
        nested.tag = tag;
        output.writeBytes(nested.toBytes());
    }
}

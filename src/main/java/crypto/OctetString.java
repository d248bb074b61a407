package crypto;

/**
 * A BER OCTET STRING reader (tag 4): its octets in value, read in one primitive body by this
 * class, or joined from constructed segments by ChunkedDecoder; constructed says which form was
 * met.
 */
public class OctetString extends BerReader {
    public boolean constructed = false;
    public byte[] value = new byte[0];
    // The longest value a subclass allows (0: no limit).
    public int maxLength = 0;

    public OctetString() {
        tag = 4;
    }

    public OctetString(byte[] value) {
        this();
        this.value = value;
        this.contents = value;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        int next = super.parseBody(data, pos);
        if (done) {
            value = contents;
        }
        return next;
    }
}

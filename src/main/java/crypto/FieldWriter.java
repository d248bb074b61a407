package crypto;

/**
 * An element of any type read whole, its content octets in contents and its tag kept.
 */
public class FieldWriter extends BerReader {
    public FieldWriter() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
